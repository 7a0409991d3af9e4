/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {
    void packageDataHandler(MobTablePackageDataHandlerEvent event);
}
