/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.ext.hr.ruleengine.infos;

/** One condition of a filter: the param (field) it tests, the operator and the value. */
public class ConditionInfo {
    private String param;
    private String operators;
    private Object value;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
