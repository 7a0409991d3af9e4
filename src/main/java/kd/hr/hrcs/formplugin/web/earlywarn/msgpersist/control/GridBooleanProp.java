/*
 * Makes a boolean property present itself as a checkbox control in entry-grid filters, by
 * overriding the filter control type it reports.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control;

import kd.bos.entity.property.BooleanProp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 表格中的布尔类型框
 */
@ExcludeFromJacocoGeneratedReport
public class GridBooleanProp extends BooleanProp {

    @Override
    public String getFilterControlType() {
        return "checkbox";
    }

    private static final long serialVersionUID = -2146023017964156141L;

}
