/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class BeforeCreateMobTableColumnsEvent extends EventObject {
    private final List<MobTableColumn> mobTableColumns = new ArrayList<>();

    public BeforeCreateMobTableColumnsEvent(Object source) {
        super(source);
    }

    public List<MobTableColumn> getMobTableColumns() {
        return mobTableColumns;
    }
}
