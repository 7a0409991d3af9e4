/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {
    private final IFormView view;
    private final List<MobTableColumn> mobTableColumns;
    private final Map<String, Object> fmtInfo = new HashMap<>();

    public MobTablePackageDataHandlerArgs(IFormView view, List<MobTableColumn> mobTableColumns) {
        this.view = view;
        this.mobTableColumns = mobTableColumns;
    }

    public IFormView getView() {
        return view;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }
}
