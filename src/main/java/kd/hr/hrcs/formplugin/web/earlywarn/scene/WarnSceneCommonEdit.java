/*
 * Drives the scene designer form as a wizard over the tabs of tabap, stepped by the laststep and
 * nextstep items. It holds five processors, each built with this plugin, and hands each form event
 * to the one concerned. They share state through the page cache, such as the initCompleted flag
 * and the cached JSON lists. Leaving the field tab, previewing or saving first cancels the click
 * and asks the designer for its data. The operation that follows validates the field definitions,
 * and save passes the cached lists to the save operation as option variables.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.ORM;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneComConditionConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarnSceneFieldConstants;
import kd.hr.hrcs.common.constants.earlywarn.WarningSceneConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.objecttpl.WarnObjectTplEdit;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjDataProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjEntityProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjFieldProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjFormProcessor;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.process.WarnObjInitProcessor;

/**
 * 预警场景基础插件，场景的处理类通过它访问视图、模型和页面缓存；它把表单事件交给对应的处理类
 */
public class WarnSceneCommonEdit extends HRDataBaseEdit
		implements WarningSceneConstants, WarnSceneFieldConstants, WarnSceneComConditionConstants {

	/**
	 * Page-cache flag meaning the next warnobjtpl change is this plugin's own restore and must not
	 * be checked again.
	 */
	private static final String CANCEL_CHANGE_OBJ_TPL = "CACHE_KEY_CANCEL_CHANGE_OBJ_TPL";
	/**
	 * Page-cache key for the template id from before the change. It is kept as a string because
	 * the cache holds strings, and restoreObjTpl reads it back.
	 */
	private static final String OLD_OBJ_TPL = "oldWarnObjTplId";

	/**
	 * Field initializers pass this while the plugin is still being constructed, so the processors
	 * receive it before any subclass fields are set.
	 */
	protected final WarnObjInitProcessor initProcessor = new WarnObjInitProcessor(this);
	protected final WarnObjEntityProcessor entityProcessor = new WarnObjEntityProcessor(this);
	protected final WarnObjFieldProcessor fieldProcessor = new WarnObjFieldProcessor(this);
	protected final WarnObjFormProcessor formProcessor = new WarnObjFormProcessor(this);
	protected final WarnObjDataProcessor dataProcessor = new WarnObjDataProcessor(this);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the two step buttons so that their clicks reach beforeItemClick and itemClick.
		addItemClickListeners("laststepbtn", "nextstepbtn");
	}

	@Override
	public void afterLoadData(EventObject e) {
		// Null means there is no new id to move the scene's own rows to, unlike in afterCopyData.
		initProcessor.initCacheData(null);
	}

	@Override
	public void afterCopyData(EventObject e) {
		// 按原场景的设计填缓存，场景自己的实体、字段和关联关系改挂到新id下
		long newId = ORM.create().genLongId(getModel().getDataEntityType().getName());
		// The id is set to the source scene's pk only while initCacheData reads the design, and is
		// then replaced by newId. Because the id is then nonzero, WarnObjTplSaveOp keeps newId
		// instead of generating another.
		getModel().getDataEntity().set("id", ((BaseShowParameter) getView().getFormShowParameter()).getPkId());
		initProcessor.initCacheData(newId);
		getModel().getDataEntity().set("id", newId);
	}

	@Override
	public void afterBindData(EventObject e) {
		formProcessor.setVisibleForBtn("defineobj", getView());
		initProcessor.initCommonCondition("initControl");
	}

	@Override
	public void customEvent(CustomEventArgs evt) {
		// Event names not listed here are ignored.
		switch (evt.getEventName()) {
		case "dragEntity":
			entityProcessor.dragEntity(evt);
			break;
		case "delEntity":
			entityProcessor.delEntity(evt);
			break;
		case "clickRelevance":
			entityProcessor.clickRelevance(evt);
			break;
		case "modifyFieldName":
			fieldProcessor.openModifyFieldPage(evt);
			break;
		case "getAllData":
			dataProcessor.getAllData(evt);
			break;
		case "updateCommonCondition":
			// 常用条件控件改动条件时送来条件列表的 JSON
			getModel().setValue("commoncondition", evt.getEventArgs());
			break;
		default:
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String opKey = evt.getOperationKey();
		// The tab after the current one; it may be null, as afterDoOperation checks. It decides
		// which step work runs.
		String nextTab = formProcessor.getNextTab(getControl("tabap"));
		if ("nextstep".equals(opKey)) {
			// An invalid number stops the step before any tab work, so the designer is not
			// initialized.
			if (!dataProcessor.validateNumber(nextTab)) {
				getView().showTipNotification(ResManager.loadKDString("编码仅支持英文大小写、数字与下划线。",
						"WarnSceneEdit_4", "hrmp-hrcs-warn-formplugin"));
				evt.setCancel(true);
				return;
			}
			// 第一次进入字段页初始化设计器，之后只通知其跳到第二步
			if ("definefield".equals(nextTab) && "1".equals(getPageCache().get("initCompleted"))) {
				formProcessor.sendFlagForToStep2();
			} else if ("definefield".equals(nextTab)) {
				initProcessor.initCustomControl();
			}
		}
		// 离开字段页、预览和保存先向设计器取回全部数据，由 getAllData 事件再发起操作
		if ("previewdata".equals(opKey)
				|| "filterdata".equals(nextTab) && ("nextstep".equals(opKey) || "save".equals(opKey))) {
			// Preview always reaches this, while next and save reach it only when the next tab is
			// filterdata, since && binds before ||. The loading shown here is hidden in
			// beforeDoOperation or afterDoOperation.
			getView().showLoading(new LocaleString(
					ResManager.loadKDString("正在加载...", "WarnSceneEdit_5", "hrmp-hrcs-warn-formplugin")));
			evt.setCancel(true);
			formProcessor.sendFlagForGetAllData(opKey, nextTab);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		formProcessor.updateFormStatus();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate op = (AbstractOperate) args.getSource();
		String opKey = op.getOperateKey();
		Tab tab = getControl("tabap");
		if ("laststep".equals(opKey)) {
			// Stepping back returns before any validation, so going back never needs valid field
			// data.
			formProcessor.setFieldLock();
			String lastTab = formProcessor.getLastTab(tab);
			// Null means there is no earlier tab, so the current tab stays.
			if (lastTab != null) {
				tab.activeTab(lastTab);
			}
			// Uses the tab that is current after any activation.
			formProcessor.setVisibleForBtn(tab.getCurrentTab(), getView());
			return;
		}
		boolean fromFieldTab = "definefield".equals(tab.getCurrentTab());
		// Uses the same precedence as in beforeItemClick: preview always, and next or save only
		// when leaving the field tab.
		if ("previewdata".equals(opKey) || fromFieldTab && ("nextstep".equals(opKey) || "save".equals(opKey))) {
			if (!dataProcessor.validateFieldDefineData(opKey)) {
				args.setCancel(true);
				// Hides the loading that beforeItemClick showed, since the operation stops here.
				getView().hideLoading();
				return;
			}
			// Field types are filled in only after validation passes, and before the preview or
			// save uses them.
			fieldProcessor.setFieldControlType();
			fieldProcessor.setFieldComplexType();
			fieldProcessor.setBaseDataIdFields(false);
		}
		if ("previewdata".equals(opKey)) {
			try {
				WarnObjectTplEdit.openDataPreview(this, entityProcessor.sortEntities(entityProcessor.getAllJoinEntity()));
			} finally {
				// Placed in finally, so the loading closes even when the preview throws.
				getView().hideLoading();
			}
		} else if ("save".equals(opKey)) {
			// These four keys match the ones WarnObjTplSaveOp reads; each value is the JSON text
			// held in the page cache.
			for (String key : new String[] {"joinEntities", "queryFields", "entityRelations", "calculateFields"}) {
				op.getOption().setVariableValue(key, getPageCache().get(key));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
		Tab tab = getControl("tabap");
		// Read before any activation, so it is the tab after the one the step started from.
		String nextTab = formProcessor.getNextTab(tab);
		if ("nextstep".equals(opKey) && args.getOperationResult().isSuccess() && nextTab != null) {
			tab.activeTab(nextTab);
			formProcessor.setVisibleForBtn(nextTab, getView());
			if ("filterdata".equals(nextTab)) {
				initProcessor.initDataFilter();
				initProcessor.initCommonCondition("reRenderControl");
			}
		} else if ("nextstep".equals(opKey) && "definefield".equals(nextTab)) {
			// 进入字段页失败时下次重新初始化设计器
			getPageCache().remove("initCompleted");
		}
		if ("nextstep".equals(opKey) || "save".equals(opKey)) {
			// Closes the loading for next and save, on success and failure alike.
			getView().hideLoading();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change row is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("warnobjtpl".equals(key)) {
			// 改回原模板时不再校验
			if (getPageCache().get(CANCEL_CHANGE_OBJ_TPL) != null) {
				// The flag is used once and removed, so a later change by the user is checked
				// again.
				getPageCache().remove(CANCEL_CHANGE_OBJ_TPL);
				return;
			}
			DynamicObject oldTpl = (DynamicObject) e.getChangeSet()[0].getOldValue();
			Object oldId = oldTpl == null ? null : oldTpl.getPkValue();
			// A null old value is stored as null, which restoreObjTpl turns into clearing the
			// field.
			getPageCache().put(OLD_OBJ_TPL, oldId == null ? null : String.valueOf(oldId));
			// Example: the user changes template 1 to 2 and the check fails. Template 1 is cached,
			// restoreObjTpl sets it back, and that second change finds the flag and returns early.
			if (!formProcessor.changeObjTplCheck(oldId, true)) {
				restoreObjTpl();
			}
		} else if ("fromentity".equals(key)) {
			// 行的主键为 "实体id__应用id"，清空时为 null
			ListSelectedRow row = new ListSelectedRow();
			// When the field is cleared, the row keeps no primary key but is still passed as the
			// only row.
			if (newValue instanceof DynamicObject) {
				DynamicObject bizApp = ((DynamicObject) newValue).getDynamicObject("bizappid");
				String pk = String.valueOf(((DynamicObject) newValue).getPkValue());
				// Example: entity 123 of app 456 gives "123__456"; an entity without an app gives
				// just "123".
				row.setPrimaryKeyValue(bizApp == null ? pk : pk + "__" + bizApp.getPkValue());
			}
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(row);
			fieldProcessor.setFromEntityAndBizApp(rows);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		boolean yes = event.getResult() == MessageBoxResult.Yes;
		switch (event.getCallBackId()) {
		case "deleteMainEntity":
		case "deleteEntity":
			if (yes) {
				entityProcessor.deleteEntityCustomEvent();
			}
			// Removed on either answer, and after the delete when the answer is yes.
			getPageCache().remove("delRefCalculateFieldNums");
			break;
		case "changeDataSourceConfirm":
			// Passes the raw answer value rather than a yes flag.
			dataProcessor.confirmChangeDataSource(event.getResult().getValue());
			break;
		case "clickWarnObjTpl":
			if (yes) {
				// Yes keeps the new template, so the designer, the filter table and the saved
				// conditions are reset. No puts the old template back.
				entityProcessor.resetCustomControl();
				formProcessor.clearDataFilterTable();
				initProcessor.initCommonCondition("reRenderControlAndClearCondition");
			} else {
				restoreObjTpl();
			}
			break;
		default:
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		Object returnData = event.getReturnData();
		// Null return data means the child form closed without returning anything.
		if (returnData == null) {
			return;
		}
		if ("hbp_setentityrelation".equals(event.getActionId())) {
			entityProcessor.updateEntityRelation(returnData);
		} else if ("hbp_modifyfieldname".equals(event.getActionId())) {
			fieldProcessor.setFieldNewName(returnData);
		}
	}

	/**
	 * 模板改回原值，其引起的值改变不再校验
	 */
	private void restoreObjTpl() {
		// The flag is set before setValue, so the propertyChanged that setValue causes finds it
		// and skips the check.
		getPageCache().put(CANCEL_CHANGE_OBJ_TPL, "true");
		String oldId = getPageCache().get(OLD_OBJ_TPL);
		// A null cached id clears the template field.
		getModel().setValue("warnobjtpl", oldId == null ? null : Long.valueOf(oldId));
	}
}
