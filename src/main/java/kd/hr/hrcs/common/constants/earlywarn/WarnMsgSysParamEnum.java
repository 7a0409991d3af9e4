/*
 * Message system parameters; each constant carries a lowercase name, e.g. SYS_DATE gives
 * "sysdate".
 */
package kd.hr.hrcs.common.constants.earlywarn;

/**
 * 消息系统参数，name 与系统参数树的节点 id 一致
 */
public enum WarnMsgSysParamEnum {
	TOTAL("total"), SYS_DATE("sysdate"), SYS_TIME("systime"), RECEIVER_NAME("receivername");

	private final String name;

	WarnMsgSysParamEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
