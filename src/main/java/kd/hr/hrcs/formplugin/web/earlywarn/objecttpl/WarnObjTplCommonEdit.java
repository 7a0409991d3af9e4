/*
 * Gives early-warning object template form plugins one shared base. It holds the custom control
 * key and the preview operation name. It also creates one instance of each processor per plugin,
 * passing the plugin itself so that all six processors work on the same view, model and page
 * cache.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnCalFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnObjTplConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjFormProcessor;

/**
 * 提醒规则对象模板实体基础插件
 *
 */
public class WarnObjTplCommonEdit extends HRDataBaseEdit implements WarnObjTplConstants, WarnCalFieldConstants {
	/**
	 * Same key as the constant in WarnObjTplCommonProcessor, whose setFieldLock uses its own copy,
	 * so the two values must stay equal.
	 */
	protected static final String CUSTOM_CONTROL = "customcontrolap";
	protected static final String OP_PREVIEW_DATA = "previewdata";

	protected final WarnObjTplCommonProcessor commonProcessor = new WarnObjTplCommonProcessor(this);
	protected final WarnObjTplInitProcessor initProcessor = new WarnObjTplInitProcessor(this);
	protected final WarnObjTplEntityProcessor entityProcessor = new WarnObjTplEntityProcessor(this);
	protected final WarnObjTplFieldProcessor fieldProcessor = new WarnObjTplFieldProcessor(this);
	protected final WarnObjFormProcessor formProcessor = new WarnObjFormProcessor(this);
	protected final WarnObjTplDataProcessor dataProcessor = new WarnObjTplDataProcessor(this);
}
