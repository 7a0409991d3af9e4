package kd.hr.hrcs.example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;

/**
 * Opens a form through the stand-in host and prints what its view shows.
 * Arguments: form id [data file of records to store first [id of the stored record to open]].
 */
public class OpenForm {

	/**
	 * The form id in args[0] is required. Records are stored before the form opens, so the view
	 * can already load the record being opened.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length > 1) {
			FormHost.putRecords(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		}
		// An all-digit id is passed as a Long so it matches a numeric key, for example "42"
		// becomes 42L. Any other text is passed as it is. Without a third argument the id is null.
		Object pkId = args.length > 2 ? (args[2].matches("\\d+") ? (Object) Long.valueOf(args[2]) : args[2]) : null;
		BaseView view = FormHost.open(args[0], pkId);
		for (Map.Entry<String, Object> action : view.getActions()) {
			System.out.println(action.getKey() + " " + text(action.getValue()));
		}
	}

	/**
	 * Arrays, maps and iterables are printed element by element, each element through this method.
	 * A null value prints as "null".
	 */
	private static String text(Object value) {
		if (value instanceof Object[]) {
			return Arrays.deepToString((Object[]) value);
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet().stream().map(e -> e.getKey() + "=" + text(e.getValue()))
					.collect(Collectors.joining(", ", "{", "}"));
		}
		if (value instanceof Iterable) {
			StringBuilder items = new StringBuilder();
			((Iterable<?>) value).forEach(item -> items.append(items.length() == 0 ? "" : ", ").append(text(item)));
			return "[" + items + "]";
		}
		try {
			// a bean that does not say what it holds is shown as JSON
			boolean plain = value != null && value.getClass().getMethod("toString").getDeclaringClass() == Object.class;
			return plain ? JSON.toJSONString(value) : String.valueOf(value);
		} catch (NoSuchMethodException e) {
			return String.valueOf(value);
		}
	}
}
