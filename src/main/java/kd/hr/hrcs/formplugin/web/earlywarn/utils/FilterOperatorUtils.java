/*
 * Builds the filter operators offered for text, base data, enum, date, boolean and number fields.
 * Each entry pairs an operator's value with its display name from FilterOperatorEnum. Every getter
 * creates a new mutable list on each call, so callers may change the result without affecting
 * later calls. getAllOperatorMap gathers the six lists under fixed string keys. Each method
 * catches any exception, logs it and returns what was added before the failure. A result can
 * therefore be partial or empty but is never null.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.enums.FilterOperatorEnum;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnFilterOperatorVo;

public class FilterOperatorUtils {

    private static final Log LOG = LogFactory.getLog(FilterOperatorUtils.class);

    // 文本类型操作符集合
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnFilterOperatorVo> getTextOperatorList(){
        // Text is the only type here offered starts-with and ends-with, giving eight entries. The
        // expected size of 10 only pre-sizes the backing array; it neither caps nor pads the list.
        List<WarnFilterOperatorVo> operatorVos = Lists.newArrayListWithExpectedSize(10);
        try {
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.EQUAL.getValue(), FilterOperatorEnum.EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_EQUAL.getValue(), FilterOperatorEnum.NOT_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.IN.getValue(), FilterOperatorEnum.IN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_IN.getValue(), FilterOperatorEnum.NOT_IN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.CONTAINS.getValue(), FilterOperatorEnum.CONTAINS.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_CONTAINS.getValue(), FilterOperatorEnum.NOT_CONTAINS.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.STARTS_WITH.getValue(), FilterOperatorEnum.STARTS_WITH.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.ENDS_WITH.getValue(), FilterOperatorEnum.ENDS_WITH.getName()));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorVos;
    }

    // 基础资料类型操作符集合
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnFilterOperatorVo> getBaseDataOperatorList(){
        // Base data gets the same six equality, membership and containment operators as enums, but
        // with in and not in listed first. No ordering comparisons are offered, since the values
        // are references rather than magnitudes.
        List<WarnFilterOperatorVo> operatorVos = Lists.newArrayListWithExpectedSize(8);
        try {
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.IN.getValue(), FilterOperatorEnum.IN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_IN.getValue(), FilterOperatorEnum.NOT_IN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.EQUAL.getValue(), FilterOperatorEnum.EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_EQUAL.getValue(), FilterOperatorEnum.NOT_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.CONTAINS.getValue(), FilterOperatorEnum.CONTAINS.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_CONTAINS.getValue(), FilterOperatorEnum.NOT_CONTAINS.getName()));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorVos;
    }

    // 枚举类型操作符集合
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnFilterOperatorVo> getEnumOperatorList(){
        // Enum fields get the text list minus its prefix and suffix operators, in the same order:
        // equal, not equal, in, not in, contains, not contains.
        List<WarnFilterOperatorVo> operatorVos = Lists.newArrayListWithExpectedSize(8);
        try {
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.EQUAL.getValue(), FilterOperatorEnum.EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_EQUAL.getValue(), FilterOperatorEnum.NOT_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.IN.getValue(), FilterOperatorEnum.IN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_IN.getValue(), FilterOperatorEnum.NOT_IN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.CONTAINS.getValue(), FilterOperatorEnum.CONTAINS.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_CONTAINS.getValue(), FilterOperatorEnum.NOT_CONTAINS.getName()));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorVos;
    }

    // 日期类型操作符集合
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnFilterOperatorVo> getDateOperatorList(){
        // Date fields get only equality and ordering comparisons, six entries in all. The expected
        // size of 37 just reserves extra capacity and does not change the contents.
        List<WarnFilterOperatorVo> operatorVos = Lists.newArrayListWithExpectedSize(37);
        try {
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.EQUAL.getValue(), FilterOperatorEnum.EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_EQUAL.getValue(), FilterOperatorEnum.NOT_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.GREATER_THAN.getValue(), FilterOperatorEnum.GREATER_THAN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.GREATER_OR_EQUAL.getValue(), FilterOperatorEnum.GREATER_OR_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.LESS_THAN.getValue(), FilterOperatorEnum.LESS_THAN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.LESS_OR_EQUAL.getValue(), FilterOperatorEnum.LESS_OR_EQUAL.getName()));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorVos;
    }

    // 布尔类型操作符集合
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnFilterOperatorVo> getBooleanOperatorList(){
        // Boolean fields allow only equal and not equal, so the list has exactly two entries
        // unless an exception cuts it short.
        List<WarnFilterOperatorVo> operatorVos = Lists.newArrayListWithExpectedSize(2);
        try {
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.EQUAL.getValue(), FilterOperatorEnum.EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_EQUAL.getValue(), FilterOperatorEnum.NOT_EQUAL.getName()));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorVos;
    }

    // 数字类型操作符集合
    @ExcludeFromJacocoGeneratedReport
    public static List<WarnFilterOperatorVo> getNumberOperatorList(){
        // Number fields offer the same six operators as dates in a different order: after the two
        // equality checks, less-than comes before greater-than, and strict comparisons come before
        // the inclusive ones.
        List<WarnFilterOperatorVo> operatorVos = Lists.newArrayListWithExpectedSize(6);
        try {
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.EQUAL.getValue(), FilterOperatorEnum.EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.NOT_EQUAL.getValue(), FilterOperatorEnum.NOT_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.LESS_THAN.getValue(), FilterOperatorEnum.LESS_THAN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.GREATER_THAN.getValue(), FilterOperatorEnum.GREATER_THAN.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.LESS_OR_EQUAL.getValue(), FilterOperatorEnum.LESS_OR_EQUAL.getName()));
            operatorVos.add(new WarnFilterOperatorVo(FilterOperatorEnum.GREATER_OR_EQUAL.getValue(), FilterOperatorEnum.GREATER_OR_EQUAL.getName()));
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorVos;
    }

    @ExcludeFromJacocoGeneratedReport
    public static Map<String, List<WarnFilterOperatorVo>> getAllOperatorMap(){
        // The keys are fixed strings that readers must match exactly; for example, dateOperator
        // maps to the six-entry date list. Each getter already catches its own exceptions, so this
        // catch mainly guards the puts themselves. A failure midway leaves the keys put so far in
        // place and drops the rest.
        Map<String, List<WarnFilterOperatorVo>> operatorMap = Maps.newHashMapWithExpectedSize(6);
        try {
            operatorMap.put("textOperator", FilterOperatorUtils.getTextOperatorList());
            operatorMap.put("enumOperator", FilterOperatorUtils.getEnumOperatorList());
            operatorMap.put("baseDataOperator", FilterOperatorUtils.getBaseDataOperatorList());
            operatorMap.put("dateOperator", FilterOperatorUtils.getDateOperatorList());
            operatorMap.put("booleanOperator", FilterOperatorUtils.getBooleanOperatorList());
            operatorMap.put("numberOperator", FilterOperatorUtils.getNumberOperatorList());
        } catch (Exception exception) {
            LOG.error("error:", exception);
        }
        return operatorMap;
    }

}
