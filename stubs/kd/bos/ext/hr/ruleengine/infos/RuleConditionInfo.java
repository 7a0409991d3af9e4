/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

/** A saved filter: its conditions. */
public class RuleConditionInfo {
    private List<ConditionInfo> conditionList = new ArrayList<>();

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }
}
