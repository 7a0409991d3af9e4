/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.labelandreport;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

public class DataPreviewService {
    public static final String DATA_PREVIEW_FORM = "hbp_datapreview";

    private DataPreviewService() {
    }

    /** Opens the data preview of a query modally: its context and its columns (id, name, type). */
    public static FormShowParameter getDataPreviewShowParameter(HRComplexObjContext context, List<Map<String, String>> fields) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DATA_PREVIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("context", JSON.toJSONString(context));
        parameter.setCustomParam("fields", JSON.toJSONString(fields));
        return parameter;
    }
}
