/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.mcontrol.mobtable;

import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

/** Builds the rows of a mobile table; the default gives none. */
public class MobTablePackageDataHandler {
    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
        return new MobTableHandleResult();
    }

    protected Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
        return args.getFmtInfo();
    }
}
