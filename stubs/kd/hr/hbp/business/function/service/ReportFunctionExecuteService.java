/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.function.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The functions a report formula may call. Each public method is one function, called by its name
 * in an expression; FUNCTIONS lists them for the function tree: group, name, call text, description.
 */
public class ReportFunctionExecuteService {

    public static final String[][] FUNCTIONS = {
        {"数学函数", "ROUND", "ROUND(,)", "ROUND(数值, 小数位数)：按小数位数四舍五入。"},
        {"数学函数", "ABS", "ABS()", "ABS(数值)：取绝对值。"},
        {"数学函数", "MAX", "MAX(,)", "MAX(数值1, 数值2)：取较大的值。"},
        {"数学函数", "MIN", "MIN(,)", "MIN(数值1, 数值2)：取较小的值。"},
        {"文本函数", "CONCAT", "CONCAT(,)", "CONCAT(文本1, 文本2)：连接两段文本。"},
        {"文本函数", "LEN", "LEN()", "LEN(文本)：文本的长度。"},
        {"日期函数", "TODAY", "TODAY()", "TODAY()：当前日期时间。"},
        {"日期函数", "DAYS", "DAYS(,)", "DAYS(开始日期, 结束日期)：两个日期相差的天数。"},
        {"逻辑函数", "IF", "IF(,,)", "IF(条件, 值1, 值2)：条件成立取值1，否则取值2。"},
    };

    public BigDecimal ROUND(Number value, Number scale) {
        return value == null ? null : new BigDecimal(value.toString()).setScale(scale.intValue(), RoundingMode.HALF_UP);
    }

    public BigDecimal ABS(Number value) {
        return value == null ? null : new BigDecimal(value.toString()).abs();
    }

    public BigDecimal MAX(Number first, Number second) {
        return new BigDecimal(first.toString()).max(new BigDecimal(second.toString()));
    }

    public BigDecimal MIN(Number first, Number second) {
        return new BigDecimal(first.toString()).min(new BigDecimal(second.toString()));
    }

    public String CONCAT(Object first, Object second) {
        return (first == null ? "" : first.toString()) + (second == null ? "" : second.toString());
    }

    public Integer LEN(Object text) {
        return text == null ? 0 : text.toString().length();
    }

    public Date TODAY() {
        return new Date();
    }

    public Long DAYS(Date from, Date to) {
        return TimeUnit.MILLISECONDS.toDays(to.getTime() - from.getTime());
    }

    public Object IF(Boolean condition, Object whenTrue, Object whenFalse) {
        return Boolean.TRUE.equals(condition) ? whenTrue : whenFalse;
    }
}
