package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;

/**
 * 预警场景基础插件，场景的处理类通过它访问视图、模型和页面缓存
 */
public class WarnSceneCommonEdit extends HRDataBaseEdit
		implements WarningSceneConstants, WarnSceneFieldConstants, WarnSceneComConditionConstants {
}
