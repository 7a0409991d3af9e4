/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.enums;

/** Compare operators a filter condition offers: the value stored with the condition and the text shown. */
public enum FilterOperatorEnum {
	EQUAL("=", "等于"), NOT_EQUAL("!=", "不等于"), IN("in", "在列表中"), NOT_IN("not in", "不在列表中"),
	CONTAINS("like", "包含"), NOT_CONTAINS("not like", "不包含"), STARTS_WITH("starts with", "以...开头"),
	ENDS_WITH("ends with", "以...结尾"), GREATER_THAN(">", "大于"), GREATER_OR_EQUAL(">=", "大于等于"),
	LESS_THAN("<", "小于"), LESS_OR_EQUAL("<=", "小于等于");

	private final String value;
	private final String name;

	FilterOperatorEnum(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
