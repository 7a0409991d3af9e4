/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {
    private List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
    private Map<String, Object> fmtInfo;

    public List<MobTableRowData> getMobTableRowDataList() {
        return mobTableRowDataList;
    }

    public void setMobTableRowDataList(List<MobTableRowData> mobTableRowDataList) {
        this.mobTableRowDataList = mobTableRowDataList;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }

    public void setFmtInfo(Map<String, Object> fmtInfo) {
        this.fmtInfo = fmtInfo;
    }
}
