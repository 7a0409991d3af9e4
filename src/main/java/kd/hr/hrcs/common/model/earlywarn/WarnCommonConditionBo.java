/*
 * Bean for one common condition in a scheme's commoncondition JSON. ruleValue serves as a field
 * alias when the source is warnObject, and ruleValueUnique is the key used to group referencing
 * schemes.
 */
package kd.hr.hrcs.common.model.earlywarn;

/**
 * 预警场景常用条件
 */
public class WarnCommonConditionBo {

	private String source;
	private String ruleValue;
	private String ruleValueUnique;
	private boolean lock;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getRuleValue() {
		return ruleValue;
	}

	public void setRuleValue(String ruleValue) {
		this.ruleValue = ruleValue;
	}

	public String getRuleValueUnique() {
		return ruleValueUnique;
	}

	public void setRuleValueUnique(String ruleValueUnique) {
		this.ruleValueUnique = ruleValueUnique;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}
}
