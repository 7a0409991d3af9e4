/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.formula.entity.item;

/** A function (or a group of functions) in the function tree: the text inserted into an expression and its description. */
public class FunctionItem extends TreeNodeItem {
    private String funcFullName;
    private String funcDescription;

    public String getFuncFullName() {
        return funcFullName;
    }

    public void setFuncFullName(String funcFullName) {
        this.funcFullName = funcFullName;
    }

    public String getFuncDescription() {
        return funcDescription;
    }

    public void setFuncDescription(String funcDescription) {
        this.funcDescription = funcDescription;
    }
}
