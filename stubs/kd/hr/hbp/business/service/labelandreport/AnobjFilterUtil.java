/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.labelandreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

public class AnobjFilterUtil {
    private AnobjFilterUtil() {
    }

    /** The params a filter control offers, one per field; a condition names its field by "param", the field alias. */
    public static List<Map<String, String>> getParamList(List<QueryFieldCommonBo> queryFields) {
        List<Map<String, String>> params = new ArrayList<>(queryFields.size());
        for (QueryFieldCommonBo field : queryFields) {
            Map<String, String> param = new HashMap<>();
            param.put("param", field.getFieldAlias());
            param.put("name", field.getFieldName() == null ? field.getFieldAlias() : field.getFieldName().getLocaleValue());
            param.put("valueType", field.getValueType());
            param.put("controlType", field.getControlType());
            param.put("complexType", field.getComplexType());
            param.put("baseDataNum", field.getBaseDataNum());
            params.add(param);
        }
        return params;
    }
}
