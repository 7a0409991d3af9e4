/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;

public class MobTable extends Control {
    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        getListeners().add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        getListeners().add(listener);
    }
}
