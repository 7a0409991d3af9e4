/*
 * Stores four warning messages with their row data once, then opens the message form by its PC id
 * and its mobile id and checks what the plugins sent to the view, read back through
 * FormHost.lastAction by action name and control key. The PC tests cover the header texts, the
 * entry type built from the stored column head, and the grid's ten-row pages with their filter,
 * sort and page requests. The mobile tests cover how the body splits into a shown part and a
 * folded part, and the table's columns and formatted cells. Every open goes through noError, and
 * all tests share the records and day1 that storeMessages sets up first.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.msgpersist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hrcs.formplugin.web.earlywarn.msgpersist.control.MsgShowEntryGrid;

/** The persisted warning message on PC (paged grid) and on mobile (foldable body, table), on messages stored here. */
class MsgPersistJobsTest {

	/**
	 * Column head shared by messages 7001 and 7002: nine columns in the same order as the nine
	 * values of each stored row. Only the date and time columns carry a display mask. The last
	 * column is written out in full because it also carries an entity number and a field path,
	 * which col cannot produce.
	 */
	private static final String HEAD = "[" + col("p.name", "姓名", "string", "text", null)
			+ "," + col("p.age", "年龄", "integer", "integer", null) + "," + col("p.no", "工号", "long", "integer", null)
			+ "," + col("p.pay", "薪资", "bigdecimal", "decimal", null) + "," + col("p.renew", "续签", "boolean", "checkbox", null)
			+ "," + col("p.end", "到期日", "datetime", "date", "yyyy-MM-dd")
			+ "," + col("p.at", "通知时间", "datetime", "datetime", "yyyy-MM-dd HH:mm")
			+ "," + col("p.clock", "打卡", "integer", "time", "HH:mm")
			+ ",{\"fieldAliasWithDot\":\"p.enable\",\"fieldName\":\"状态\",\"dataType\":\"string\",\"controlType\":\"combo\","
			+ "\"entityNumber\":\"hrcs_warnobjtpl\",\"fieldPath\":\"enable\"}]";

	/**
	 * Epoch millis of 2026-01-01 at local midnight, set in storeMessages. Row i stores p.end as
	 * day1 plus i-1 days, and the typed and formatted date assertions compare against it.
	 */
	private static long day1;

	/**
	 * Builds one head entry as JSON text. A null mask leaves dateShowFormatMask out entirely,
	 * which message 7005 relies on to reach the default formats.
	 */
	private static String col(String alias, String name, String dataType, String controlType, String mask) {
		return "{\"fieldAliasWithDot\":\"" + alias + "\",\"fieldName\":\"" + name + "\",\"dataType\":\"" + dataType
				+ "\",\"controlType\":\"" + controlType + "\"" + (mask == null ? "" : ",\"dateShowFormatMask\":\"" + mask + "\"") + "}";
	}

	/** Message 7001 with 12 rows (员工1..12, age 20+i, boolean "1" on odd rows), 7002 without rows, 7003/7004 bodies. */
	@BeforeAll
	static void storeMessages() throws Exception {
		// Both dates are parsed in the JVM's default zone, and the mobile table formats them back
		// in that zone, so the expected texts hold in any zone.
		day1 = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-01").getTime();
		long at = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-02 08:30").getTime();
		List<String> rows = new ArrayList<>();
		// Worked row i=3: 员工3, age 23, no 103, pay 1003.50, renew "1", end day1+2 days
		// (2026-01-03), clock 10800 seconds, status 禁用.
		for (int i = 1; i <= 12; i++) {
			rows.add("{\"msgpersist\":7001,\"rowdata\":{\"columnData\":[\"员工" + i + "\",\"" + (20 + i) + "\",\"" + (100 + i)
					+ "\",\"" + (1000 + i) + ".50\",\"" + i % 2 + "\",\"" + (day1 + (i - 1) * 86400000L) + "\",\"" + at
					+ "\",\"" + i * 3600 + "\",\"" + (i % 2 == 0 ? "可用" : "禁用") + "\"]}}");
		}
		// 7003 and 7004 have no head and no rows and serve only the mobile body tests. The rows
		// point to 7001 through their msgpersist value.
		FormHost.putRecords("{\"hrcs_warnmsgpersist\":["
				+ "{\"id\":7001,\"msgtitle\":\"合同到期\",\"msgmain\":\"短正文\",\"msgend\":\"人力资源部\",\"datahead\":" + HEAD + "},"
				+ "{\"id\":7002,\"msgtitle\":\"无数据\",\"msgmain\":\"\",\"msgend\":\"\",\"datahead\":" + HEAD + "},"
				+ "{\"id\":7003,\"msgtitle\":\"长正文\",\"msgmain\":\"一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十尾部\"},"
				+ "{\"id\":7004,\"msgtitle\":\"换行\",\"msgmain\":\"第一段\\n第二段\"}],"
				+ "\"hrcs_warnmsgrowdata\":[" + String.join(",", rows) + "]}");
	}

