/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.formplugin.web.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

/**
 * Base of a page that edits a formula in the function editor sub-page. An expression refers to a
 * field as "$number$"; it may call the public methods of the function service class by name.
 * Evaluation is handed on to JEXL, with each reference bound to a variable.
 */
public class ReportFunctionSubPagePlugin extends HRDataBaseEdit {

    /** Characters that cut an expression into tokens; text is written in double quotes. */
    protected static final Set<Character> specialChar = "+-*/%()[],\" <>=!&|?:\t\r\n".chars()
            .mapToObj(c -> (char) c).collect(Collectors.toSet());

    /** A numeric literal. */
    protected static final Pattern numberPattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    private static final String FUNCTION_PAGE = "hbp_functionedit";
    private static final String EXPR_KEY = "displayfunctiontext";
    private static final String FUNCTION_VIEW_PAGE_ID = "functionViewPageId";
    private static final String FIELD_MAP_KEY = "fieldMapKey";
    private static final String SERVICE_CLASS_KEY = "functionServiceClass";

    /** Set once the page has returned its data, so closing it needs no confirm. */
    protected boolean closeConfirmStatus;

    /**
     * Shows the function editor with the fields it may refer to (it does not list those marked "hide")
     * and the starting expression, and keeps the fields (by number) and the function service for
     * parsing and trial runs.
     */
    public void initFuncPageView(String flexKey, List<Map<String, Object>> fields, String serviceClass, String expr) {
        Map<String, Map<String, Object>> fieldMap = new LinkedHashMap<>();
        for (Map<String, Object> field : fields) {
            fieldMap.put(String.valueOf(field.get("fieldNumber")), field);
        }
        getPageCache().put(FIELD_MAP_KEY, JSON.toJSONString(fieldMap));
        getPageCache().put(SERVICE_CLASS_KEY, serviceClass);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FUNCTION_PAGE);
        parameter.setPageId(getView().getPageId() + "_" + flexKey);
        parameter.setCustomParam("fields", JSON.toJSONString(fields));
        parameter.setCustomParam("expr", expr);
        getView().showForm(parameter);
        getPageCache().put(FUNCTION_VIEW_PAGE_ID, parameter.getPageId());
        updateFunctionViewForExpr(expr);
    }

    /** Puts the expression into the function editor. */
    public void updateFunctionViewForExpr(String expr) {
        getPageCache().put(EXPR_KEY, expr == null ? "" : expr);
        IFormView functionView = getFunctionView();
        if (functionView != null) {
            functionView.getModel().setValue(EXPR_KEY, expr == null ? "" : expr);
        }
    }

    /**
     * Checks the expression in the editor. Returns expr, runExpr and viewExpr (the text), isUseFunc
     * and refFieldNums (the referenced field numbers); or null with the reason in errorMsg.
     */
    public Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        String text = getExprText().trim();
        Map<String, Map<String, Object>> fieldMap = getFieldMap();
        Set<String> refFieldNums = new LinkedHashSet<>();
        boolean useFunc = false;
        int depth = 0;
        boolean quoted = false;
        StringBuilder token = new StringBuilder();
        for (char chr : (text + " ").toCharArray()) {
            if (!specialChar.contains(chr)) {
                token.append(chr);
                continue;
            }
            boolean inQuote = quoted;
            if (chr == '"') {
                quoted = !quoted;
            }
            String word = token.toString();
            token = new StringBuilder();
            if (inQuote) {
                continue;
            }
            if (word.length() > 1 && word.startsWith("$") && word.endsWith("$")) {
                String number = word.substring(1, word.length() - 1);
                if (!fieldMap.containsKey(number)) {
                    errorMsg.append(String.format("表达式引用的字段“%s”不存在。", number));
                    return null;
                }
                refFieldNums.add(number);
            } else if (chr == '(' && !word.isEmpty()) {
                if (!isFunction(word)) {
                    errorMsg.append(String.format("函数“%s”不存在。", word));
                    return null;
                }
                useFunc = true;
            }
            depth += chr == '(' ? 1 : chr == ')' ? -1 : 0;
            if (depth < 0) {
                break;
            }
        }
        if (depth != 0 || quoted) {
            errorMsg.append("表达式的括号或引号不匹配。");
            return null;
        }
        if (!text.isEmpty()) {
            try {
                newEngine().createExpression(toJexl(text, new HashMap<>(), null));
            } catch (RuntimeException e) {
                errorMsg.append("表达式语法错误：").append(e.getMessage());
                return null;
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("expr", text);
        result.put("runExpr", text);
        result.put("viewExpr", text);
        result.put("isUseFunc", useFunc);
        result.put("refFieldNums", refFieldNums);
        return result;
    }

    /** Runs the expression with the given values of its references; null with the reason in errorMsg on failure. */
    public Object preExecuteExpr(String runExpr, Map<String, Object> valueMap, StringBuilder errorMsg) {
        try {
            MapContext context = new MapContext();
            String jexl = toJexl(runExpr, valueMap, context);
            return newEngine().createExpression(jexl).evaluate(context);
        } catch (RuntimeException e) {
            errorMsg.append("表达式试算失败：").append(e.getMessage());
            return null;
        }
    }

    /** Replaces each "$number$" outside quotes by a variable, bound in context to its value. */
    private static String toJexl(String expr, Map<String, Object> valueMap, MapContext context) {
        StringBuilder out = new StringBuilder();
        Map<String, String> vars = new HashMap<>();
        boolean quoted = false;
        int i = 0;
        while (i < expr.length()) {
            char chr = expr.charAt(i);
            int end = chr == '$' && !quoted ? expr.indexOf('$', i + 1) : -1;
            if (end > 0) {
                String number = expr.substring(i + 1, end);
                String var = vars.computeIfAbsent(number, n -> "v" + vars.size());
                if (context != null) {
                    context.set(var, valueMap.get(number));
                }
                out.append(var);
                i = end + 1;
                continue;
            }
            if (chr == '"') {
                quoted = !quoted;
            }
            out.append(chr);
            i++;
        }
        return out.toString();
    }

    private JexlEngine newEngine() {
        Object service = newFunctionService();
        Map<String, Object> namespaces = new HashMap<>();
        namespaces.put(null, service);
        return new JexlBuilder().permissions(JexlPermissions.RESTRICTED.compose(service.getClass().getPackage().getName() + ".*"))
                .namespaces(namespaces).strict(true).silent(false).create();
    }

    private Object newFunctionService() {
        String className = getPageCache().get(SERVICE_CLASS_KEY);
        try {
            return Class.forName(className == null ? ReportFunctionExecuteService.class.getName() : className)
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("function service " + className, e);
        }
    }

    private boolean isFunction(String name) {
        for (java.lang.reflect.Method method : newFunctionService().getClass().getMethods()) {
            if (method.getName().equals(name) && method.getDeclaringClass() != Object.class) {
                return true;
            }
        }
        return false;
    }

    private String getExprText() {
        IFormView functionView = getFunctionView();
        Object text = functionView != null ? functionView.getModel().getValue(EXPR_KEY) : getPageCache().get(EXPR_KEY);
        return text == null ? "" : text.toString();
    }

    private IFormView getFunctionView() {
        String pageId = getPageCache().get(FUNCTION_VIEW_PAGE_ID);
        return pageId == null ? null : getView().getView(pageId);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getFieldMap() {
        String fieldMapStr = getPageCache().get(FIELD_MAP_KEY);
        Map<String, Map<String, Object>> fieldMap = new HashMap<>();
        if (fieldMapStr != null) {
            JSONObject.parseObject(fieldMapStr).forEach((key, value) -> fieldMap.put(key, (Map<String, Object>) value));
        }
        return fieldMap;
    }
}
