/*
 * Keeps or drops rows by testing one cell against one configured condition. The constructor turns
 * checkbox condition values into booleans and maps each alias in the row meta to its index. test
 * reads the cell under fieldName and dispatches on the compare-type code to a text, list, number,
 * date or period check, falling back to equality for codes it does not list. Period checks such as
 * today or this month are measured from a calendar created once in the user's time zone, while
 * date texts are parsed in the system time zone.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.function;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist.MsgDataHeadFieldBo;
import kd.hr.hrcs.common.constants.msgpersist.MsgPersistConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@ExcludeFromJacocoGeneratedReport
public class RowDataFilterFunction extends FilterFunction implements MsgPersistConstants {

    /*
     * 序列化
     * */
    private static final long serialVersionUID = -707592643110883174L;

    /*
     * 筛选字段对应的配置
     * */
    private final MsgDataHeadFieldBo msgDataHeadFieldBo;

    /*
     * 筛选单元格字段 fieldName = 字段alias+"."+字段alias
     * */
    private final String fieldName;

    /*
     * 筛选的类型
     * */
    private final String compareType;

    /*
     * 筛选的值
     * */
    private final Object value;

    /*
     * 字段名与index的映射map
     *
     * */
    private final Map<String, Integer> indexMap;

    /**
     * Zone used by getDateTime in every call shown, since each passes false for
     * needChangeTimeZone.
     */
    private final TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();

    private final TimeZone userTimeZone = KDDateUtils.getTimeZone();

    /**
     * Created at construction and never moved, so getCurrentUserDateTime always returns that same
     * instant; a filter kept for later use keeps the old "now".
     */
    private final Calendar calendar = Calendar.getInstance(this.userTimeZone);

    public RowDataFilterFunction(RowMeta rowMeta, MsgDataHeadFieldBo msgDataHeadFieldBo, String fieldName, String compareType, Object value) {
        this.fieldName = fieldName;
        this.msgDataHeadFieldBo = msgDataHeadFieldBo;
        this.compareType = compareType;
        // Checkbox cells hold booleans, so a condition of "1" becomes true and anything else, null
        // included, becomes false. A collection is converted element by element, e.g. ["1","0"]
        // becomes [true,false].
        if (FieldControlType.CHECKBOX.getValue().equals(msgDataHeadFieldBo.getControlType())) {
            // 复选框的值统一转换成布尔
            if (value instanceof Collection) {
                value = ((Collection<?>)value).stream().map(obj -> "1".equals(String.valueOf(obj))).collect(Collectors.toList());
            } else {
                if ("1".equals(String.valueOf(value))) {
                    value = true;
                } else {
                    value = false;
                }
            }
        }
        this.value = value;

        //得到当前数据的字段和对应的index
        Field[] fields = rowMeta.getFields();
        this.indexMap = Maps.newHashMapWithExpectedSize(fields.length);
        for (int index = 0; index < fields.length; index++) {
            this.indexMap.put(fields[index].getAlias(), index);
        }
    }

    @Override
    public boolean test(RowX rowX) {
        // fieldName must be an alias in the row meta; its index picks the cell to test.
        Object checkValue = rowX.get(this.indexMap.get(this.fieldName));
        switch (this.compareType) {
            // 不等于
            case "83":
                return this.notEquals(checkValue, this.value);
            // 在列表中
            case "17":
                return this.inCheck(checkValue, this.value);
            // 不在列表中
            case "34":
                return this.notInCheck(checkValue, this.value);
            // 为空
            case "37":
                // String.valueOf turns null into "null", so the explicit null check is what
                // catches a missing cell; an empty string also counts as empty.
                return HRStringUtils.isEmpty(String.valueOf(checkValue)) || Objects.isNull(checkValue);
            // 不为空
            case "9":
                return HRStringUtils.isNotEmpty(String.valueOf(checkValue)) && Objects.nonNull(checkValue);
            // 包含
            case "59":
                return this.checkContains(checkValue, this.value);
            // 以...开头
            case "60":
                return this.checkStartWith(checkValue, this.value);
            // 以...结尾
            case "211":
                return this.checkEndWith(checkValue, this.value);
            // 不包含
            case "58":
                return this.checkNotContains(checkValue, this.value);
            // 大于
            case "21":
                // If either side is a Date, the comparison goes through dateCompare; otherwise
                // both sides are read as BigDecimal.
                if (checkValue instanceof Date || this.value instanceof Date) {
                    return this.dateMoreThan(checkValue, this.value);
                } else {
                    return numberMoreThan(checkValue, this.value);
                }
            // 大于等于
            case "65":
                if (checkValue instanceof Date || this.value instanceof Date) {
                    return this.dateMoreEquals(checkValue, this.value);
                } else {
                    return numberMoreEquals(checkValue, this.value);
                }
            // 小于
            case "36":
                if (checkValue instanceof Date || this.value instanceof Date) {
                    return this.dateLessThan(checkValue, this.value);
                } else {
                    return numberLessThan(checkValue, this.value);
                }
            // 小于等于
            case "19":
                if (checkValue instanceof Date || this.value instanceof Date) {
                    return this.dateLessEquals(checkValue, this.value);
                } else {
                    return numberLessEquals(checkValue, this.value);
                }
            // 今天
            case "13":
                // Bounds are inclusive of both the start of the day and its last millisecond,
                // measured from the calendar's instant in the user's time zone.
                return this.timeCompare(checkValue, false, this.getCurrentUserDateTime().withTimeAtStartOfDay(), this.getCurrentUserDateTime().millisOfDay().withMaximumValue());
            // 本周
            case "10":
                // Joda's ISO week runs Monday to Sunday, so this spans Monday 00:00 to the last
                // millisecond of Sunday in the current week.
                return this.timeCompare(checkValue, false, this.getCurrentUserDateTime().dayOfWeek().withMinimumValue().withTimeAtStartOfDay(), this.getCurrentUserDateTime().dayOfWeek().withMaximumValue().millisOfDay().withMaximumValue());
            // 本月
            case "63":
                return this.timeCompare(checkValue, false, this.getCurrentUserDateTime().dayOfMonth().withMinimumValue().withTimeAtStartOfDay(), this.getCurrentUserDateTime().dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            // 上月
            case "92":
                // Both bounds come from the date shifted one month back, covering the whole
                // previous calendar month.
                return this.timeCompare(checkValue, false, this.getCurrentUserDateTime().minusMonths(1).dayOfMonth().withMinimumValue().withTimeAtStartOfDay(), this.getCurrentUserDateTime().minusMonths(1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue());
            // 近一个月
            case "51":
                // A rolling window from the same day-of-month and time one month earlier up to the
                // calendar's instant, not whole calendar months.
                return this.timeCompare(checkValue, false, this.getCurrentUserDateTime().minusMonths(1), this.getCurrentUserDateTime());
            // 近三个月
            case "24":
                return this.timeCompare(checkValue, false, this.getCurrentUserDateTime().minusMonths(3), this.getCurrentUserDateTime());
            // 介于两个时间之间
            case "1":
                // Needs a list of at least two entries, start then end, each a Date or a parseable
                // date text; later entries are ignored and a shorter list never matches.
                if (this.value instanceof List && ((List<?>)this.value).size() > 1) {
                    return this.timeCompare(checkValue, false, this.getDateTime(((List<?>)this.value).get(0), false), this.getDateTime(((List<?>)this.value).get(1), false));
                }
                return false;
        }
        // Codes not listed above end here as an equality test.
        return isEquals(checkValue, this.value);
    }

    /**
     * The text checks fail on a null cell, while checkNotContains passes it. The condition value
     * is turned into a string, so a null condition is searched for as "null".
     */
    private boolean checkContains(Object checkValue, Object compareValue) {
        return Objects.nonNull(checkValue) && String.valueOf(checkValue).contains(String.valueOf(compareValue));
    }

    private boolean checkNotContains(Object checkValue, Object compareValue) {
        return Objects.isNull(checkValue) || !String.valueOf(checkValue).contains(String.valueOf(compareValue));
    }

    private boolean checkStartWith(Object checkValue, Object compareValue) {
        return Objects.nonNull(checkValue) && String.valueOf(checkValue).startsWith(String.valueOf(compareValue));
    }

    private boolean checkEndWith(Object checkValue, Object compareValue) {
        return Objects.nonNull(checkValue) && String.valueOf(checkValue).endsWith(String.valueOf(compareValue));
    }

    /**
     * 按字段类型判断是否相等
     *
     * @param checkValue   检查值
     * @param compareValue 对应值
     * @return boolean
     */
    private boolean isEquals(Object checkValue, Object compareValue) {
        // Dates match only when both resolve to the same millisecond; a condition text that cannot
        // be parsed makes them unequal.
        if (checkValue instanceof Date) {
            // 待处理字段是 日期时间
            DateTime dateTime = this.getDateTime(compareValue, false);
            if (dateTime == null) {
                return false;
            }
            return String.valueOf(((Date)checkValue).getTime()).equals(String.valueOf(dateTime.getMillis()));
        } else if (DataTypeEnum.BIGDECIMAL.getDataTypeKey().equals(this.msgDataHeadFieldBo.getDataType())) {
            BigDecimal checkNum = this.parseBigDecimal(checkValue);
            BigDecimal compareNum = this.parseBigDecimal(compareValue);
            if (checkNum == null && compareNum == null) {
                return true;
            }
            if (checkNum != null && compareNum != null) {
                int scale = checkNum.scale();
                try {
                    compareNum = compareNum.setScale(scale, RoundingMode.UNNECESSARY);
                } catch (ArithmeticException e) {
                    // 比较值的小数位多于检查值，不可能相等
                    return false;
                }
                return checkNum.equals(compareNum);
            }
            return false;
        } else {
            // Other types compare string forms, so null on both sides matches as "null", and a
            // checkbox cell true matches the converted condition true.
            return String.valueOf(checkValue).equals(String.valueOf(compareValue));
        }
    }

    private boolean notEquals(Object checkValue, Object compareValue) {
        return !this.isEquals(checkValue, compareValue);
    }

    private boolean numberLessEquals(Object checkValue, Object compareValue) {
        // Each wrapper passes the compareTo results it accepts; -1 and 0 together mean less than
        // or equal.
        return this.numberCompare(checkValue, String.valueOf(compareValue), Arrays.asList(-1, 0));
    }

    private boolean dateLessEquals(Object checkValue, Object compareValue) {
        return this.dateCompare(checkValue, compareValue, Arrays.asList(-1, 0));
    }

    private boolean numberLessThan(Object checkValue, Object compareValue) {
        return this.numberCompare(checkValue, String.valueOf(compareValue), Collections.singletonList(-1));
    }

    private boolean dateLessThan(Object checkValue, Object compareValue) {
        return this.dateCompare(checkValue, compareValue, Collections.singletonList(-1));
    }

    private boolean numberMoreEquals(Object checkValue, Object compareValue) {
        return this.numberCompare(checkValue, String.valueOf(compareValue), Arrays.asList(1, 0));
    }

    private boolean dateMoreEquals(Object checkValue, Object compareValue) {
        return this.dateCompare(checkValue, compareValue, Arrays.asList(1, 0));
    }

    private boolean numberMoreThan(Object checkValue, Object compareValue) {
        return this.numberCompare(checkValue, String.valueOf(compareValue), Collections.singletonList(1));
    }

    private boolean dateMoreThan(Object checkValue, Object compareValue) {
        return this.dateCompare(checkValue, compareValue, Collections.singletonList(1));
    }

    /**
     * Null on either side never matches, so notInCheck is true for a null cell. A non-collection
     * value is split on commas without trimming: "a,b" matches "a" and "b", but "a, b" yields "
     * b".
     */
    private boolean inCheck(Object checkValue, Object compareValue) {
        if (Objects.isNull(checkValue) || Objects.isNull(compareValue)) {
            return false;
        }
        Set<String> valueSet;
        if (compareValue instanceof Collection) {
            valueSet = ((Collection<?>)compareValue).stream().map(String::valueOf).collect(Collectors.toSet());
        } else {
            valueSet = new HashSet<>(Arrays.asList(String.valueOf(compareValue).split(",")));
        }
        return valueSet.contains(String.valueOf(checkValue));
    }

    private boolean notInCheck(Object checkValue, Object compareValue) {
        return !this.inCheck(checkValue, compareValue);
    }

    /**
     * BigDecimal.compareTo ignores scale, so a cell of 2.0 against "2" gives 0. A cell that is
     * empty or not numeric fails the test.
     */
    private boolean numberCompare(Object condition, String value, List<Integer> resultList) {
        BigDecimal conditionValue = this.parseBigDecimal(condition);
        if (Objects.isNull(conditionValue)) {
            return false;
        }
        BigDecimal compareValue = this.parseBigDecimal(value);
        int result = conditionValue.compareTo(compareValue);
        return resultList.contains(result);
    }

    /**
     * The compare value is a Date or a text that must parse. If it cannot be parsed, compareTo
     * receives null.
     */
    private boolean dateCompare(Object condition, Object value, List<Integer> resultList) {
        DateTime conditionTime = this.getDateTime(condition, false);
        DateTime compareValue = this.getDateTime(value, false);
        if (conditionTime == null) {
            return false;
        }
        int result = conditionTime.compareTo(compareValue);
        return resultList.contains(result);
    }

    /**
     * Widening each bound by one millisecond and using strict before/after lets a time equal to
     * startTime or endTime pass.
     */
    private boolean timeCompare(Object condition, boolean needChangeTimeZone, DateTime startTime, DateTime endTime) {
        DateTime time = this.getDateTime(condition, needChangeTimeZone);
        if (time == null) {
            return false;
        }
        return startTime.minusMillis(1).isBefore(time) && endTime.plusMillis(1).isAfter(time);
    }

    /**
     * Null, empty or non-numeric input yields null instead of an exception; a BigDecimal is
     * returned as is.
     */
    private BigDecimal parseBigDecimal(Object value) {
        try {
            if (Objects.isNull(value) || HRStringUtils.isEmpty(String.valueOf(value))) {
                return null;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal)value;
            } else {
                return new BigDecimal(String.valueOf(value));
            }
        } catch (NumberFormatException nf) {
            return null;
        }
    }

    /**
     * Strings parse in the user zone when needChangeTimeZone is set, otherwise in the system zone.
     * A Date keeps its instant. Any other type, or text that fails to parse, yields null.
     */
    private DateTime getDateTime(Object value, boolean needChangeTimeZone) {

        DateTime time;
        if (value instanceof String) {
            try {
                if (needChangeTimeZone) {
                    time = new DateTime(HRDateTimeUtils.parseDate(String.valueOf(value), this.userTimeZone));
                } else {
                    time = new DateTime(HRDateTimeUtils.parseDate(String.valueOf(value), this.sysTimeZone));
                }
            } catch (ParseException e) {
                return null;
            }
        } else if (value instanceof Date) {
            time = new DateTime(value);
        } else {
            return null;
        }
        return time;
    }

    /**
     * Built in the user zone so that start-of-day and month-boundary arithmetic follows the user's
     * calendar.
     */
    private DateTime getCurrentUserDateTime() {
        return new DateTime(this.calendar.getTimeInMillis(), DateTimeZone.forTimeZone(this.userTimeZone));
    }
}
