/*
 * Maps each common condition of a scene, keyed by ruleValueUnique, to the names of the schemes
 * that use it. It reads the commoncondition JSON of every scheme referencing the scene.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.utils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnSchemeService;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;

/**
 * 预警场景常用条件工具
 */
public class WarnCommonConditionUtils {

	private WarnCommonConditionUtils() {
	}

	/**
	 * 引用场景常用条件的方案：常用条件的 ruleValueUnique -> 方案名称
	 */
	public static Map<String, List<String>> getReferCommonConditionToSchemeName(long sceneId) {
		// For example, schemes A and B that both use "c1" give {"c1": [A, B]}, and a scheme using
		// a key twice lists its name twice.
		Map<String, List<String>> referenced = new HashMap<>();
		for (DynamicObject scheme : WarnSchemeService.getSceneRefSchemeDys(sceneId)) {
			String json = scheme.getString("commoncondition");
			// Schemes without common conditions are skipped, as are conditions with an empty
			// ruleValueUnique.
			if (HRStringUtils.isEmpty(json)) {
				continue;
			}
			for (WarnCommonConditionBo condition : JSON.parseArray(json, WarnCommonConditionBo.class)) {
				if (HRStringUtils.isNotEmpty(condition.getRuleValueUnique())) {
					referenced.computeIfAbsent(condition.getRuleValueUnique(), key -> new ArrayList<>())
							.add(scheme.getString("name"));
				}
			}
		}
		return referenced;
	}
}
