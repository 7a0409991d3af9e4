/*
 * Tests the calculated-field dialog hrcs_warncalconfig, opened as a child of the template designer
 * through ExpressionFieldPageUtil. open builds a designer, adds a plugin whose closedCallBack
 * keeps the dialog's return data, and opens the dialog for add or edit. ok fills the dialog and
 * its function editor as a user would, invokes ok and gives back the tip shown. The tests then
 * read the shown forms, visibility actions, cached values and the returned JSON. Three entity
 * fields are offered: p.age and p.salary are selected, p.name is not.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.expfield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.formplugin.web.earlywarn.utils.ExpressionFieldPageUtil;

/** The calculated-field dialog, opened from the template designer through ExpressionFieldPageUtil. */
class WarnExpFieldPluginTest {

	/**
	 * fastjson parses this, as it accepts unquoted keys and single quotes. p.name is unselected,
	 * so an expression that uses it is refused.
	 */
	private static final String FIELDS = "[{fieldNumber: 'p.age', fieldName: {zh_CN: '年龄'}, valueType: 'integer', isSelected: true},"
			+ "{fieldNumber: 'p.salary', fieldName: {zh_CN: '工资'}, valueType: 'bigdecimal', isSelected: true},"
			+ "{fieldNumber: 'p.name', fieldName: {zh_CN: '姓名'}, valueType: 'string', isSelected: false}]";

	// C uses an entity field, A uses C, D uses A and C
	private final WarnCalFieldBo c = cal("C", "$p.age$ + 1", 0);
	/**
	 * Each order and index equals the field's position, so C, A, D is already a valid calculation
	 * order.
	 */
	private final WarnCalFieldBo a = cal("A", "$C$ * 2", 1, c);
	private final WarnCalFieldBo d = cal("D", "$A$ + $C$", 2, a, c);

	private BaseView designer;
	/**
	 * A sentinel other than null lets a test tell that the dialog returned nothing. JUnit makes a
	 * new instance per test, so each test starts with this value.
	 */
	private Object returned = "nothing";

	private static WarnCalFieldBo cal(String number, String expr, int order, WarnCalFieldBo... refs) {
		WarnCalFieldBo field = new WarnCalFieldBo(new LocaleString("名" + number), number);
		field.setExpr(expr);
		field.setValueType("integer");
		field.setConfWay("1");
		field.setOrder(order);
		field.setIndex(order);
		field.setRefCalculateFields(Arrays.asList(refs));
		// Only a field without calculated references gets an entity reference, p.age, matching C's
		// expression.
		field.setRefEntityFields(refs.length == 0 ? Collections.singletonList("p.age") : Collections.emptyList());
		return field;
	}

	/** The designer opens the dialog for add (current null) or edit, with p.salary hidden. */
	private BaseView open(Object designerPk, WarnCalFieldBo current, WarnCalFieldBo... calFields) {
		// A new designer is built on each call, but returned is not reset, so within one test it
		// holds the last return.
		designer = FormHost.open("hrcs_warnobjtpl", designerPk);
		AbstractFormPlugin callBack = new AbstractFormPlugin() {
			@Override
			public void closedCallBack(ClosedCallBackEvent e) {
				returned = e.getReturnData();
			}
		};
		designer.addPlugin(callBack);
		List<Map<String, Object>> fields = JSON.parseObject(FIELDS, List.class);
		// p.salary is passed as hidden, which the add test sees as a hide flag on that field.
		HashSet<String> hide = new HashSet<>(Collections.singleton("p.salary"));
		CloseCallBack closeCallBack = new CloseCallBack(callBack, "calfield");
		if (current == null) {
			ExpressionFieldPageUtil.showFormForAddNewForAnObj(designer, fields, Arrays.asList(calFields), hide, closeCallBack);
		} else {
			ExpressionFieldPageUtil.showFormForEditForAnObj(designer, current, fields, Arrays.asList(calFields), hide, closeCallBack);
		}
		return FormHost.child(designer, "hrcs_warncalconfig");
	}

	private static IDataModel editor(BaseView dialog) {
		// The function editor is its own view, whose page id the dialog keeps in its page cache.
		return dialog.getView(dialog.getPageCache().get("functionViewPageId")).getModel();
	}

