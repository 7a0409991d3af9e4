/*
 * Shows a stored message as a read-only form: three labels hold its title, body and ending, and a
 * paged table named "showentity" lists rows whose columns come from a JSON list of head-field
 * descriptions fetched by getMsgDataHeadFields for the bill's pkId. getEntityType clones the main
 * entity type and registerEntityType adds a non-persisted "showentity" entry with one property per
 * head field plus "seq". loadCustomControlMetas sends the grid's control metadata into the
 * "showentityflex" container, onGetControl hands out a MsgShowEntryGrid for "showentity", and
 * beforeBindData attaches runtime field controls to it. Column keys from createEntryFieldAp and
 * property names from registerEntityType both use the field alias with dot, so the two
 * type-mapping branches must stay in step. Every override catches exceptions and only logs them,
 * so a failure leaves the form partly built instead of stopping it from opening.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataHeadFieldBo;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.GridBooleanProp;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.MsgShowEntryGrid;

/**
 * Form plugin for the message-persist display page; it builds the "showentity" table dynamically
 * on every open, because the columns depend on the message record being shown.
 */
public class MsgDataPersistEdit extends HRDataBaseEdit implements MsgPersistConstants {

    private static final Log LOGGER = LogFactory.getLog(MsgDataPersistEdit.class);
    /**
     * Key of the flex container that receives the table's control metadata in
     * loadCustomControlMetas and the grid control in beforeBindData, so both must use this same
     * key.
     */
    private static final String CONTROL_SHOW_ENTITY_FLEX = "showentityflex";

