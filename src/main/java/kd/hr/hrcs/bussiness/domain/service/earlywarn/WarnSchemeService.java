/*
 * Reads warning schemes and their message configurations and extracts the field aliases they
 * reference. For scheme conditions, aliases come from the params of the rule conditions in
 * datafilter and from commoncondition entries whose source is warnObject. For message texts,
 * aliases come from "#alias" references found by a regular expression. All methods are static and
 * query through HRBaseServiceHelper.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;

/**
 * 预警方案服务。方案 hrcs_warnscheme 引用场景 warnscene，条件存于 datafilter（规则条件 JSON）和
 * commoncondition（常用条件取值 JSON）；消息配置 hrcs_warnmsgconf 以 sourceid 指向方案。
 */
public class WarnSchemeService {

	/** 消息内容中引用字段的写法 "#别名" 或 "[#别名]" */
	private static final Pattern MSG_FIELD_REF = Pattern.compile("#([\\w.]+)");

	/**
	 * Private constructor: the class offers only static methods.
	 */
	private WarnSchemeService() {
	}

	/**
	 * 引用该场景的方案名称
	 */
	public static List<String> getSceneRelSchemeNames(Object scenePk) {
		// Names of the schemes whose warnscene equals the pk; the list is empty when no scheme
		// matches.
		return Arrays.stream(new HRBaseServiceHelper("hrcs_warnscheme").query("name",
				new QFilter[] {new QFilter("warnscene", "=", scenePk)}))
				.map(dy -> dy.getString("name")).collect(Collectors.toList());
	}

	/**
	 * 引用该场景的方案
	 */
	public static DynamicObject[] getSceneRefSchemeDys(Long sceneId) {
		return new HRBaseServiceHelper("hrcs_warnscheme").loadDynamicObjectArray(
				new QFilter[] {new QFilter("warnscene", "=", sceneId)});
	}

	/**
	 * 方案的消息配置
	 */
	public static DynamicObject[] getSchemeMsgConfDys(Object[] schemeIds) {
		// One "in" filter covers all given scheme ids, so a single query returns the
		// configurations of several schemes.
		return new HRBaseServiceHelper("hrcs_warnmsgconf").loadDynamicObjectArray(
				new QFilter[] {new QFilter("sourceid", "in", schemeIds)});
	}

	/**
	 * 方案条件引用的字段别名：数据过滤的条件参数和来源为预警对象的常用条件
	 */
	public static Set<String> getSchemeDyBCRefFieldAlias(DynamicObject scheme) {
		Set<String> aliases = new HashSet<>();
		String dataFilter = scheme.getString("datafilter");
		if (HRStringUtils.isNotEmpty(dataFilter)) {
			// The datafilter text is read as a RuleConditionInfo, and each condition's param is
			// taken as an alias.
			RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(dataFilter, RuleConditionInfo.class);
			if (conditionInfo.getConditionList() != null) {
				conditionInfo.getConditionList().stream().map(ConditionInfo::getParam).forEach(aliases::add);
			}
		}
		String commonCondition = scheme.getString("commoncondition");
		if (HRStringUtils.isNotEmpty(commonCondition)) {
			for (WarnCommonConditionBo condition : JSON.parseArray(commonCondition, WarnCommonConditionBo.class)) {
				// Only conditions sourced from warnObject with a non-empty ruleValue count, and
				// the ruleValue itself is the alias.
				if ("warnObject".equals(condition.getSource()) && HRStringUtils.isNotEmpty(condition.getRuleValue())) {
					aliases.add(condition.getRuleValue());
				}
			}
		}
		return aliases;
	}

	/**
	 * 消息标题、正文、表格标题和结语中引用的字段别名
	 */
	public static Set<String> getMsgConfigRefFieldAlias(DynamicObject msgConfig) {
		Set<String> aliases = new HashSet<>();
		for (String field : new String[] {"msgtitle", "msgmain", "msgtabletitle", "msgconclusion"}) {
			String text = msgConfig.getString(field);
			// Null texts are skipped, and repeated references collapse in the set.
			if (text != null) {
				// For example, "Hi [#emp.name], #total" yields "emp.name" and "total"; the
				// brackets are not part of the match, and \w here matches only ASCII word
				// characters.
				Matcher matcher = MSG_FIELD_REF.matcher(text);
				while (matcher.find()) {
					aliases.add(matcher.group(1));
				}
			}
		}
		return aliases;
	}
}
