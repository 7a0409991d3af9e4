/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.OrmLocaleValue;

/** A multilingual text field: its value is an OrmLocaleValue. */
public class MuliLangTextProp extends TextProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Class<?> getPropertyType() {
        return OrmLocaleValue.class;
    }
}