	/** Fills the dialog as the user does, clicks ok and gives the tip shown (or null). */
	private static Object ok(BaseView dialog, String name, String number, String type, String expr) {
		dialog.getModel().setValue("name", name);
		dialog.getModel().setValue("number", number);
		dialog.getModel().setValue("type", type);
		editor(dialog).setValue("displayfunctiontext", expr);
		// Clearing the recorded actions first means the lookup below sees only this ok's tip; null
		// means no tip was shown.
		dialog.getActions().clear();
		dialog.invokeOperation("ok");
		return FormHost.lastAction(dialog, "showTipNotification");
	}

	private List<WarnCalFieldBo> returnedList() {
		// The return data is a map of JSON strings, with the whole list under
		// RETURN_LIST_EXP_FIELD_KEY.
		return JSON.parseArray(((Map<String, String>) returned).get(WarnExpFieldPlugin.RETURN_LIST_EXP_FIELD_KEY), WarnCalFieldBo.class);
	}

	private static List<String> numbers(List<WarnCalFieldBo> fields) {
		return fields.stream().map(WarnCalFieldBo::getFieldNumber).collect(Collectors.toList());
	}

	@Test
	void addOffersTheSelectedAndCalculatedFieldsToTheFunctionEditor() {
		BaseView dialog = open(null, null, c, a);
		FormShowParameter shown = (FormShowParameter) FormHost.lastAction(designer, "showForm");
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		assertEquals(OperationStatus.ADDNEW, shown.getStatus());
		FormShowParameter functionPage = (FormShowParameter) FormHost.lastAction(dialog, "showForm");
		List<JSONObject> offered = JSON.parseArray((String) functionPage.getCustomParam("fields"), JSONObject.class);
		// p.name is left out because it is unselected, and the calculated fields follow the entity
		// fields in the given order.
		assertEquals(Arrays.asList("p.age", "p.salary", "C", "A"), offered.stream().map(f -> f.getString("fieldNumber")).collect(Collectors.toList()));
		// Only p.salary carries hide, as the string "true"; the others have no hide key.
		assertEquals(Arrays.asList(null, "true", null, null), offered.stream().map(f -> f.get("hide")).collect(Collectors.toList()));
		// a new field opens in the expression way
		assertEquals("1", dialog.getModel().getValue("confway"));
		assertEquals(Collections.singletonList("functionflex"), FormHost.lastAction(dialog, "setVisible:true"));
		assertEquals(Collections.singletonList("serviceclass"), FormHost.lastAction(dialog, "setVisible:false"));
	}

	@Test
	void editFillsTheCurrentFieldAndAPresetDesignerOpensItInView() {
		BaseView dialog = open(null, a, c, a, d);
		IDataModel model = dialog.getModel();
		assertEquals(Arrays.asList("名A", "A", "integer", "1", "$C$ * 2", "$C$ * 2"), Arrays.asList(((ILocaleString) model.getValue("name")).getLocaleValue(),
				model.getValue("number"), model.getValue("type"), model.getValue("confway"), model.getValue("expr"), editor(dialog).getValue("displayfunctiontext")));
		// Editing locks the number, and no other control is disabled.
		assertEquals(Collections.singletonList("number"), FormHost.lastAction(dialog, "setEnable:false"));
		// The cached fields used for checks are the other calculated fields, without the one being
		// edited: C and D out of C, A, D.
		assertEquals(Arrays.asList("C", "D"), numbers(JSON.parseArray(dialog.getPageCache().get("calFields"), WarnCalFieldBo.class)));
		// a field of the service-class way opens in its own way, not the default
		WarnCalFieldBo service = cal("S", "", 3);
		// Uses confway "2", so the dialog shows serviceclass instead of the function editor.
		service.setConfWay("2");
		assertEquals(Collections.singletonList("serviceclass"), FormHost.lastAction(open(null, service, service), "setVisible:true"));

		// A system-preset template opens the dialog read-only: in VIEW status and with a status
		// param of VIEW.
		FormHost.putRecords("{hrcs_warnobjtpl: [{id: 6001, number: 'kdhr_tpl', name: '预置模板', issyspreset: true}]}");
		open(6001L, a, c, a);
		FormShowParameter shown = (FormShowParameter) FormHost.lastAction(designer, "showForm");
		assertEquals(OperationStatus.VIEW, shown.getStatus());
		assertEquals("VIEW", shown.getCustomParam("status"));
	}

