/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.ext.hr.filter.control;

import java.util.Map;

import kd.bos.form.control.Control;

/** The HR filter control: holds its condition value and the data last sent to it. */
public class HRFilter extends Control {
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void updateControlData(Map<String, Object> data) {
        record("updateControlData", data);
    }
}
