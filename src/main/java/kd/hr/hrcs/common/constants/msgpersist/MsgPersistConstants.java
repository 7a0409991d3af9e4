/*
 * Provides a default method that returns a persisted message's datahead JSON. It prefers the
 * record already in the view's model when its pk matches, and otherwise queries
 * hrcs_warnmsgpersist by id.
 */
package kd.hr.hrcs.common.constants.msgpersist;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 持久化预警消息
 */
public interface MsgPersistConstants {

	/**
	 * 消息的表头字段 JSON（datahead）：视图中已加载该消息时取模型的值，否则读保存的消息
	 */
	default String getMsgDataHeadFields(IFormView view, Object pkId) {
		IDataModel model = view == null ? null : view.getModel();
		DynamicObject dataEntity = model == null ? null : model.getDataEntity();
		// The pks are compared as text, so 42L and "42" match. An empty datahead in the model
		// falls through to the query.
		if (dataEntity != null && Objects.equals(String.valueOf(dataEntity.getPkValue()), String.valueOf(pkId))
				&& HRStringUtils.isNotEmpty(dataEntity.getString("datahead"))) {
			return dataEntity.getString("datahead");
		}
		if (pkId == null) {
			return null;
		}
		// A digit-only string becomes a Long, e.g. "42" gives 42L; a digit string too long for a
		// long throws NumberFormatException.
		Object id = pkId instanceof String && ((String) pkId).matches("\\d+") ? Long.valueOf((String) pkId) : pkId;
		DynamicObject[] messages = new HRBaseServiceHelper("hrcs_warnmsgpersist").query("datahead",
				new QFilter[] {new QFilter("id", "=", id)});
		// No matching row gives null.
		return messages.length == 0 ? null : messages[0].getString("datahead");
	}
}
