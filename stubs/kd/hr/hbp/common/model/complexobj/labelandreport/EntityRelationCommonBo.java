/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.util.List;

/** How a joined entity is joined to its parent. */
public class EntityRelationCommonBo {
    private String joinType;
    private List<JoinConditionBo> conditions;

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<JoinConditionBo> getConditions() {
        return conditions;
    }

    public void setConditions(List<JoinConditionBo> conditions) {
        this.conditions = conditions;
    }
}
