/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp {

    public void setField(Field field) {
        put("field", field);
    }
}
