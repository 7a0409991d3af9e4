/*
 * Shows a stored warning message on a mobile form: the title, a body cut into a short first part
 * with an expandable rest, the closing text, and a mobile table of data rows. The table's columns
 * are built from the JSON in the entity's datahead field. Each column carries its data type, date
 * format and control type in custom properties, which MyMobTablePackageDataHandler reads back when
 * it fills the rows. initialize must register the column listener and the row handler before the
 * table is built. Every event handler catches and logs its own exceptions.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataHeadFieldBo;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

@ExcludeFromJacocoGeneratedReport
public class MsgDataPersistMobileEdit extends AbstractMobFormPlugin implements MsgPersistConstants,IBeforeCreateMobTableColumnsListener {

    private static final Log LOGGER = LogFactory.getLog(MsgDataPersistMobileEdit.class);

    /**
     * Keys of the two labels whose visibility is swapped as the extra body text is shown or
     * hidden.
     */
    private static final String CONTROL_OPEN_LABEL = "openlabel";
    private static final String CONTROL_CLOSE_LABEL = "closelabel";

    /**
     * Operation keys that beforeDoOperation reacts to; any other operation key leaves the body
     * labels as they are.
     */
    private static final String OP_KEY_OPEN_MAIN = "openmain";
    private static final String OP_KEY_CLOSE_MAIN = "closemain";

    /**
     * Package-private so MyMobTablePackageDataHandler can read these custom properties back from
     * each column by the same keys.
     */
    static final String CUSTOM_PROPERTY_DATA_TYPE = "dataType";
    static final String CUSTOM_PROPERTY_DATE_FORMAT = "dateFormat";
    static final String CUSTOM_PROPERTY_CONTROL_TYPE = "controlType";

    /**
     * Adds this plugin as click listener on the open and close labels; if either control is absent
     * the exception is only logged and the other steps in the try block are skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        try {
            super.registerListener(e);
            Label openLabel = this.getControl(CONTROL_OPEN_LABEL);
            openLabel.addClickListener(this);
            Label closeLabel = this.getControl(CONTROL_CLOSE_LABEL);
            closeLabel.addClickListener(this);
        } catch (Exception exception) {
            LOGGER.error("registerListener_error_", exception);
        }
    }

    /**
     * Hooks this plugin into column creation and gives the table a new
     * MyMobTablePackageDataHandler, so columns come from beforeCreateMobTableColumns and rows from
     * that handler.
     */
    @Override
    public void initialize() {
        try {
            MobTable mobTable = this.getControl("showentitymobiletable");
            mobTable.addBeforeCreateMobTableColumnsListener(this);
            mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent ->
                    mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(new MyMobTablePackageDataHandler()));
        } catch (Exception exception) {
            LOGGER.error("initialize_error_", exception);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        try {
            super.preOpenForm(eventArgs);
            FormShowParameter formShowParameter = eventArgs.getFormShowParameter();
            // Replaces the shown caption with the localized caption from the form's configuration.
            formShowParameter.setCaption(formShowParameter.getFormConfig().getCaption().getLocaleValue());
        } catch (Exception exception) {
            LOGGER.error("preOpenForm_error_", exception);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        try {
            super.afterBindData(e);

            String msgTitle = this.getModel().getDataEntity().getString("msgtitle");

            String msgMain = this.getModel().getDataEntity().getString("msgmain");
            Label msgTitleLabel = this.getControl("msgtitlelabel");

            String msgEnd = this.getModel().getDataEntity().getString("msgend");

            Label msgEndLabel = this.getControl("msgendlabel");


            Label msgMainLabel = this.getControl("msgmainlabel");
            msgTitleLabel.setText(msgTitle);

            // A null body has no line break and takes the short-body branch below.
            int enterIndex = msgMain == null ? -1 : msgMain.indexOf("\n");

            // 正文超过30个字符或前30个字符内有换行时，拆分为首段和可展开的剩余部分
            if (HRStringUtils.isNotEmpty(msgMain) && (msgMain.length() > 30 || (enterIndex > 0 && enterIndex < 30))) {

                Label msgMainExtLabel = this.getControl("msgmainextlabel");

                int subIndex;
                // Splits at a line break found before position 30, else at 30; e.g. "Hello\nWorld"
                // gives 5, while a 40-character body with no break gives 30 and leaves 10
                // characters for the extra label.
                if (enterIndex > 0 && enterIndex < 30) {
                    subIndex = enterIndex;
                } else {
                    subIndex = 30;
                }


                String mainText = msgMain.substring(0, subIndex);

                // When the split is at the line break, the rest starts one character later so it
                // does not begin with the break itself; for "Hello\nWorld" the rest is "World".
                if (enterIndex == subIndex) {
                    subIndex++;
                }
                msgMainLabel.setText(mainText);
                String msgMainExt = msgMain.substring(subIndex);
                // A body such as "abc\n" leaves an empty rest after skipping the break, so there
                // is nothing to expand and the open label stays hidden.
                if (HRStringUtils.isNotEmpty(msgMainExt)) {
                    msgMainExtLabel.setText(msgMainExt);
                    this.getView().setVisible(Boolean.TRUE, CONTROL_OPEN_LABEL);
                } else {
                    this.getView().setVisible(Boolean.FALSE, CONTROL_OPEN_LABEL);
                }
            } else {
                msgMainLabel.setText(msgMain);
                this.getView().setVisible(Boolean.FALSE, CONTROL_OPEN_LABEL);
            }
            // The rest of the body and the close label always start hidden, so the form opens
            // collapsed whichever branch ran.
            this.getView().setVisible(Boolean.FALSE, "msgmainextlabel", CONTROL_CLOSE_LABEL);

            msgEndLabel.setText(msgEnd);

        } catch (Exception exception) {
            LOGGER.error("afterBindData_error_", exception);
        }
    }

    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        try {
            // 获取数据包实体
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // 获取分录列
            List<MobTableColumn> mobTableColumns = event.getMobTableColumns();
            // datahead holds a JSON array of header fields, one per column in order; the null
            // check skips column creation when parsing gives no list.
            String rowHeadFieldStr = dataEntity.getString("datahead");
            List<MsgDataHeadFieldBo> msgDataHeadFieldBos = JSONArray.parseArray(rowHeadFieldStr, MsgDataHeadFieldBo.class);
            if (msgDataHeadFieldBos != null) {
                for (MsgDataHeadFieldBo msgDataHeadFieldBo : msgDataHeadFieldBos) {
                    MobTableColumn column = new MobTableColumn();
                    // Id and field key are both the dotted alias, and the row handler stores each
                    // value under getFieldKey, so this alias ties a cell to its column.
                    column.setId(msgDataHeadFieldBo.getFieldAliasWithDot());
                    column.setFieldKey(msgDataHeadFieldBo.getFieldAliasWithDot());
                    column.setCaption(new LocaleString(msgDataHeadFieldBo.getFieldName()));
                    column.setModel(this.getModel());
                    column.setView(this.getView());
                    column.setFontSize(12);
                    // These three values are the only column settings the row handler uses to
                    // format cells; a missing value is stored as null.
                    Map<String, Object> customProperties = column.getCustomProperties();
                    customProperties.put(CUSTOM_PROPERTY_DATA_TYPE, msgDataHeadFieldBo.getDataType());
                    customProperties.put(CUSTOM_PROPERTY_DATE_FORMAT, msgDataHeadFieldBo.getDateShowFormatMask());
                    customProperties.put(CUSTOM_PROPERTY_CONTROL_TYPE, msgDataHeadFieldBo.getControlType());
                    mobTableColumns.add(column);
                }
            }
        } catch (Exception exception) {
            LOGGER.error("beforeCreateMobTableColumns_error_", exception);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        try {
            super.beforeDoOperation(args);
            // The event source is cast to FormOperate; a source of another type throws and is only
            // logged.
            FormOperate formOperate = (FormOperate) args.getSource();
            if (OP_KEY_OPEN_MAIN.equals(formOperate.getOperateKey())) {
                //点击展开全部内容
                this.getView().setVisible(Boolean.TRUE, "msgmainextlabel", CONTROL_CLOSE_LABEL);
                // Opening shows the rest and the close label and hides the open label; closing
                // reverses all three, keeping exactly one of the two labels visible.
                this.getView().setVisible(Boolean.FALSE, CONTROL_OPEN_LABEL);
            } else if (OP_KEY_CLOSE_MAIN.equals(formOperate.getOperateKey())) {
                this.getView().setVisible(Boolean.FALSE, "msgmainextlabel", CONTROL_CLOSE_LABEL);
                this.getView().setVisible(Boolean.TRUE, CONTROL_OPEN_LABEL);
            }
        } catch (Exception exception) {
            LOGGER.error("beforeDoOperation_error_", exception);
        }
    }



}
