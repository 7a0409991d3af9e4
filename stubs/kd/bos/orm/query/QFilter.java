/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * A condition on a data entity: property (a dotted path through basedata and entries), compare
 * type (=, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null) and value, with
 * further filters joined by and/or, evaluated left to right.
 */
public class QFilter {

    private static final Pattern EXPRESSION = Pattern.compile(
            "(?i)^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not\\s+like|like|not\\s+in|in|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*$");

    private final String property;
    private final String cp;
    private final Object value;
    private Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    /** A filter from an expression such as "number = ?" or "1 = 1"; each "?" takes the next parameter. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported filter expression: " + expression);
        }
        String right = m.group(3);
        Object value = "?".equals(right) ? params[0] : right.replaceAll("^'(.*)'$", "$1");
        QFilter filter = new QFilter(m.group(1), m.group(2), value);
        if (m.group(1).matches("-?\\d+(\\.\\d+)?")) {
            filter.constant = matches(m.group(1), filter.cp, value);
        }
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    /** Whether the data entity meets this filter and the ones joined to it. */
    public boolean test(DynamicObject obj) {
        boolean result = constant != null ? constant : testProperty(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testProperty(DynamicObject obj) {
        List<Object> values = obj.getValues().containsKey(property) ? Collections.singletonList(obj.get(property)) : obj.getAll(property);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        return values.stream().anyMatch(v -> matches(v, cp, value));
    }

    private static boolean matches(Object value, String cp, Object right) {
        Object left = plain(value);
        switch (cp) {
            case "=":
                return equal(left, right);
            case "!=":
            case "<>":
                return !equal(left, right);
            case "in":
                return toList(right).stream().anyMatch(r -> equal(plain(r), left));
            case "not in":
                return toList(right).stream().noneMatch(r -> equal(plain(r), left));
            case "like":
            case "not like":
                boolean like = left != null && Pattern.compile(likeRegex(String.valueOf(right)), Pattern.DOTALL).matcher(String.valueOf(left)).matches();
                return like == "like".equals(cp);
            case "is null":
                return left == null || "".equals(left);
            case "is not null":
                return left != null && !"".equals(left);
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = compare(left, plain(right));
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    private static boolean equal(Object left, Object right) {
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        return compare(left, right) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object left, Object right) {
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = number(left);
            BigDecimal r = number(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        if (left instanceof Comparable && left.getClass().isInstance(right)) {
            return ((Comparable) left).compareTo(right);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static BigDecimal number(Object value) {
        try {
            return value instanceof Boolean ? null : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        nests.forEach(nest -> text.append(' ').append(nest[0]).append(' ').append(nest[1]));
        return text.toString();
    }
}
