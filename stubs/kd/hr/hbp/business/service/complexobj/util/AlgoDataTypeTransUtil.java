/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.algo.DataType;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;

public class AlgoDataTypeTransUtil {
    private AlgoDataTypeTransUtil() {
    }

    /** The algo column type for a DataTypeEnum key; unknown keys are text. */
    public static DataType getDataType(String dataTypeKey) {
        DataTypeEnum type = DataTypeEnum.of(dataTypeKey);
        if (type == null) {
            return DataType.StringType;
        }
        switch (type) {
            case INTEGER:
                return DataType.IntegerType;
            case LONG:
                return DataType.LongType;
            case BIGDECIMAL:
                return DataType.BigDecimalType;
            case BOOLEAN:
                return DataType.BooleanType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