	/** Runs the step and fails when a plugin logged an error (the plugins catch and only log). */
	private static <T> T noError(Supplier<T> step) {
		// The real stderr is kept so that it can be restored even when the step throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush is on so that every logged line is in the buffer before it is checked.
		System.setErr(new PrintStream(log, true));
		try {
			return step.get();
		} finally {
			// stderr is restored before the assertion, so a failure report reaches the real
			// stream.
			System.setErr(err);
			assertFalse(log.toString().contains("ERROR"), log.toString());
		}
	}

	/**
	 * One filter condition as the grid receives it: single-element field and compare lists plus
	 * any number of values. The tests send the same field and compare with no values after a
	 * filtered request, before moving on to the next case.
	 */
	private static Map<String, List<Object>> cond(String field, String compare, Object... values) {
		Map<String, List<Object>> map = new HashMap<>();
		map.put("FieldName", Arrays.asList(field));
		map.put("Compare", Arrays.asList(compare));
		map.put("Value", Arrays.asList(values));
		return map;
	}

	/**
	 * Joins the p.name values of the returned page and appends the total, for example "员工2,员工3 of
	 * 2".
	 */
	private static String names(Map<String, Object> page) {
		return Arrays.stream((Object[]) page.get("rows")).map(r -> ((DynamicObject) r).getString("p.name"))
				.collect(Collectors.joining(",")) + " of " + page.get("rowcount");
	}

	@Test
	void pcOpenShowsTextsAndTheFirstPageOfTypedRows() {
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist", 7001L));
		assertEquals("预警消息", view.getFormShowParameter().getCaption());
		assertEquals("合同到期", FormHost.lastAction(view, "setText:msgtitlelabel"));
		assertEquals("短正文", FormHost.lastAction(view, "setText:msgmainlabel"));
		assertEquals("人力资源部", FormHost.lastAction(view, "setText:msgendlabel"));
		// The entry gets the nine head aliases in head order plus a trailing seq property.
		assertEquals(Arrays.asList("p.name", "p.age", "p.no", "p.pay", "p.renew", "p.end", "p.at", "p.clock", "p.enable", "seq"),
				view.getModel().getDataEntityType().getEntryItemType("showentity").getProperties().stream()
						.map(p -> p.getName()).collect(Collectors.toList()));
		// showentity exists only on this view's entity type. The cached metadata of the form stays
		// unchanged.
		assertNull(EntityMetadataCache.getDataEntityType("hrcs_warnmsgpersist").getProperty("showentity"));
		Map<?, ?> flex = (Map<?, ?>) ((List<?>) FormHost.lastAction(view, "loadCustomControlMetas")).get(0);
		assertEquals("showentityflex", flex.get("id"));
		// Ten grid columns, one for each entry property including seq.
		assertEquals(10, ((List<?>) ((Map<?, ?>) ((List<?>) flex.get("items")).get(0)).get("items")).size());
		MsgShowEntryGrid grid = view.getControl("showentity");
		// With ten rows per page, the 12 rows give ten rows on page one and two on page two.
		assertEquals(10, grid.getPageRow());
		Map<?, ?> page = (Map<?, ?>) FormHost.lastAction(view, "entryData:showentity");
		assertEquals(12, page.get("rowcount"));
		Object[] rows = (Object[]) page.get("rows");
		assertEquals(10, rows.length);
		DynamicObject first = (DynamicObject) rows[0];
		// Stored texts come back typed: "1" becomes true, the pay keeps its scale as 1001.50, the
		// long column gives 101L, and the time column stays as the integer 3600 seconds.
		assertEquals(Arrays.asList("员工1", 21, 101L, new BigDecimal("1001.50"), true, new Date(day1), 3600, "禁用", 1),
				Arrays.asList(first.get("p.name"), first.get("p.age"), first.get("p.no"), first.get("p.pay"),
						first.get("p.renew"), first.get("p.end"), first.get("p.clock"), first.get("p.enable"), first.get("seq")));
		// The message opens read-only, and closing it returns true without a confirm dialog.
		assertEquals("VIEW", String.valueOf(view.getFormShowParameter().getStatus()));
		assertTrue(FormHost.close(view));
		assertNull(FormHost.lastAction(view, "showConfirm"));
	}

	@Test
	void pcMessageWithoutRowsHidesTheGrid() {
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist", 7002L));
		// 7002 has a head but no rows, so the grid is hidden.
		assertEquals(Arrays.asList("showentity"), FormHost.lastAction(view, "setVisible:false"));
	}