	@Test
	void switchingTheConfigurationWayAsksOnlyWhenARuleIsEntered() {
		BaseView dialog = open(null, null, c);
		assertEquals(Collections.singletonList("functionflex"), FormHost.lastAction(dialog, "setVisible:true"));
		dialog.getModel().setValue("confway", "2");
		assertEquals(Collections.singletonList("serviceclass"), FormHost.lastAction(dialog, "setVisible:true"));
		// No rule has been entered yet, so switching asks nothing.
		assertNull(FormHost.lastAction(dialog, "showConfirm"));
		dialog.getModel().setValue("confway", "1");

		editor(dialog).setValue("displayfunctiontext", "$p.age$ + 1");
		dialog.getModel().setValue("confway", "2");
		assertEquals("修改配置方式，将清空规则配置，确定修改吗？", ((List<?>) FormHost.lastAction(dialog, "showConfirm")).get(0));
		// Cancel puts the way back to "1" and keeps the rule.
		FormHost.answerConfirm(dialog, MessageBoxResult.Cancel);
		assertEquals("1", dialog.getModel().getValue("confway"));
		assertEquals("$p.age$ + 1", editor(dialog).getValue("displayfunctiontext"));

		dialog.getModel().setValue("confway", "2");
		// Yes keeps way "2" and clears the rule text to an empty string.
		FormHost.answerConfirm(dialog, MessageBoxResult.Yes);
		assertEquals(Arrays.asList("2", ""), Arrays.asList(dialog.getModel().getValue("confway"), editor(dialog).getValue("displayfunctiontext")));
		assertEquals(Collections.singletonList("serviceclass"), FormHost.lastAction(dialog, "setVisible:true"));
	}

	@Test
	void okReturnsAllCalculatedFieldsOrderedByTheirReferences() {
		BaseView dialog = open(null, null);
		assertNull(ok(dialog, "总额", "total", "bigdecimal", "ROUND($p.age$ * $p.salary$, 2)"));
		WarnCalFieldBo total = JSON.parseObject(((Map<String, String>) returned).get(WarnExpFieldPlugin.RETURN_CURRENT_EXP_FIELD_KEY), WarnCalFieldBo.class);
		// For a bigdecimal result the test expects type complex and control type decimal, with
		// both entity fields of the expression recorded.
		assertEquals(Arrays.asList("complex", "decimal", "[p.age, p.salary]"), Arrays.asList(total.getType(), total.getControlType(), total.getRefEntityFields().toString()));

		dialog = open(null, null, c, a);
		assertNull(ok(dialog, "乙", "B", "integer", "$A$ * $p.age$"));
		assertTrue(dialog.getActions().stream().anyMatch(action -> "close".equals(action.getKey())));
		List<WarnCalFieldBo> fields = returnedList();
		// The returned list holds all calculated fields, with the new field placed after A, which
		// it uses.
		assertEquals(Arrays.asList("C", "A", "B"), numbers(fields));
		WarnCalFieldBo b = fields.get(2);
		// Only direct references are recorded: A, not the C that A uses.
		assertEquals(Arrays.asList("A"), numbers(b.getRefCalculateFields()));
		assertEquals(Arrays.asList("p.age"), b.getRefEntityFields());
		// The new field is selected and gets index 2, after C at 0 and A at 1.
		assertEquals(Arrays.asList(true, 2), Arrays.asList(b.getSelected(), b.getIndex()));
		// Order must rise strictly along the list, so each field is computed after the fields it
		// uses.
		assertTrue(fields.get(0).getOrder() < fields.get(1).getOrder() && fields.get(1).getOrder() < b.getOrder(), JSON.toJSONString(fields));
	}

