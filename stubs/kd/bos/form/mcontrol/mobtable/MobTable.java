/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;

public class MobTable extends Control {
    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        getListeners().add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        getListeners().add(listener);
    }

    /** The table's data request: the listeners give the columns and the data handler, which builds the rows. */
    public List<MobTableRowData> requestData() {
        BeforeCreateMobTableColumnsEvent columns = new BeforeCreateMobTableColumnsEvent(this);
        MobTablePackageDataHandlerEvent handler = new MobTablePackageDataHandlerEvent(this);
        handler.setMobTablePackageDataHandler(new MobTablePackageDataHandler());
        for (Object listener : getListeners()) {
            if (listener instanceof IBeforeCreateMobTableColumnsListener) {
                ((IBeforeCreateMobTableColumnsListener) listener).beforeCreateMobTableColumns(columns);
            }
            if (listener instanceof MobTablePackageDataHandlerListener) {
                ((MobTablePackageDataHandlerListener) listener).packageDataHandler(handler);
            }
        }
        List<MobTableRowData> rows = handler.getMobTablePackageDataHandler()
                .handleData(new MobTablePackageDataHandlerArgs(getView(), columns.getMobTableColumns())).getMobTableRowDataList();
        record("tableColumns", columns.getMobTableColumns());
        record("tableData", rows);
        return rows;
    }
}
