/*
 * Carries what a common-condition control needs: the saved conditions, the query and calculated
 * fields they may use, and the comparison operators offered per key. It also holds an init flag, a
 * method string, a status, a time string and the enabled languages, all set and read only through
 * the accessors.
 */
package kd.hr.hrcs.common.model.earlywarn.vo;

import java.util.List;
import java.util.Map;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

/**
 * 常用条件控件的数据
 */
public class WarnCommonConditionReturnVo {

	private boolean init;
	private String method;
	private List<WarnCommonConditionBo> conditionBos;
	private List<WarnQueryFieldBo> queryFieldBos;
	private List<WarnCalFieldBo> calFieldBos;
	/**
	 * Typed as Object, so whatever the caller sets is passed through unchanged.
	 */
	private Object enabledLang;
	/**
	 * Maps a key to the operators offered for it, each operator being a value with a display name;
	 * null until set.
	 */
	private Map<String, List<WarnFilterOperatorVo>> operatorMap;
	private String status;
	/**
	 * Kept as a string, not a date type, so its format is whatever the caller writes.
	 */
	private String time;

	public boolean isInit() {
		return init;
	}

	public void setInit(boolean init) {
		this.init = init;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public List<WarnCommonConditionBo> getConditionBos() {
		return conditionBos;
	}

	public void setConditionBos(List<WarnCommonConditionBo> conditionBos) {
		this.conditionBos = conditionBos;
	}

	public List<WarnQueryFieldBo> getQueryFieldBos() {
		return queryFieldBos;
	}

	public void setQueryFieldBos(List<WarnQueryFieldBo> queryFieldBos) {
		this.queryFieldBos = queryFieldBos;
	}

	public List<WarnCalFieldBo> getCalFieldBos() {
		return calFieldBos;
	}

	public void setCalFieldBos(List<WarnCalFieldBo> calFieldBos) {
		this.calFieldBos = calFieldBos;
	}

	public Object getEnabledLang() {
		return enabledLang;
	}

	public void setEnabledLang(Object enabledLang) {
		this.enabledLang = enabledLang;
	}

	public Map<String, List<WarnFilterOperatorVo>> getOperatorMap() {
		return operatorMap;
	}

	public void setOperatorMap(Map<String, List<WarnFilterOperatorVo>> operatorMap) {
		this.operatorMap = operatorMap;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