	@Test
	void okShowsATipAndKeepsTheDialogOpen() {
		// The number "c" is refused as existing, so numbers are compared ignoring case. A name
		// equal to p.age's name is refused too. "1b" passes the character rule but not the
		// leading-digit rule. p.name counts as missing because it is unselected, and dividing by
		// zero fails the trial run.
		String[][] cases = {
			{"", "B", "integer", "$p.age$ + 1", "请填写“名称”。"},
			{"乙", "c", "integer", "$p.age$ + 1", "编码已存在，请修改。"},
			{"年龄", "B", "integer", "$p.age$ + 1", "名称已存在，请修改。"},
			{"乙", "b-1", "integer", "$p.age$ + 1", "编码禁止以kdhr_开头，仅支持英文大小写、数字与下划线，不区分大小写。"},
			{"乙", "1b", "integer", "$p.age$ + 1", "编码不能以数字开头，请修改。"},
			{"乙", "B", "integer", "", "表达式不能为空。"},
			{"乙", "B", "integer", "$p.age$ +", "表达式语法错误"},
			{"乙", "B", "integer", "$p.name$ + 1", "表达式引用的字段“p.name”不存在。"},
			{"乙", "B", "string", "$p.age$ + 1", "当前计算结果类型与已选字段类型不一致，请修改后重试。"},
			{"乙", "B", "integer", "$p.age$ / 0", "表达式试算失败"},
		};
		// Each case opens a fresh dialog with C existing. Tips are compared by prefix because some
		// of them add detail.
		for (String[] item : cases) {
			BaseView dialog = open(null, null, c);
			String tip = String.valueOf(ok(dialog, item[0], item[1], item[2], item[3]));
			assertTrue(tip.startsWith(item[4]), item[0] + " " + item[1] + " " + item[3] + ": " + tip);
			// A tip means nothing goes back to the designer.
			assertEquals("nothing", returned);
		}

		// With the kdhr_ flag on, a number without the prefix is refused and kdhr_B passes.
		System.setProperty("hrcs.earlywarn.number.kdprefix", "true");
		try {
			assertEquals("编码以kdhr_开头，仅支持英文大小写、数字与下划线，不区分大小写。", ok(open(null, null), "乙", "B", "integer", "$p.age$ + 1"));
			assertNull(ok(open(null, null), "乙", "kdhr_B", "integer", "$p.age$ + 1"));
		} finally {
			// The property is JVM-wide, so it is cleared in finally to keep other tests from
			// seeing it.
			System.clearProperty("hrcs.earlywarn.number.kdprefix");
		}
	}

	@Test
	void serviceClassMustNameAKnownApp() {
		// hrcs is the only known app, so a service class must start with it to pass.
		FormHost.putRecords("{bos_devportal_bizapp: [{number: 'hrcs', name: '预警'}]}");
		// The "!" breaks the format, nosuchapp is not a known app, and hrcs.WarnSvc passes.
		String[][] cases = {{"hrcs.Svc!", "规则服务类格式错误"}, {"nosuchapp.Svc", "规则服务类错误"}, {"hrcs.WarnSvc", null}};
		for (String[] item : cases) {
			BaseView dialog = open(null, null);
			dialog.getModel().setValue("confway", "2");
			dialog.getModel().setValue("serviceclass", item[0]);
			// The expression may be empty when the service-class way is used.
			Object tip = ok(dialog, "乙", "B", "integer", "");
			assertTrue(item[1] == null ? tip == null : String.valueOf(tip).startsWith(item[1]), item[0] + ": " + tip);
		}
		// returned holds the last success, which is the third case, and its list has only the new
		// field.
		assertEquals("hrcs.WarnSvc", returnedList().get(0).getServiceClass());
	}

	@Test
	void aCycleIsRefusedButADiamondIsNot() {
		// C edited to use A, which uses C: the ring is shown and nothing goes back to the designer
		BaseView dialog = open(null, c, c, a, d);
		// The ring is listed by field names, starting and ending with the edited field.
		assertEquals("[名C, 名A, 名C]存在循环计算，请修改后重试。", ok(dialog, "名C", "C", "integer", "$A$ + 1"));
		assertNull(FormHost.lastAction(dialog, "returnDataToParent"));
		assertEquals("nothing", returned);

		// D uses A and C, A uses C: no ring, each after the fields it uses
		dialog = open(null, c, c, a, d);
		// C now uses only p.age. D reaches C by two paths, through A and directly, but that is not
		// a ring.
		assertNull(ok(dialog, "名C", "C", "integer", "$p.age$ + 2"));
		List<WarnCalFieldBo> fields = returnedList();
		// C, A, D: each field comes after the fields it uses.
		assertEquals(Arrays.asList("C", "A", "D"), numbers(fields));
		assertTrue(fields.get(0).getOrder() < fields.get(1).getOrder() && fields.get(1).getOrder() < fields.get(2).getOrder(), JSON.toJSONString(fields));
	}

	@Test
	void aQuotedNumberIsTextNotAReference() {
		BaseView dialog = open(null, null, c, a);
		// "$A$" inside double quotes is a string literal, so E keeps no calculated reference.
		assertNull(ok(dialog, "戊", "E", "integer", "LEN(\"$A$\")"));
		// E is third in the returned list, after C and A.
		assertEquals(Collections.emptyList(), returnedList().get(2).getRefCalculateFields());
	}
}