	@Test
	void pcGridFiltersResetsSortsAndPages() {
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist", 7001L));
		// Matching 员工1 under code 59 keeps 员工1 and also 员工10 to 员工12, four rows in all.
		assertEquals("员工1,员工10,员工11,员工12 of 4", names(FormHost.gridRequest(view, "showentity",
				g -> g.getGridDataByFilter(Arrays.asList(cond("p.name", "59", "员工1"))))));
		// Ages run from 21 to 32, so comparing against 31 with code 65 leaves rows 11 and 12.
		assertEquals("员工11,员工12 of 2", names(FormHost.gridRequest(view, "showentity",
				g -> g.getGridDataByFilter(Arrays.asList(cond("p.age", "65", "31"))))));
		String all = "员工1,员工2,员工3,员工4,员工5,员工6,员工7,员工8,员工9,员工10 of 12";
		// Conditions without values filter nothing, so all 12 rows come back and the first page
		// shows ten of them.
		assertEquals(all, names(FormHost.gridRequest(view, "showentity",
				g -> g.getGridDataByFilter(Arrays.asList(cond("p.name", "59"), cond("p.age", "65"))))));
		assertEquals("员工2,员工3 of 2", names(FormHost.gridRequest(view, "showentity",
				g -> g.getGridDataByFilter(Arrays.asList(cond("p.name", "17", "员工2", "员工3"))))));
		// Clears the name condition so that it does not narrow the next request.
		FormHost.gridRequest(view, "showentity", g -> g.getGridDataByFilter(Arrays.asList(cond("p.name", "17"))));
		// The range 2026-01-03 to 2026-01-05 covers day1+2 to day1+4, which are rows 3, 4 and 5.
		assertEquals("员工3,员工4,员工5 of 3", names(FormHost.gridRequest(view, "showentity",
				g -> g.getGridDataByFilter(Arrays.asList(cond("p.end", "1", "2026-01-03", "2026-01-05"))))));
		FormHost.gridRequest(view, "showentity", g -> g.getGridDataByFilter(Arrays.asList(cond("p.end", "1"))));
		// a boolean stored as "1" passes a ticked filter (the text prefilter looked for "true" only)
		assertEquals("员工1,员工3,员工5,员工7,员工9,员工11 of 6", names(FormHost.gridRequest(view, "showentity",
				g -> g.getGridDataByFilter(Arrays.asList(cond("p.renew", "67", "1"))))));
		FormHost.gridRequest(view, "showentity", g -> g.getGridDataByFilter(Arrays.asList(cond("p.renew", "67"))));
		// Sort code 0 on age orders the ages from high to low, and the page shows the first ten of
		// that order.
		assertEquals("员工12,员工11,员工10,员工9,员工8,员工7,员工6,员工5,员工4,员工3 of 12",
				names(FormHost.gridRequest(view, "showentity", g -> g.sortColumn("p.age", 0))));
		// Page 2 holds the last two rows of the sorted order.
		Map<String, Object> page2 = FormHost.gridRequest(view, "showentity", g -> g.setPageIndex(2));
		assertEquals("员工2,员工1 of 12", names(page2));
		// seq counts the rows within the page, so the first row of page 2 has seq 1 rather than
		// 11.
		assertEquals(1, ((DynamicObject) ((Object[]) page2.get("rows"))[0]).get("seq"));
	}

	/** Each compare code alone (then reset): the text prefilter keeps every row the exact filter keeps. */
	@Test
	void pcGridCompareCodesCountTheRightRows() {
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist", 7001L));
		String[][] cases = {{"p.name", "83", "员工1"}, {"p.name", "60", "员工1"}, {"p.name", "211", "1"}, {"p.name", "58", "员工1"},
			{"p.name", "9", "x"}, {"p.name", "37", "x"}, {"p.pay", "67", "1001.5"}, {"p.pay", "67", "1001.505"},
			{"p.pay", "19", "1003.5"}, {"p.no", "34", "101,102"}, {"p.end", "67", "2026-01-03"}, {"p.end", "21", "2026-01-10"}};
		List<Object> counts = new ArrayList<>();
		for (String[] c : cases) {
			counts.add(FormHost.gridRequest(view, "showentity", g -> g.getGridDataByFilter(Arrays.asList(cond(c[0], c[1], c[2]))))
					.get("rowcount"));
			// Sends the same condition without a value before the next case, so the cases never
			// combine.
			FormHost.gridRequest(view, "showentity", g -> g.getGridDataByFilter(Arrays.asList(cond(c[0], c[1]))));
		}
		// The pay cases show that 1001.5 finds the row stored as 1001.50, so the value is compared
		// as a number and not as text, while 1001.505 finds none.
		assertEquals(Arrays.asList(11, 4, 2, 8, 12, 0, 1, 0, 3, 10, 1, 2), counts);
	}

