/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;

import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent extends EventObject {
    private MobTablePackageDataHandler mobTablePackageDataHandler;

    public MobTablePackageDataHandlerEvent(Object source) {
        super(source);
    }

    public MobTablePackageDataHandler getMobTablePackageDataHandler() {
        return mobTablePackageDataHandler;
    }

    public void setMobTablePackageDataHandler(MobTablePackageDataHandler mobTablePackageDataHandler) {
        this.mobTablePackageDataHandler = mobTablePackageDataHandler;
    }
}
