/*
 * Drives a step-by-step tab editor for an early-warning object template, handing entity, field,
 * data, init, form and shared work to processor fields inherited from the parent plugin. The
 * joined entities, query fields, entity relations and calculated fields are shared between steps
 * as JSON strings in the page cache under joinEntities, queryFields, entityRelations and
 * calculateFields. Save and preview read these strings back, so the cache must be filled before
 * either runs. A next-step click is first checked and possibly cancelled in beforeItemClick, then
 * handled in beforeDoOperation and afterDoOperation. Most handlers catch, log and swallow any
 * exception, so a failure leaves the page as it was instead of raising an error.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.service.labelandreport.DataPreviewService;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnEntityRelationBo;
import kd.hr.hrcs.common.model.earlywarn.WarnJoinEntityBo;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;
import kd.hr.hrcs.common.util.earlywarn.WarnComplexObjTransferUtil;
import kd.hr.hrcs.formplugin.web.earlywarn.scene.enums.WarnSceneControlSceneEnum;

/**
 * 预警对象模型模板编辑插件
 */
public class WarnObjectTplEdit extends WarnObjTplCommonEdit implements BeforeF7SelectListener {

	private static final Log LOG = LogFactory.getLog(WarnObjectTplEdit.class);

	// 来源实体过滤，点击确定关闭后回调
	private static final String CLOSE_CALL_BACK_FUNCTION_ENTITY = "CLOSE_CALL_BACK_FUNCTION_ENTITY";

	/**
	 * Registers clicks for the previous and next step items and hooks the fromentity F7 into
	 * beforeF7Select; if any step throws, the remaining registrations are skipped and only a log
	 * entry remains.
	 */
	@Override
	public void registerListener(EventObject eventObject) {
		try {
			super.registerListener(eventObject);
			this.addItemClickListeners(new String[] { "laststepbtn", "nextstepbtn" });
			// F7字段beforeF7Select监听
			BasedataEdit functionBaseDataEdit = this.getControl("fromentity");
			functionBaseDataEdit.addBeforeF7SelectListener(this);
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.registerListener_error:", exception);
		}
	}

	/**
	 * 功能基础数据字段弹出过滤操作
	 * 
	 * @param beforeF7SelectEvent
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		try {
			IDataEntityProperty property = beforeF7SelectEvent.getProperty();
			FormShowParameter f7SelectEventFormShowParameter = beforeF7SelectEvent.getFormShowParameter();
			// Only the fromentity F7 is customized; its close callback id sends the user's choice
			// to the CLOSE_CALL_BACK_FUNCTION_ENTITY case of closedCallBack.
			if ("fromentity".equals(property.getName())) {
				// 标识功能基础数据的id是以id + appid返回的
				f7SelectEventFormShowParameter.setCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY", "true");
				// 设置自定义的标题，不用系统的默认基础资料列表标题
				f7SelectEventFormShowParameter.setCustomParam("LIST_CUSTOM_TITLE_KEY",
						ResManager.loadKDString("来源业务功能", "WarnObjectTplEdit_0", "hrmp-hrcs-warn-formplugin"));
				// 点击确定按钮，关闭页面后执行的方法
				f7SelectEventFormShowParameter
						.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_FUNCTION_ENTITY));
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.beforeF7Select_error:", exception);
		}
	}

	/**
	 * 页面关闭的事件
	 */
	@Override
	public void pageRelease(EventObject e) {
		try {
			// The event source is cast to BaseView and its show parameter to BaseShowParameter, so
			// that the template's primary key can be read.
			BaseView baseView = (BaseView) e.getSource();
			BaseShowParameter baseShowParameter = (BaseShowParameter) baseView.getFormShowParameter();
			Object pkId = baseShowParameter.getPkId();
			long id = HRLongValueParseService.getInstance().parseLong(pkId);
			// Drops the cached field-alias references kept for this template id when the page is
			// released.
			WarnObjTplService.getInstance().removeRefByFieldAliasCache(id);
		} catch (Exception exception) {
			LOG.error("error:", exception);
		}
	}

