/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    @Override
    public Class<?> getPropertyType() {
        return java.math.BigDecimal.class;
    }
}