	@Test
	void mobileFoldsALongBodyAndTheOperationsToggleIt() {
		// 7003's body is 32 characters long. The first 30 go to msgmainlabel, the rest go to the
		// folded extension label, and only the open link is shown.
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist_mob", 7003L));
		assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", FormHost.lastAction(view, "setText:msgmainlabel"));
		assertEquals("尾部", FormHost.lastAction(view, "setText:msgmainextlabel"));
		assertEquals(Arrays.asList("openlabel"), FormHost.lastAction(view, "setVisible:true"));
		// openmain shows the extension and the close link and hides the open link. closemain shows
		// the open link again.
		view.invokeOperation("openmain");
		assertEquals(Arrays.asList("msgmainextlabel", "closelabel"), FormHost.lastAction(view, "setVisible:true"));
		assertEquals(Arrays.asList("openlabel"), FormHost.lastAction(view, "setVisible:false"));
		view.invokeOperation("closemain");
		assertEquals(Arrays.asList("openlabel"), FormHost.lastAction(view, "setVisible:true"));
		// A line break in the body splits it instead: the text before the break is shown, and the
		// text after it goes to the folded label.
		BaseView lineBreak = noError(() -> FormHost.open("hrcs_warnmsgpersist_mob", 7004L));
		assertEquals("第一段", FormHost.lastAction(lineBreak, "setText:msgmainlabel"));
		assertEquals("第二段", FormHost.lastAction(lineBreak, "setText:msgmainextlabel"));
		// Empty body and end texts are set as empty strings.
		BaseView empty = noError(() -> FormHost.open("hrcs_warnmsgpersist_mob", 7002L));
		assertEquals("", FormHost.lastAction(empty, "setText:msgmainlabel"));
		assertEquals("", FormHost.lastAction(empty, "setText:msgendlabel"));
	}

	@Test
	void mobileTableHasAColumnPerHeadFieldAndFormattedRows() {
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist_mob", 7001L));
		List<?> columns = (List<?>) FormHost.lastAction(view, "tableColumns:showentitymobiletable");
		// Nine columns, one for each head field, with no seq column in the mobile table.
		assertEquals(9, columns.size());
		MobTableColumn end = (MobTableColumn) columns.get(5);
		assertEquals("到期日", end.getCaption().getLocaleValue());
		// Each column carries its control type, its data type and its mask as dateFormat. The
		// TreeMap gives a fixed key order for the comparison.
		assertEquals("{controlType=date, dataType=datetime, dateFormat=yyyy-MM-dd}", new java.util.TreeMap<>(end.getCustomProperties()).toString());
		List<?> rows = (List<?>) FormHost.lastAction(view, "tableData:showentitymobiletable");
		assertEquals(12, rows.size());
		// Cells are formatted text: the boolean "1" becomes 是, dates follow their masks, and the
		// clock's 3600 seconds becomes 01:00 under HH:mm.
		assertEquals("{p.name=员工1, p.age=21, p.no=101, p.pay=1001.50, p.renew=是, p.end=2026-01-01, p.at=2026-01-02 08:30, "
				+ "p.clock=01:00, p.enable=禁用}", ((MobTableRowData) rows.get(0)).getValues().toString());
		// Row 2 stores "0", which shows as 否.
		assertEquals("否", ((MobTableRowData) rows.get(1)).getValues().get("p.renew"));
	}

	@Test
	void mobileTableColumnsWithoutAFormatShowTheDefaultFormatAndTheStoredTime() {
		// Message 7005 has a datetime column and a time column, both without a mask.
		FormHost.putRecords("{\"hrcs_warnmsgpersist\":[{\"id\":7005,\"msgtitle\":\"无格式\",\"datahead\":["
				+ col("p.at", "通知时间", "datetime", "datetime", null) + "," + col("p.clock", "打卡", "integer", "time", null) + "]}],"
				+ "\"hrcs_warnmsgrowdata\":[{\"msgpersist\":7005,\"rowdata\":{\"columnData\":[\"" + day1 + "\",\"3600\"]}}]}");
		BaseView view = noError(() -> FormHost.open("hrcs_warnmsgpersist_mob", 7005L));
		List<?> rows = (List<?>) FormHost.lastAction(view, "tableData:showentitymobiletable");
		// Without a mask the datetime column uses yyyy-MM-dd HH:mm:ss, and the time column shows
		// the stored seconds unchanged.
		assertEquals("{p.at=2026-01-01 00:00:00, p.clock=3600}", ((MobTableRowData) rows.get(0)).getValues().toString());
	}
}
