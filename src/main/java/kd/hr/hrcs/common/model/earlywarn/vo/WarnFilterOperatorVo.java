/*
 * Comparison operator offered in a filter: a value paired with a display name. It can be built
 * empty and filled by setters, as bean mapping needs, or with both values at once.
 */
package kd.hr.hrcs.common.model.earlywarn.vo;

/**
 * 过滤条件的比较符
 */
public class WarnFilterOperatorVo {

	private String value;
	private String name;

	public WarnFilterOperatorVo() {
	}

	public WarnFilterOperatorVo(String value, String name) {
		this.value = value;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