	/**
	 * 自定义事件
	 * 
	 * @param evt
	 */
	@Override
	public void customEvent(CustomEventArgs evt) {
		try {
			// Dispatches on the custom event name; names not listed here are ignored without
			// error.
			if (HRStringUtils.equals(evt.getEventName(), "dragEntity")) {
				// 拖动实体
				entityProcessor.dragEntity(evt);
			} else if (HRStringUtils.equals(evt.getEventName(), "clickRelevance")) {
				// 实体后面的关联，点击弹出关联
				entityProcessor.clickRelevance(evt);
			} else if (HRStringUtils.equals(evt.getEventName(), "delEntity")) {
				// 删除实体
				entityProcessor.delEntity(evt);
			} else if (HRStringUtils.equals(evt.getEventName(), "modifyFieldName")) {
				// 展示字段别名修改页面
				fieldProcessor.openModifyFieldPage(evt);
			} else if (HRStringUtils.equals(evt.getEventName(), "changeDataSource")) {
				// 切换数据源事件不做处理
			} else if (HRStringUtils.equals(evt.getEventName(), "getAllData")) {
				// 确认各个页面完整的关联、字段、实体过滤后数据回来了
				dataProcessor.getAllData(evt);
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.customEvent_error:", exception);
		}
	}

	@Override
	public void afterLoadData(EventObject eventObject) {
		try {
			super.afterLoadData(eventObject);
			initProcessor.initData();
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.afterLoadData_error:", exception);
		}
	}

	@Override
	public void afterCopyData(EventObject eventObject) {
		try {
			super.afterLoadData(eventObject);
			BaseShowParameter baseShowParameter = (BaseShowParameter) getView().getFormShowParameter();
			// The show parameter still carries the primary key of the template being copied, and
			// this key is passed to initData as the source.
			Long pkId = (Long) baseShowParameter.getPkId();
			// 获取新生成的预警对象模型模板id，用于修改字段别名
			ORM orm = ORM.create();
			// A new id is generated and set on the copy before it is saved, so that field alias
			// edits have a key to attach to before the first save.
			long newWarnObjTplId = orm.genLongId(getModel().getDataEntityType().getName());
			getModel().getDataEntity().set("id", newWarnObjTplId);
			// 放到缓存，用于修改字段别名
			getView().getPageCache().put("copyWarnObjTplId", String.valueOf(newWarnObjTplId));
			// Initializes the page from the source template's data under the new id, which is also
			// kept in the page cache as copyWarnObjTplId.
			initProcessor.initData(pkId, newWarnObjTplId);
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.afterCopyData_error:", exception);
		}

	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
	}

	@Override
	public void afterBindData(EventObject eventObject) {
		try {
			super.afterBindData(eventObject);
			// Hides the previous-step, save and preview buttons on first display; setVisibleForBtn
			// changes their visibility later as the user moves between tabs.
			this.getView().setVisible(Boolean.FALSE, "laststepbtn", "bar_save", "previewbtn");
			// 修改状态下的系统预设数据，以查看状态展示
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// A system-preset record opened for edit is switched to view status, so it cannot be
			// changed through this page.
			if (formShowParameter.getStatus() == OperationStatus.EDIT
					&& (Boolean) this.getModel().getValue("issyspreset")) {
				((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.afterBindData_error:", exception);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		try {
			Tab tab = getView().getControl("tabap");
			// The next tab is computed once and used by both the number check and the loading
			// check below.
			String nextTab = formProcessor.getNextTab(tab);
			if (HRStringUtils.equals(evt.getOperationKey(), "nextstep")) {
				// 校验数据，校验是否满足操作条件。编码的规则校验。
				boolean numberValid = dataProcessor.validateNumber(nextTab);
				// An invalid number cancels the click before any other step runs, so no custom
				// event is sent and no loading mask is shown.
				if (!numberValid) {
					this.getView().showTipNotification(ResManager.loadKDString("编码仅支持英文大小写、数字与下划线。",
							"WarnObjectEdit_6", "hrmp-hrcs-warn-formplugin"));
					evt.setCancel(true);
					return;
				}

				String initCompleted = getPageCache().get("initCompleted");
				// The initCompleted flag set to "1" means the custom control is already set up, so
				// the first move into definefield builds it and later moves only send the step-2
				// flag; afterNextStepOption clears the flag on failure so the next attempt builds
				// it again.
				if (HRStringUtils.equals(nextTab, "definefield") && !HRStringUtils.equals(initCompleted, "1")) {
					initProcessor.initCustomControl();
				} else if (nextTab.equals("definefield")) {
					formProcessor.sendFlagForToStep2();
				}
			}
			// A next step into filterdata, a preview, or a save while the next tab is filterdata
			// all need the page's complete data. The click is cancelled and the operation key is
			// sent with a custom event, and the data comes back through the getAllData event in
			// customEvent.
			if ((HRStringUtils.equals(evt.getOperationKey(), "nextstep") && HRStringUtils.equals(nextTab, "filterdata"))
					|| HRStringUtils.equals(evt.getOperationKey(), "previewdata")
					|| (HRStringUtils.equals(evt.getOperationKey(), "save")
							&& HRStringUtils.equals(nextTab, "filterdata"))) {
				// 显示加载中，等待数据返回后再操作
				this.getView().showLoading(new LocaleString(
						ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin")));
				// 取消本次点击，改由自定义事件处理
				evt.setCancel(true);
				// 发送自定义事件获取全部数据
				formProcessor.sendFlagForGetAllData(evt.getOperationKey(), nextTab);
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.beforeItemClick_error:", exception);
		}
	}

	/**
	 * 联动处理
	 * 
	 * @param args
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		try {
			super.propertyChanged(args);
			String fieldKey = args.getProperty().getName();
			ChangeData[] changeSet = args.getChangeSet();
			// 来源实体基础数据字段改变
			if ("fromentity".equals(fieldKey)) {
				// Only the first change entry is read, since fromentity holds a single value.
				ChangeData changeData = changeSet[0];
				Object newValue = changeData.getNewValue();
				ListSelectedRowCollection returnData = new ListSelectedRowCollection();
				ListSelectedRow row = new ListSelectedRow();
				// Builds the same "id__appid" key that the F7 returns when
				// IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY is set, so a direct edit and an F7 choice
				// reach setFromEntityAndBizApp in the same shape. For example, pk 1001 with app pk
				// ab gives "1001__ab", and 1001 with no app gives "1001".
				if (newValue instanceof DynamicObject) {
					DynamicObject bizApp = ((DynamicObject) newValue).getDynamicObject("bizappid");
					String pkValue = String.valueOf(((DynamicObject) newValue).getPkValue());
					if (bizApp != null) {
						pkValue = pkValue + "__" + bizApp.getPkValue();
					}
					row.setPrimaryKeyValue(pkValue);
				} else if (newValue == null) {
					// A cleared value still adds a row, with a null key, so the processor is told
					// to reset the source entity and app.
					row.setPrimaryKeyValue(null);
				}
				returnData.add(row);
				fieldProcessor.setFromEntityAndBizApp(returnData);
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.propertyChanged_error:", exception);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		try {
			super.itemClick(evt);
			// 加载控制编辑状态。
			// 当前表的标识
			String formId = this.getView().getModel().getDataEntityType().getName();
			IDataEntityProperty property = this.getModel().getProperty("status");
			// Forms without a status property skip the status handling that follows.
			if (property == null) {
				return;
			}
			boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			// A record loaded from the database goes to edit status unless audit is enabled, in
			// which case its status is left as it is; an unsaved record goes to add-new status.
			// Each item click applies this again.
			if (bFromDb) {
				if (!HRBaseDataConfigUtil.getAudit(formId)) {
					((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
					((BillShowParameter) this.getView().getFormShowParameter())
							.setBillStatus(BillOperationStatus.EDIT);
				}
				return;
			}
			((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
			return;
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit_itemClick_error:", exception);
		}
	}

	/**
	 * 显示字段校验提示
	 *
	 */
	private void showValidateTip(IFormView formView, String msg, String field, Boolean isHide) {
		FieldTip fieldTip = new FieldTip();
		// A success tip hides any tip already shown on the field, so the message is set only when
		// a tip is to be shown.
		fieldTip.setSuccess(isHide);
		fieldTip.setFieldKey(field);
		if (!isHide) {
			fieldTip.setTip(msg);
		}
		formView.showFieldTip(fieldTip);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		try {
			super.beforeDoOperation(args);
			AbstractOperate op = (AbstractOperate) args.getSource();
			String operateKey = op.getOperateKey();
			Tab tab = this.getView().getControl("tabap");
			switch (operateKey) {
			case "save":
				beforeSave(tab, args, op);
				break;
			case "laststep":
				// 处理前一步按钮点击前逻辑
				beforeLastStepOption(tab);
				break;
			case "nextstep":
				// 处理下一步按钮点击前逻辑
				beforeNextStepOption(tab, args);
				break;
			case "previewdata":
				// Preview runs only after field-definition validation passes; the virtual-entity
				// flag comes from the first joined entity, so at least one joined entity must
				// exist here.
				if (dataProcessor.validateFieldDefineData("previewdata")) {
					List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
					boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
					fieldProcessor.setBaseDataIdFields(virtualEntity);
					this.getView().showLoading(new LocaleString(
							ResManager.loadKDString("正在加载...", "WarnObjectEdit_23", "hrmp-hrcs-warn-formplugin")));
					// The finally block hides the loading mask even when building or opening the
					// preview throws.
					try {
						openDataPreview();
					} finally {
						this.getView().hideLoading();
					}
				} else {
					this.getView().hideLoading();
				}
				break;
			default:
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit_beforeDoOperation_error:", exception);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		try {
			super.afterDoOperation(args);
			AbstractOperate op = (AbstractOperate) args.getSource();
			String operateKey = op.getOperateKey();
			switch (operateKey) {
			case "save":
				// Hides the loading mask that was shown before the save was sent through the
				// custom event.
				this.getView().hideLoading();
				break;
			case "nextstep":
				// 处理下一步按钮点击后逻辑
				afterNextStepOption(args);
				break;
			default:
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.afterDoOperation_error:", exception);
		}
	}

	/**
	 * 提示框回调
	 * 
	 * @param event
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		try {
			super.confirmCallBack(event);
			// The result is compared by its int value with MessageBoxResult.Yes.
			int result = event.getResult().getValue();
			// Both delete confirmations share one path. The calculated-field count cache is
			// cleared whether the user answered yes or no, so a later delete starts without a
			// stale count.
			if (HRStringUtils.equals(event.getCallBackId(), "deleteMainEntity")
					|| HRStringUtils.equals(event.getCallBackId(), "deleteEntity")) {
				// 删除实体
				if (result == MessageBoxResult.Yes.getValue()) {
					entityProcessor.deleteEntityCustomEvent();
				}
				// 删除完毕后移除关联计算字段数量缓存
				getPageCache().remove("delRefCalculateFieldNums");
			} else if (HRStringUtils.equals(event.getCallBackId(), "changeDataSourceConfirm")) {
				// 弹出提示框后的选项（切换数据源）
				dataProcessor.confirmChangeDataSource(result);
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.confirmCallBack_error:", exception);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		try {
			super.closedCallBack(event);
			Object returnData = event.getReturnData();
			// A null return means the child page closed without a selection, so nothing is
			// updated.
			if (returnData == null) {
				return;
			}
			String actionId = event.getActionId();
			switch (actionId) {
			case "hbp_setentityrelation":
				// 更新关联
				entityProcessor.updateEntityRelation(returnData);
				break;
			case "hbp_modifyfieldname":
				// 字段别名修改页面返回调用
				fieldProcessor.setFieldNewName(returnData);
				break;
			case CLOSE_CALL_BACK_FUNCTION_ENTITY:
				// 来源实体过滤，点击确定关闭后回调
				fieldProcessor.setFromEntityAndBizApp(returnData);
				break;
			default:
				break;
			}
		} catch (Exception exception) {
			LOG.error("WarnObjectTplEdit.closedCallBack_error:", exception);
		}
	}

	/**
	 * 保存前处理
	 *
	 */
	private void beforeSave(Tab tab, BeforeDoOperationEventArgs args, AbstractOperate op) {
		// On the field-definition tab, failed validation hides the loading mask and cancels the
		// save.
		if (HRStringUtils.equals(tab.getCurrentTab(), "definefield")) {
			// 校验数据
			if (!dataProcessor.validateFieldDefineData("save")) {
				this.getView().hideLoading();
				args.setCancel(true);
				return;
			}
		}
		if (HRStringUtils.equals(tab.getCurrentTab(), "definefield")) {
			List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
			boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
			fieldProcessor.setBaseDataIdFields(virtualEntity);
			// Control and complex types are only adjusted for real entities; virtual entities keep
			// the types they already have.
			if (!virtualEntity) {
				// 适配数据类型rightControlType
				fieldProcessor.setFieldControlType();
				fieldProcessor.setFieldComplexType();
			}
		}

		// 将需要传输的数据统一转为json字符串方式传输
		String joinEntities = getPageCache().get("joinEntities");
		String queryFields = getPageCache().get("queryFields");
		String entityRelations = getPageCache().get("entityRelations");
		String calFields = getPageCache().get("calculateFields");

		op.getOption().setVariableValue("joinEntities", joinEntities);
		op.getOption().setVariableValue("queryFields", queryFields);
		op.getOption().setVariableValue("entityRelations", entityRelations);
		op.getOption().setVariableValue("calculateFields", calFields);
	}

	/**
	 * 上一步按钮操作前准备
	 *
	 */
	private void beforeLastStepOption(Tab tab) {
		// Going back locks the fields of the data-filter scene before the tab changes.
		commonProcessor.setFieldLock(Lists.newArrayList(WarnSceneControlSceneEnum.DATA_FILTER));
		String lastTab = formProcessor.getLastTab(tab);
		// With no previous tab the current tab stays active, and button visibility is still
		// refreshed for it.
		if (lastTab != null) {
			tab.activeTab(lastTab);
		} else {
			lastTab = tab.getCurrentTab();
		}
		formProcessor.setVisibleForBtn(lastTab, getView());
	}

	/**
	 * 下一步处理
	 *
	 */
	private void beforeNextStepOption(Tab tab, BeforeDoOperationEventArgs args) {
		String nextTab = formProcessor.getNextTab(tab);
		if (nextTab != null) {
			// Only a step into filterdata validates the field definitions and sets field types;
			// moving to any other tab passes through without checks.
			if (nextTab.equals("filterdata")) {
				if (!dataProcessor.validateFieldDefineData("nextstep")) {
					args.setCancel(true);
					this.getView().hideLoading();
					return;
				}
			}
			if (nextTab.equals("filterdata")) {
				List<WarnJoinEntityBo> allJoinEntity = commonProcessor.getAllJoinEntity();
				boolean virtualEntity = allJoinEntity.get(0).getVirtualEntity();
				if (!virtualEntity) {
					// 适配数据类型rightControlType
					fieldProcessor.setFieldControlType();
					fieldProcessor.setFieldComplexType();
				}
				fieldProcessor.setBaseDataIdFields(virtualEntity);
			}
		}
	}

	/**
	 * 下一步后续处理
	 *
	 */
	private void afterNextStepOption(AfterDoOperationEventArgs args) {
		if (args.getOperationResult().isSuccess()) {
			Tab tab = this.getView().getControl("tabap");
			String nextTab = formProcessor.getNextTab(tab);
			// Validation runs again after the operation succeeds; if it fails, the loading mask is
			// hidden and the tab stays where it is.
			if (HRStringUtils.equals(nextTab, "filterdata") && !dataProcessor.validateFieldDefineData("nextstep")) {
				this.getView().hideLoading();
				return;
			}
			if (nextTab != null) {
				// With no next tab the current tab is kept, and its name is still used to refresh
				// button visibility.
				tab.activeTab(nextTab);
			} else {
				nextTab = tab.getCurrentTab();
			}
			formProcessor.setVisibleForBtn(nextTab, getView());
			// Entering filterdata builds the entity data-filter page after the tab becomes active.
			if (nextTab.equals("filterdata")) {
				// 初始化实体过滤页面
				initProcessor.initDataFilter();
			}
			this.getView().hideLoading();
		} else {
			Tab tab = this.getView().getControl("tabap");
			String nextTab = formProcessor.getNextTab(tab);
			// 如果跳转到第二步失败的话需要重新加载，所以直接移除该标记。
			if (HRStringUtils.equals(nextTab, "definefield")) {
				getPageCache().remove("initCompleted");
			}
			this.getView().hideLoading();
		}
	}

	/**
	 * 数据预览页面
	 */
	private void openDataPreview() {
		// Defaults to an empty list when nothing is cached, so sorting and preview still run with
		// no joined entities.
		List<WarnJoinEntityBo> joinEntities = Collections.emptyList();
		// 获取缓存中的数据
		String joinEntitiesStr = getPageCache().get("joinEntities");
		if (HRStringUtils.isNotEmpty(joinEntitiesStr)) {
			joinEntities = JSON.parseArray(joinEntitiesStr, WarnJoinEntityBo.class);
		}
		// 对关联实体排序
		openDataPreview(this, entityProcessor.sortEntities(joinEntities));
	}

	/**
	 * 按缓存的字段、关联关系和计算字段打开数据预览，模板与场景共用
	 */
	public static void openDataPreview(HRDataBaseEdit plugin, List<WarnJoinEntityBo> joinEntities) {
		// Public and static so other edit plugins can open the same preview from their own page
		// cache; each list defaults to an empty list when its cache key is missing or empty.
		List<WarnEntityRelationBo> entityRelations = Collections.emptyList();
		List<WarnQueryFieldBo> queryFields = Collections.emptyList();
		List<WarnCalFieldBo> calculateFields = Collections.emptyList();
		String queryFieldsStr = plugin.getPageCache().get("queryFields");
		if (HRStringUtils.isNotEmpty(queryFieldsStr)) {
			queryFields = JSON.parseArray(queryFieldsStr, WarnQueryFieldBo.class);
		}
		String entityRelationsStr = plugin.getPageCache().get("entityRelations");
		if (HRStringUtils.isNotEmpty(entityRelationsStr)) {
			entityRelations = JSON.parseArray(entityRelationsStr, WarnEntityRelationBo.class);
		}
		String calculateFieldsStr = plugin.getPageCache().get("calculateFields");
		if (HRStringUtils.isNotEmpty(calculateFieldsStr)) {
			calculateFields = JSON.parseArray(calculateFieldsStr, WarnCalFieldBo.class);
		}
		// The filter list is passed to the context builder empty; this method adds no filters.
		List<QFilter> qFilters = Lists.newArrayListWithCapacity(10);
		// 筛选已选择的计算字段并按序号排序
		List<WarnCalFieldBo> selectedCalFields = calculateFields.stream().filter(WarnCalFieldBo::getSelected)
				.collect(Collectors.toList());
		// The sort is stable, so calculated fields with equal order values keep their cached
		// order. For example, orders 3, 1, 2 become 1, 2, 3.
		List<WarnCalFieldBo> sortedCalFields = selectedCalFields.stream()
				.sorted(Comparator.comparingInt(WarnCalFieldBo::getOrder)).collect(Collectors.toList());
		HRComplexObjContext context = WarnComplexObjTransferUtil.transferToComplexObjContext(joinEntities, queryFields,
				entityRelations, sortedCalFields, qFilters);
		// 重新设置算法标识，从预设标识-》转为PRE_标识。
		if (context != null) {
			// The template name is read as a localized string, and its value for the current
			// locale builds the preview job key.
			ILocaleString name = (ILocaleString) plugin.getModel().getValue("name");
			context.setAlgoxJobKey(getPreAlgoXJobKeyByWarnObjTpl(name.getLocaleValue()));
			// Turns off field transfer on the context built for the preview.
			context.setTransferField(false);
		}

		// The preview columns list the query fields by alias first, then the selected calculated
		// fields by number. These follow selectedCalFields, so they keep their selection order
		// rather than the sorted order.
		List<Map<String, String>> fieldMapList = Lists.newArrayListWithExpectedSize(queryFields.size());
		// 封装查询字段
		for (WarnQueryFieldBo queryFieldBo : queryFields) {
			Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(3);
			fieldMap.put("id", queryFieldBo.getFieldAlias());
			fieldMap.put("name", queryFieldBo.getFieldName().getLocaleValue());
			fieldMap.put("type", queryFieldBo.getValueType());
			fieldMapList.add(fieldMap);
		}
		// 已选择的计算字段
		for (WarnCalFieldBo selectedCalField : selectedCalFields) {
			Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(3);
			fieldMap.put("id", selectedCalField.getFieldNumber());
			fieldMap.put("name", selectedCalField.getFieldName().getLocaleValue());
			fieldMap.put("type", selectedCalField.getValueType());
			fieldMapList.add(fieldMap);
		}

		// DataPreviewService builds the show parameter from the context and the column list, and
		// the preview form opens on the calling plugin's view.
		FormShowParameter dataPreviewShowParameter = DataPreviewService.getDataPreviewShowParameter(context,
				fieldMapList);
		// 显示展示界面
		plugin.getView().showForm(dataPreviewShowParameter);
	}

	public static String getPreAlgoXJobKeyByWarnObjTpl(String warnObjTplName) {
		// Joins with an underscore, so "Leave" gives "PRE_Leave", and a null name gives
		// "PRE_null".
		return String.join("_", "PRE", warnObjTplName);
	}

}
