/*
 * Pairs each arithmetic and comparison operator constant with the literal symbol that getAlias
 * returns, for example GT_OR_EQUAL with ">=".
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

public enum OperatorEnum {
    PLUS("+"),
    SUBTRACT("-"),
    MULTIPLY("*"),
    DIVIDE("/"),
    EQUAL("="),
    UNEQUAL("!="),
    GT(">"),
    LT("<"),
    GT_OR_EQUAL(">="),
    LT_OR_EQUAL("<=");

    private final String alias;

    OperatorEnum(String alias){
        this.alias = alias;
    }

    public String getAlias(){
        return alias;
    }

}
