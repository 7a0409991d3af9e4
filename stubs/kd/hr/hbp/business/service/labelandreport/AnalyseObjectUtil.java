/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnalyseObjectUtil {
    private AnalyseObjectUtil() {
    }

    public static LocaleString getLocaleString(OrmLocaleValue value) {
        return value == null ? null : new LocaleString(value);
    }

    /** The complex type of a field that refers to this base data entity. */
    public static String getBaseDataType(String baseDataNum) {
        return FieldComplexType.BASE_DATA.getValue();
    }

    public static boolean isBaseDataType(String complexType) {
        return FieldComplexType.BASE_DATA.getValue().equals(complexType)
                || FieldComplexType.ADMIN_ORG.getValue().equals(complexType)
                || FieldComplexType.HIS_BASE_DATA.getValue().equals(complexType);
    }

    /** Gives each field without a control type the one its base data, complex and value types call for. */
    public static void setFieldControlType(List<QueryFieldCommonBo> queryFields) {
        for (QueryFieldCommonBo field : queryFields) {
            if (field.getControlType() == null || field.getControlType().isEmpty()) {
                // a field of a base data reference (its baseDataNum set) is shown as base data
                boolean baseData = field.getBaseDataNum() != null && !field.getBaseDataNum().isEmpty();
                field.setControlType(getControlType(baseData ? FieldComplexType.BASE_DATA.getValue() : field.getComplexType(),
                        field.getValueType()));
            }
        }
    }

    static String getControlType(String complexType, String valueType) {
        if (isBaseDataType(complexType)) {
            return FieldControlType.BASEDATA.getValue();
        }
        DataTypeEnum type = DataTypeEnum.of(valueType);
        if (type == null) {
            return FieldControlType.TEXT.getValue();
        }
        switch (type) {
            case BOOLEAN:
                return FieldControlType.CHECKBOX.getValue();
            case DATETIME:
                return FieldControlType.DATE_TIME.getValue();
            case INTEGER:
            case LONG:
                return FieldControlType.INTEGER.getValue();
            case BIGDECIMAL:
                return FieldControlType.DECIMAL.getValue();
            default:
                return FieldControlType.TEXT.getValue();
        }
    }
}
