/*
 * Turns rows whose "rowdata" column holds a JSON cell row into typed rows laid out by a list of
 * head fields. The constructor records where each alias sits in the input row meta. map parses the
 * JSON into a MsgDataRowBo, pairs its column data with the head fields by position, and converts
 * each text cell through convertValueType. getResultRowMeta describes the output with one field
 * per head field, aliased by its dotted alias and typed from its data type. Both walk the
 * head-field list in the same order, so schema and values line up slot by slot.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.service.complexobj.util.AlgoDataTypeTransUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataHeadFieldBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataRowBo;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

@ExcludeFromJacocoGeneratedReport
public class GridDataTransMapFunction extends MapFunction implements MsgPersistConstants {


    private static final long serialVersionUID = -7095407184640194168L;

    private final List<MsgDataHeadFieldBo> msgDataHeadFields;

    /**
     * Alias-to-index map of the input row meta; map looks up "rowdata" in it, so the input meta
     * must carry that alias.
     */
    private final Map<String, Integer> oldFieldMap;

    /**
     * System time zone read once at construction and used to parse date texts that are not epoch
     * milliseconds.
     */
    private final TimeZone timeZone = KDDateUtils.getSysTimeZone();


    public GridDataTransMapFunction(RowMeta oldRowMeta, List<MsgDataHeadFieldBo> msgDataHeadFields) {


        this.msgDataHeadFields = msgDataHeadFields;

        //得到当前数据的字段和对应的index
        Field[] oldRowMetaFields = oldRowMeta.getFields();
        oldFieldMap = Maps.newHashMapWithExpectedSize(oldRowMetaFields.length);
        for (int index = 0; index < oldRowMetaFields.length; index++) {
            Field oldField = oldRowMetaFields[index];
            oldFieldMap.put(oldField.getAlias(), index);
        }
    }

    @Override
    public RowX map(RowX rowX) {

        //转换新字段结构的RowX
        RowX newRowX = new RowX(this.msgDataHeadFields.size());

        //获取单元格数据部分
        String rowDataStr = rowX.getString(oldFieldMap.get("rowdata"));
        if (HRStringUtils.isNotEmpty(rowDataStr)) {

            MsgDataRowBo msgDataRowBo = JSONObject.parseObject(rowDataStr, MsgDataRowBo.class);

            // Cells match head fields by position, so the column data must hold at least as many
            // entries as there are head fields; any extra entries are ignored.
            for (int index = 0; index < this.msgDataHeadFields.size(); index++) {

                List<String> columnData = msgDataRowBo.getColumnData();

                newRowX.set(index, convertValueType(columnData.get(index), msgDataHeadFields.get(index)));

            }

        }

        return newRowX;
    }


    public RowMeta getResultRowMeta() {

        List<Field> fields = Lists.newArrayListWithExpectedSize(this.msgDataHeadFields.size());

        for (MsgDataHeadFieldBo msgDataHeadField : this.msgDataHeadFields) {

            fields.add(new Field(msgDataHeadField.getFieldAliasWithDot(), AlgoDataTypeTransUtil.getDataType(msgDataHeadField.getDataType())));

        }

        return new RowMeta(fields.toArray(new Field[0]));

    }

    /**
     * Empty text gives 0L, BigDecimal.ZERO, null, false or 0 for long, decimal, datetime, boolean
     * and integer fields; other types return the text unchanged. Any parse failure, including a
     * failed date parse, is caught below and yields null, so "12a" in a long cell becomes null
     * rather than an error.
     */
    private Object convertValueType(String value, MsgDataHeadFieldBo rowHead) {
        try {
            String dataType = rowHead.getDataType();
            // 长整型
            if (DataTypeEnum.LONG.getDataTypeKey().equals(dataType)) {
                if (HRStringUtils.isEmpty(value)) {
                    return 0L;
                }
                return Long.parseLong(value);
            } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(dataType)) {
                // 数值
                if (HRStringUtils.isEmpty(value)) {
                    return BigDecimal.ZERO;
                }
                return new BigDecimal(value);
            } else if (DataTypeEnum.DATETIME.getDataTypeKey().equals(dataType)) {
                // 日期时间
                if (HRStringUtils.isEmpty(value)) {
                    return null;
                }
                // Epoch milliseconds such as "1700000000000" are tried first. Other text is parsed
                // with the field's display mask when one is set, otherwise by the default parse;
                // both use the system zone.
                try {
                    return new Date(Long.parseLong(value));
                } catch (Exception exception) {
                    String dateShowFormatMask = rowHead.getDateShowFormatMask();
                    if (HRStringUtils.isNotEmpty(dateShowFormatMask)) {
                        return HRDateTimeUtils.parseDate(value, dateShowFormatMask, timeZone);
                    } else {
                        return HRDateTimeUtils.parseDate(value, timeZone);
                    }
                }
            } else if (DataTypeEnum.BOOLEAN.getDataTypeKey().equals(dataType)) {
                // 布尔
                if (HRStringUtils.isEmpty(value)) {
                    return false;
                } else if ("1".equals(value)) {
                    return Boolean.TRUE;
                } else if ("0".equals(value)) {
                    return Boolean.FALSE;
                }
                return Boolean.valueOf(value);
            } else if (DataTypeEnum.INTEGER.getDataTypeKey().equals(dataType)) {
                // 数值（仅限整数）
                if (HRStringUtils.isEmpty(value)) {
                    return 0;
                }
                return Integer.parseInt(value);
            }
            return value;
        } catch (Exception exception) {
            return null;
        }
    }




}
