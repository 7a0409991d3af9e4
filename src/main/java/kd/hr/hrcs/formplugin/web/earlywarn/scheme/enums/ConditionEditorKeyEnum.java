/*
 * Maps a condition-editor key to its literal text; the single constant QUOT holds a double-quote
 * character.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme.enums;

public enum ConditionEditorKeyEnum {
    QUOT("\"");

    private final String alias;

    ConditionEditorKeyEnum(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return this.alias;
    }
}