    @Override
    public void initialize() {
        try {
            // The "showentity" key registered below must match the id set in createEntryAp and the
            // key tested in onGetControl.
            super.initialize();
            // 在模型加载前添加自定义控件
            getView().addCustomControls(new String[]{"showentity"});
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("initialize_error_", exception);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        try {
            super.preOpenForm(eventArgs);
            FormShowParameter formShowParameter = eventArgs.getFormShowParameter();
            // The caption is copied from the form config's localized value before the form opens.
            formShowParameter.setCaption(formShowParameter.getFormConfig().getCaption().getLocaleValue());
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("preOpenForm_error_", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        try {
            super.beforeBindData(eventObject);
            // 用户动态构建的行数据模型EntryAp
            EntryAp entryAp = this.createEntryAp((BillShowParameter) getView().getFormShowParameter());
            Container container = getView().getControl(CONTROL_SHOW_ENTITY_FLEX);
            MsgShowEntryGrid entryGrid = getView().getControl("showentity");
            // 找到entryap中创建出来的控件
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
            // The grid, now holding the column controls, is placed inside the flex container
            // declared by loadCustomControlMetas.
            container.getItems().add(entryGrid);
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("beforeBindData_error_", exception);
        }
    }

    @Override
    public void loadData(LoadDataEventArgs eventArgs) {
        try {
            super.loadData(eventArgs);
            // 设置分录服务端过滤排序上下文变量
            this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("loadData_error_", exception);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            super.beforeClosed(e);
            // 将数据标记为未修改
            this.getModel().setDataChanged(false);
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("beforeClosed_error_", exception);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        try {
            super.loadCustomControlMetas(metasArgs);
            // 用户动态构建的行数据模型EntryAp
            Map<String, Object> mapEntry = Maps.newHashMapWithExpectedSize(2);
            BillShowParameter showParameter = (BillShowParameter) metasArgs.getSource();
            EntryAp entryAp = this.createEntryAp(showParameter);
            // 通过entryap创建控件元数据，然后设置到自定义控件返回字段容器里(返回的是个集合，只有一个容器，然后一个容器的元数据)
            List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
            // createControl turns the EntryAp, with its columns and paging settings, into the
            // metadata map for the single grid inside the container.
            items.add(entryAp.createControl());
            // The id ties this metadata to the flex container; without a match the grid metadata
            // would not be placed.
            mapEntry.put("id", CONTROL_SHOW_ENTITY_FLEX);
            mapEntry.put("items", items);
            metasArgs.getItems().add(mapEntry);
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("loadCustomControlMetas_error_", exception);
        }

    }

    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            super.afterBindData(eventObject);
            // 主表数据
            String msgTitle = this.getModel().getDataEntity().getString("msgtitle");
            String msgMain = this.getModel().getDataEntity().getString("msgmain");
            String msgEnd = this.getModel().getDataEntity().getString("msgend");
            // 获取要显示文字的标签控件
            Label msgTitleLabel = (Label) this.getControl("msgtitlelabel");
            Label msgMainLabel = (Label) this.getControl("msgmainlabel");
            Label msgEndLabel = (Label) this.getControl("msgendlabel");
            msgTitleLabel.setText(msgTitle);
            msgMainLabel.setText(msgMain);
            msgEndLabel.setText(msgEnd);
            // 分录无数据时隐藏分录
            MsgShowEntryGrid entryGrid = getView().getControl("showentity");
            EntryData entryData = entryGrid.getEntryData();
            Map<String, Object> data = entryData.getData();
            Object rowCount = data.get("rowcount");
            // rowcount may arrive as a number or a string, and String.valueOf handles both: 0 or
            // "0" hides the grid, 12 leaves it visible, and a missing key also hides it.
            if (rowCount == null || "0".equals(String.valueOf(rowCount))) {
                getView().setVisible(Boolean.FALSE, "showentity");
            }
            // Both the form status and the bill status are set to VIEW after each bind, which
            // keeps the page read-only.
            getView().setStatus(OperationStatus.VIEW);
            ((IBillView) getView()).setBillStatus(BillOperationStatus.VIEW);
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("afterBindData_error_", exception);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        try {
            // 克隆原实体类型并动态注册分录
            MainEntityType oldMainType = eventArgs.getOriginalEntityType();
            // The entry is registered on a clone, so the original entity type passed in is left
            // unchanged; if registration throws, the catch skips setNewEntityType and the original
            // type stays in use.
            MainEntityType newMainType = (MainEntityType) oldMainType.clone();
            this.registerEntityType(newMainType);
            eventArgs.setNewEntityType(newMainType);
        } catch (Exception exception) {
            //异常信息
            LOGGER.error("getEntityType_error_", exception);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs controlArgs) {
        try {
            String key = controlArgs.getKey();
            IFormView source = (IFormView) controlArgs.getSource();
            // Only the "showentity" key gets a replacement control; any other key is left to the
            // default handling.
            if ("showentity".equals(key)) {
                // 用户动态构建的行数据
                EntryAp entryAp = this.createEntryAp((BillShowParameter) source.getFormShowParameter());
                // The runtime control of an EntryAp is cast to EntryGrid here, while
                // beforeBindData treats the same result as a Container.
                EntryGrid entryGrid = (EntryGrid) entryAp.buildRuntimeControl();
                List<Control> items = entryGrid.getItems();
                for (Control item : items) {
                    item.setView(this.getView());
                }

                EntryGrid newEntryGrid = this.newEntryGrid(entryGrid);
                // The entry key is set to the requested control key, overwriting the one copied in
                // newEntryGrid.
                newEntryGrid.setEntryKey(controlArgs.getKey());
                controlArgs.setControl(newEntryGrid);
            }

        } catch (Exception exception) {
            //异常信息
            LOGGER.error("onGetControl_error_", exception);
        }
    }

    private EntryAp createEntryAp(BillShowParameter showParameter) {
        EntryAp entryAp = new EntryAp();
        entryAp.setId("showentity");
        entryAp.setKey("showentity");
        entryAp.setShowSeq(true);
        // 根据单据id获取单据头(需要展示的字段)
        String jsonStr = getMsgDataHeadFields(this.getView(), showParameter.getPkId());
        List<MsgDataHeadFieldBo> rowHeadFieldBos = JSONArray.parseArray(jsonStr, MsgDataHeadFieldBo.class);
        if (rowHeadFieldBos != null && !rowHeadFieldBos.isEmpty()) {
            for (MsgDataHeadFieldBo rowHeadFieldBo : rowHeadFieldBos) {
                entryAp.getItems().add(this.createEntryFieldAp(rowHeadFieldBo));
            }
        }
        // The table pages at 10 rows; newEntryGrid repeats the same settings on the runtime grid.
        entryAp.setSplitPage(true);
        entryAp.setPageRow(10);
        entryAp.setPageType("nicety");
        entryAp.setHeight(new LocaleString("100%"));
        // 设置分录参数
        EntryEntity entryEntity = new EntryEntity();
        entryEntity.setKey(entryAp.getKey());
        entryEntity.setId(entryAp.getId());
        entryEntity.setName(new LocaleString(entryAp.getKey()));
        // Zero default rows, so no empty row is created when there is no data; registerEntityType
        // sets the same on the entry property.
        entryEntity.setDefaultRows(0);
        entryAp.setEntry(entryEntity);
        //设置行号
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId("seq");
        fieldAp.setKey(fieldAp.getId());
        IntegerField field = new IntegerField();
        field.setKey(fieldAp.getId());
        field.setId(fieldAp.getId());
        fieldAp.setField(field);
        entryAp.getItems().add(fieldAp);

        return entryAp;
    }

    private void registerEntityType(MainEntityType newMainType) {
        //获取注册数据列
        DataEntityPropertyCollection propertyCollection = newMainType.getProperties();
        EntryProp entryPropNew = new EntryProp();
        entryPropNew.setName("showentity");
        // dbIgnore keeps the entry out of storage; rows exist only in the model while the form is
        // open.
        entryPropNew.setDbIgnore(true);
        entryPropNew.setDefaultRows(0);
        EntryType itemType = new EntryType();
        itemType.setName(entryPropNew.getName());
        itemType.setExtendName(entryPropNew.getName());
        entryPropNew.setItemType(itemType);
        //得到单据id,显示参数
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object msgId = showParameter.getPkId();
        String jsonStr = getMsgDataHeadFields(this.getView(), msgId);
        List<MsgDataHeadFieldBo> rowHeadFieldBos = JSONArray.parseArray(jsonStr, MsgDataHeadFieldBo.class);
        // 分录类中注册的字段集合
        DataEntityPropertyCollection itemPropertyCollection = entryPropNew.getDynamicCollectionItemPropertyType()
                .getProperties();
        if (rowHeadFieldBos != null && !rowHeadFieldBos.isEmpty()) {
            for (MsgDataHeadFieldBo rowHeadFieldBo : rowHeadFieldBos) {
                FieldProp fieldProp = null;
                // The data type picks the property class: BOOLEAN gives GridBooleanProp, DATETIME
                // gives a date or date-time property, BIGDECIMAL gives DecimalProp, LONG gives
                // BigIntProp, INTEGER gives IntegerProp, and any other type becomes ComboProp or
                // TextProp depending on the control type.
                if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
                    //布尔类型
                    fieldProp = new GridBooleanProp();
                } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
                    //区分到底是日期还是日期时间控件
                    String controlType = rowHeadFieldBo.getControlType();
                    // Only the DATE control type gives DateProp; DATE_TIME and any unrecognised or
                    // null control type give DateTimeProp.
                    if (FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                        //日期时间
                        fieldProp = new DateTimeProp();
                    } else if (FieldControlType.DATE.getValue().equals(controlType)) {
                        //日期
                        fieldProp = new DateProp();
                    } else {
                        //日期时间
                        fieldProp = new DateTimeProp();
                    }
                } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
                    //小数
                    fieldProp = new DecimalProp();
                } else if (DataTypeEnum.LONG.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
                    //长整型
                    fieldProp = new BigIntProp();
                } else if (DataTypeEnum.INTEGER.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
                    //短整型
                    fieldProp = new IntegerProp();
                } else {
                    //判断组合字段
                    String controlType = rowHeadFieldBo.getControlType();
                    if (FieldControlType.COMBO.getValue().equals(controlType)) {
                        //组合
                        fieldProp = new ComboProp();
                        // Combo options are copied from the source entity's property, found by
                        // entity number and field path; that property must be a ComboProp, and
                        // when it is null the combo keeps no items.
                        MainEntityType dataEntityType = EntityMetadataCache
                                .getDataEntityType(rowHeadFieldBo.getEntityNumber());
                        ComboProp property = (ComboProp) dataEntityType.getProperty(rowHeadFieldBo.getFieldPath());
                        // 重新赋值
                        if (property != null) {
                            List<ValueMapItem> comboItems = property.getComboItems();
                            List<ValueMapItem> newComboItems = Lists.newArrayListWithExpectedSize(comboItems.size());
                            for (ValueMapItem comboItem : comboItems) {
                                // Each copied option keeps its image key and name, and takes the
                                // name's localized text as its value; an option named "Active" is
                                // stored with the value "Active".
                                newComboItems.add(new ValueMapItem(comboItem.getImageKey(), comboItem.getName().getLocaleValue(), comboItem.getName()));
                            }
                            ((ComboProp) fieldProp).setComboItems(newComboItems);
                        }
                        //设置过滤属性值
                        fieldProp.setFilterControlType("combo");
                    } else {
                        //其他都是文本
                        fieldProp = new TextProp();
                    }
                }
                // Every dynamic column is excluded from storage, like the entry itself.
                fieldProp.setDbIgnore(true);
                //展示名称
                fieldProp.setDisplayName(new LocaleString(rowHeadFieldBo.getFieldName()));
                //属性名使用带点的字段别名
                fieldProp.setName(rowHeadFieldBo.getFieldAliasWithDot());
                itemPropertyCollection.add(fieldProp);
            }
        }
        //行号
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName("seq");
        integerProp.setDbIgnore(true);
        itemPropertyCollection.add(integerProp);
        // The entry property is added to the main type only after its item properties, including
        // "seq", have been filled.
        propertyCollection.add(entryPropNew);
    }

    /**
     * 构建新的分录表格控件
     */
    private EntryGrid newEntryGrid(EntryGrid oldEntryGrid) {
        // The replacement grid takes the same control objects from the built grid, already given
        // this view in onGetControl, together with its key and model.
        MsgShowEntryGrid newEntryGrid = new MsgShowEntryGrid();
        newEntryGrid.getItems().addAll(oldEntryGrid.getItems());
        newEntryGrid.setKey(oldEntryGrid.getKey());
        newEntryGrid.setEntryKey(oldEntryGrid.getEntryKey());
        newEntryGrid.setModel(oldEntryGrid.getModel());
        newEntryGrid.setView(this.getView());
        // Paging matches the 10-row setting in createEntryAp so the metadata and the runtime grid
        // agree.
        newEntryGrid.setSplitPage(true);
        newEntryGrid.setPageRow(10);
        return newEntryGrid;
    }

    private EntryFieldAp createEntryFieldAp(MsgDataHeadFieldBo rowHeadFieldBo) {
        //添加分录列字段
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // Id and key are both the field alias with dot, which is also the property name registered
        // in registerEntityType.
        entryFieldAp.setId(rowHeadFieldBo.getFieldAliasWithDot());
        entryFieldAp.setKey(rowHeadFieldBo.getFieldAliasWithDot());
        //设置宽度
        entryFieldAp.setWidth(new LocaleString("100px"));
        entryFieldAp.setName(new LocaleString(rowHeadFieldBo.getFieldName()));
        //定义字段
        Field field = null;
        if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
            //布尔类型
            CheckBoxField checkBoxField = new CheckBoxField();
            //设置显示样式
            checkBoxField.setShowStyle(2);
            field = checkBoxField;
        } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
            //区分到底是日期还是日期时间控件
            String controlType = rowHeadFieldBo.getControlType();
            if (FieldControlType.DATE_TIME.getValue().equals(controlType)) {
                //日期时间
                field = new DateTimeField();
            } else if (FieldControlType.DATE.getValue().equals(controlType)) {
                //日期
                field = new DateField();
            } else {
                //日期时间
                field = new DateTimeField();
            }
            // For both date kinds, the display mask comes from the head field's date format.
            entryFieldAp.setMask(rowHeadFieldBo.getDateShowFormatMask());
        } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
            //小数
            DecimalField decimalField = new DecimalField();
            // Precision, scale and whether zero is shown all come from the head field.
            decimalField.setPrecision(rowHeadFieldBo.getPrecision());
            decimalField.setScale(rowHeadFieldBo.getScale());
            decimalField.setZeroShow(rowHeadFieldBo.isZeroShow());
            field = decimalField;
        } else if (DataTypeEnum.LONG.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
            //长整型
            field = new BigIntField();
        } else if (DataTypeEnum.INTEGER.getDataTypeKey().equals(rowHeadFieldBo.getDataType())) {
            // An INTEGER field with the TIME control type is shown as a TimeField using the date
            // format mask; every other INTEGER field becomes an IntegerField.
            if (FieldControlType.TIME.getValue().equals(rowHeadFieldBo.getControlType())) {
                entryFieldAp.setMask(rowHeadFieldBo.getDateShowFormatMask());
                field = new TimeField();
            } else {
                //短整型
                field = new IntegerField();
            }
        } else {
            //判断组合字段
            String controlType = rowHeadFieldBo.getControlType();
            if (FieldControlType.COMBO.getValue().equals(controlType)) {
                //组合
                field = new ComboField();
                MainEntityType dataEntityType = EntityMetadataCache
                        .getDataEntityType(rowHeadFieldBo.getEntityNumber());
                ComboProp property = (ComboProp) dataEntityType.getProperty(rowHeadFieldBo.getFieldPath());
                // 重新赋值
                if (property != null) {
                    List<ValueMapItem> comboItems = property.getComboItems();
                    List<ComboItem> comboItemList = Lists.newArrayListWithExpectedSize(comboItems.size());
                    // The loop index becomes each ComboItem's first argument, so the third option
                    // gets 2; the value is the name's localized text, matching the values that
                    // registerEntityType gives the ComboProp options.
                    for (int i = 0; i < comboItems.size(); i++) {
                        ValueMapItem comboItem = comboItems.get(i);
                        comboItemList.add(new ComboItem(i, comboItem.getName(),comboItem.getName().getLocaleValue(), comboItem.getImageKey()));
                    }
                    ((ComboField) field).setItems(comboItemList);
                }
            } else {
                //其他都是文本
                field = new TextField();
            }
        }
        // The field shares the column's id and key, so control, field and registered property all
        // line up on one alias.
        field.setId(rowHeadFieldBo.getFieldAliasWithDot());
        field.setKey(rowHeadFieldBo.getFieldAliasWithDot());
        entryFieldAp.setField(field);
        return entryFieldAp;
    }

}
