/*
 * Fills the rows of the mobile table on the message form. It loads the row records linked to the
 * current message by primary key, parses each record's JSON into a list of column values, and
 * writes value j into column j. Each value is formatted by the custom properties
 * MsgDataPersistMobileEdit set on the column: booleans as localized yes or no, date-times from
 * epoch milliseconds, and time fields from seconds of the day. Any failure outside the per-cell
 * date handling is logged and the result is returned with no row list set.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataRowBo;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

import org.joda.time.DateTime;

@ExcludeFromJacocoGeneratedReport
class MyMobTablePackageDataHandler extends MobTablePackageDataHandler implements MsgPersistConstants {

    private static final Log LOGGER = LogFactory.getLog(MyMobTablePackageDataHandler.class);

    public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {

        MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

        try {

            // 获取数据包实体
            DynamicObject dataEntity = args.getView().getModel().getDataEntity(true);

            // Only the rowdata field is queried, filtered to records whose msgpersist value equals
            // this message's primary key.
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_warnmsgrowdata");
            DynamicObject[] rowDataDys = helper.queryOriginalArray("rowdata", new QFilter[]{new QFilter("msgpersist", "=", dataEntity.getPkValue())});

            // 获取分录列
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();

            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

            // The row index given to the builder is the record's position in the query result, so
            // skipped empty records still use up an index.
            for (int i = 0; i < rowDataDys.length; i++) {
                DynamicObject rowDataDy = rowDataDys[i];
                String rowDataStr = rowDataDy.getString("rowdata");

                if (!HRStringUtils.isNotEmpty(rowDataStr)) {
                    continue;
                }
                // Each record's text is a JSON object whose column data is a list of strings in
                // column order.
                MsgDataRowBo msgDataRowBo = JSONObject.parseObject(rowDataStr, MsgDataRowBo.class);
                List<String> columnData = msgDataRowBo.getColumnData();

                // 用标准提供的方法来构建模版行数据
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(i, mobTableColumns);
                for (int j = 0; j < mobTableColumns.size(); j++) {
                    MobTableColumn column = mobTableColumns.get(j);
                    Map<String, Object> customProperties = column.getCustomProperties();
                    // String.valueOf turns a missing type into the text "null", which matches
                    // no type, so the raw value is kept. A missing date format stays null, so the
                    // default format is used.
                    String dataType = String.valueOf(customProperties.get(MsgDataPersistMobileEdit.CUSTOM_PROPERTY_DATA_TYPE));
                    String dateFormat = (String) customProperties.get(MsgDataPersistMobileEdit.CUSTOM_PROPERTY_DATE_FORMAT);
                    String controlType = String.valueOf(customProperties.get(MsgDataPersistMobileEdit.CUSTOM_PROPERTY_CONTROL_TYPE));
                    // Values are matched to columns by position, so the header order in datahead
                    // must match the stored row order; a shorter list throws and the outer catch
                    // drops all rows.
                    String data = columnData.get(j);

                    // A boolean is shown as a localized yes or no: "1" or "true" (ignoring case) shows as yes,
                    // as on the PC grid; any other text, including null, shows as no.
                    if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(String.valueOf(dataType))) {

                        data = Boolean.parseBoolean(data) || "1".equals(data) ? ResManager.loadKDString("是", "MyMobTablePackageDataHandler_0", "hrmp-hrcs-warn-formplugin", new Object[0]) : ResManager.loadKDString("否", "MyMobTablePackageDataHandler_1", "hrmp-hrcs-warn-formplugin", new Object[0]);

                    } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(String.valueOf(dataType))) {
                        try {
                            if (HRStringUtils.isNotEmpty(dateFormat)) {
                                // The stored text is taken as epoch milliseconds; with no date
                                // format the helper's default format is used.
                                data =  HRDateTimeUtils.format(new Date(Long.parseLong(data)), dateFormat);
                            } else {
                                data =  HRDateTimeUtils.format(new Date(Long.parseLong(data)));
                            }
                        } catch (Exception exception) {
                            // For text that is not a number, a non-empty format other than
                            // "yyyy-MM-dd" is tried as a parse pattern; if parsing fails the cell
                            // shows the format text itself, e.g. "abc" with "HH:mm" shows "HH:mm",
                            // and otherwise the raw text stays.
                            if (HRStringUtils.isNotEmpty(dateFormat) && HRStringUtils.isNotEmpty(data) && !"yyyy-MM-dd".equals(dateFormat)) {
                                try {
                                    HRDateTimeUtils.parseDate(data, dateFormat);
                                } catch (Exception e) {
                                    data = dateFormat;
                                }
                            }
                        }
                    } else if (FieldControlType.TIME.getValue().equals(controlType) && HRStringUtils.isNotEmpty(dateFormat) && HRStringUtils.isNotEmpty(data)) {

                        // 时间字段以当天的秒数存储，-1 表示无值
                        int seconds = Integer.parseInt(data);
                        // The seconds become milliseconds past today's midnight, so 3600 with
                        // format "HH:mm" shows "01:00"; a value that is not an integer throws into
                        // the outer catch.
                        if (seconds != -1) {
                            Date date = new DateTime()
                                    .withTimeAtStartOfDay()
                                    .withMillisOfDay(seconds * 1000)
                                    .toDate();
                            data =  HRDateTimeUtils.format(date, dateFormat);
                        } else {
                            data = "";

                        }
                    }
                    // The value is stored under the column's field key, the dotted alias set when
                    // the column was created.
                    mobTableRowData.setValue(column.getFieldKey(), data);
                }
                mobTableRowDataList.add(mobTableRowData);
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Format info comes from the inherited getFmtInfo for the same arguments and is set
            // only after all rows have been built.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
        } catch (Exception exception) {
            LOGGER.error("handleData_error_", exception);
        }

        return mobTableHandleResult;
    }
}
