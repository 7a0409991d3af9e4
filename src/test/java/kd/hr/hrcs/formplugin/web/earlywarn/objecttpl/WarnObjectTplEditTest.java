/*
 * Drives the warning object template designer through FormHost: it stores records, opens the form,
 * clicks buttons and sends custom control events, then reads the designer's state from the page
 * cache (joinEntities, queryFields, entityRelations, calculateFields and more) and from the last
 * message sent to the custom control. The steps must come in order: the object tab, then the field
 * tab reached with nextstepbtn, then the filter tab, which opens only after the control answers
 * getAllData with operate nextStep. Each test stores its own template under a fresh id, while the
 * org, employee, app and function records from data are shared by all tests.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.objecttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.hr.hrcs.bussiness.domain.service.earlywarn.WarnObjTplService;

/**
 * The template designer on hrcs_warnobjtpl, run through the stand-in host over a business entity of the test's own
 * (tpltest_emp with a base data field org to tpltest_org, metadata under src/test/resources/metadata).
 */
class WarnObjectTplEditTest {

	/**
	 * The designer form and the key of its custom control. The control key is the suffix of the
	 * setData actions and the target of the custom events.
	 */
	private static final String TPL = "hrcs_warnobjtpl";
	private static final String CONTROL = "customcontrolap";
	/**
	 * Main entity: emp on tpltest_emp, at long number 0 in the entity tree.
	 */
	private static final String MAIN = "{\"entityAlias\":\"emp\",\"entityNumber\":\"tpltest_emp\",\"type\":\"main\",\"longNumber\":\"0\"}";
	/**
	 * Sub entity: org on tpltest_org, at long number 0!1 under the main entity, with 组织 as the
	 * name shown in refusal messages.
	 */
	private static final String SUB = "{\"entityAlias\":\"org\",\"entityNumber\":\"tpltest_org\",\"type\":\"sub\",\"longNumber\":\"0!1\","
			+ "\"parentLongNumber\":\"0\",\"displayName\":\"组织\"}";
	/**
	 * Left join from emp to org on emp.org.id = org.id.
	 */
	private static final String REL = "{\"entityAlias\":\"emp\",\"entityNumber\":\"tpltest_emp\",\"joinEntityAlias\":\"org\","
			+ "\"joinEntityNumber\":\"tpltest_org\",\"joinType\":\"left\",\"conditions\":[{\"fieldAlias\":\"emp.org.id\","
			+ "\"compareType\":\"=\",\"joinFieldAlias\":\"org.id\"}]}";
	/**
	 * Field payload as the control sends it. emp.org.name is marked as base data on tpltest_org,
	 * which triggers the added .id field at the filter step.
	 */
	private static final String FIELDS = "[{\"fieldAlias\":\"emp.number\",\"fieldPath\":\"number\",\"entityNumber\":\"tpltest_emp\","
			+ "\"valueType\":\"string\",\"name\":{\"zh_CN\":\"编码\"},\"field\":true,\"selected\":true},"
			+ "{\"fieldAlias\":\"emp.org.name\",\"fieldPath\":\"org.name\",\"entityNumber\":\"tpltest_emp\",\"valueType\":\"localestring\","
			+ "\"baseDataNum\":\"tpltest_org\",\"complexType\":\"basedata\",\"name\":{\"zh_CN\":\"组织\"},\"field\":true,\"selected\":true}]";
	/**
	 * One calculated field whose expression refers to org.name, so deleting org or the main entity
	 * affects it.
	 */
	private static final String CAL = "[{\"fieldNumber\":\"cal1\",\"fieldName\":{\"zh_CN\":\"组织名\"},\"expr\":\"$org.name$\","
			+ "\"valueType\":\"string\",\"selected\":true,\"order\":1,\"refEntityFields\":[\"org.name\"]}]";

	/**
	 * Static counter that gives each stored template a new id, so tests never reopen each other's
	 * templates.
	 */
	private static long nextId = 4_400_000L;

	@BeforeAll
	static void data() {
		// Function 21 belongs to app 11, and employee 8 points to org 7. chooseSourceFunction
		// depends on the first link.
		FormHost.putRecords("{\"tpltest_org\": [{\"id\": 7, \"number\": \"o1\", \"name\": \"Org1\"}],"
				+ "\"tpltest_emp\": [{\"id\": 8, \"number\": \"e1\", \"name\": \"Emp1\", \"salary\": 10, \"org\": 7}],"
				+ "\"bos_devportal_bizapp\": [{\"id\": 11, \"number\": \"hr\", \"name\": \"HR\"}],"
				+ "\"hbp_bizfunction\": [{\"id\": 21, \"bizappid\": 11}]}");
	}

	/** A stored template on emp and org, with the fields emp.number and org.number and one calculated field. */
	private static long storeTemplate(boolean preset, String datafilter) {
		// Takes the next free id.
		long id = nextId++;
		// datafilter is inserted as raw JSON, so callers pass "null" or an object literal. Two
		// relations are stored: REL and an emp-to-emp RightJoin entry.
		FormHost.putRecords("{\"hrcs_warnobjtpl\": [{\"id\": " + id + ", \"number\": \"tpl_a\", \"name\": \"A\", \"issyspreset\": " + preset
				+ ", \"datafilter\": " + datafilter + ", \"joinentities\": [" + MAIN + "," + SUB + "], \"entityrelations\": [" + REL
				+ ", {\"entityAlias\":\"emp\",\"joinEntityAlias\":\"emp\",\"joinType\":\"RightJoin\"}],"
				+ "\"queryfieldentry\": [{\"fieldalias\": \"emp.number\", \"fieldname\": \"编码\", \"fieldpath\": \"number\", \"valuetype\": \"string\"},"
				+ "{\"fieldalias\": \"org.number\", \"fieldname\": \"组织编码\", \"fieldpath\": \"number\", \"valuetype\": \"string\"}]}],"
				+ "\"hrcs_warncalfield\": [{\"sourceid\": " + id + ", \"number\": \"cal1\", \"name\": \"组织名\", \"expr\": \"$org.name$\","
				+ " \"valuetype\": \"string\", \"selected\": true, \"calorder\": 1, \"refentityfields\": [\"org.name\"]}]}");
		return id;
	}

	/** The stored template opened and moved to the field step. */
	private static BaseView openAtFields(long id) {
		// Clicking next on a stored template runs the object-step checks and sends init to the
		// control, which leaves the view on the field tab.
		BaseView view = FormHost.open(TPL, id);
		FormHost.click(view, "nextstepbtn");
		return view;
	}

	/** What the designer's custom control was sent last, as JSON. */
	private static JSONObject sent(BaseView view) {
		// Serialises and parses again, so whatever object was recorded can be read as a
		// JSONObject.
		return JSON.parseObject(JSON.toJSONString(FormHost.lastAction(view, "setData:" + CONTROL)));
	}

	private static JSONArray cached(BaseView view, String key) {
		// The designer keeps its lists in the page cache as JSON array text.
		return JSON.parseArray(view.getPageCache().get(key));
	}

	private static void allData(BaseView view, String entities, String fields, String calFields, String operate) {
		// Acts as the control's reply to a data request. The operate value decides what the plugin
		// does with the data: go to the next step, preview or save.
		FormHost.customEvent(view, CONTROL, "getAllData", "{\"entityNodes\":" + entities + ",\"queryFields\":" + fields
				+ ",\"calFields\":" + calFields + ",\"operate\":\"" + operate + "\"}");
	}

	private static String withRelation(String sub) {
		// SUB holds a single closing brace, so the relation is appended as its last key.
		return sub.replace("}", ",\"entityRelation\":" + REL + "}");
	}

	@Test
	void openNewAndStored() {
		BaseView fresh = FormHost.open(TPL, null);
		// A new template starts with back, save and preview hidden.
		assertEquals(Arrays.asList("laststepbtn", "bar_save", "previewbtn"), FormHost.lastAction(fresh, "setVisible:false"));

		BaseView view = FormHost.open(TPL, storeTemplate(false, "null"));
		JSONArray entities = cached(view, "joinEntities");
		assertEquals(2, entities.size());
		// On open, each entity node gets its relation: org's holds REL's join type and conditions,
		// and main's has no join type.
		JSONObject orgRelation = entities.getJSONObject(1).getJSONObject("entityRelation");
		assertEquals("left", orgRelation.getString("joinType"));
		assertEquals("org.id", orgRelation.getJSONArray("conditions").getJSONObject(0).getString("joinFieldAlias"));
		JSONObject mainRelation = entities.getJSONObject(0).getJSONObject("entityRelation");
		assertNull(mainRelation.getString("joinType"));
		assertEquals("emp.number", cached(view, "queryFields").getJSONObject(0).getString("fieldAlias"));
		// originQueryFields holds the query fields as they were at open, equal to the current ones
		// here.
		assertEquals(cached(view, "queryFields"), cached(view, "originQueryFields"));
		assertEquals(2, cached(view, "entityRelations").size());
		assertEquals("cal1", cached(view, "calculateFields").getJSONObject(0).getString("fieldNumber"));
		// No scene refers to this template, so the flag is cached as "false".
		assertEquals("false", view.getPageCache().get("warnObjRefByScheme"));

		BaseView preset = FormHost.open(TPL, storeTemplate(true, "null"));
		// A system preset template opens in view status.
		assertEquals(BillOperationStatus.VIEW, FormHost.lastAction(preset, "setBillStatus"));
	}

	@Test
	void copyTakesNewId() {
		long source = storeTemplate(false, "null");
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(TPL);
		parameter.setPkId(source);
		// ADDNEW with a source pk copies the template under a new id.
		parameter.setStatus(OperationStatus.ADDNEW);
		BaseView view = FormHost.open(parameter, null);
		long id = (Long) view.getModel().getValue("id");
		assertNotEquals(source, id);
		// The new id is cached and stamped as sourceId on the copied entities and fields.
		assertEquals(String.valueOf(id), view.getPageCache().get("copyWarnObjTplId"));
		assertEquals(String.valueOf(id), cached(view, "joinEntities").getJSONObject(1).getString("sourceId"));
		assertEquals(String.valueOf(id), cached(view, "queryFields").getJSONObject(0).getString("sourceId"));
		assertEquals("cal1", cached(view, "calculateFields").getJSONObject(0).getString("fieldNumber"));
	}

	@Test
	void chooseSourceFunction() {
		BaseView view = FormHost.open(TPL, null);
		BaseView list = FormHost.f7(view, "fromentity");
		Map<String, Object> params = list.getFormShowParameter().getCustomParams();
		// The function picker is opened with a custom title, and the id it returns includes the
		// app id.
		assertEquals("true", params.get("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY"));
		assertEquals("来源业务功能", params.get("LIST_CUSTOM_TITLE_KEY"));
		ListSelectedRow row = new ListSelectedRow();
		// The key "21__11" carries both ids: the function 21 and its app 11.
		row.setPrimaryKeyValue("21__11");
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		rows.add(row);
		FormHost.closeWithData(list, rows);
		assertEquals(21L, ((DynamicObject) view.getModel().getValue("fromentity")).getPkValue());
		assertEquals(11L, ((DynamicObject) view.getModel().getValue("bizapp")).getPkValue());

		// Clearing the function clears the app. Setting function 21 again looks the app up from
		// function 21's bizappid.
		view.getModel().setValue("fromentity", null);
		assertNull(view.getModel().getValue("bizapp"));
		view.getModel().setValue("fromentity", 21L);
		assertEquals(11L, ((DynamicObject) view.getModel().getValue("bizapp")).getPkValue());
	}

	@Test
	void nextStepFromObject() {
		BaseView view = FormHost.open(TPL, null);
		// The space makes the number invalid, so the step stops with a tip and the control gets no
		// data.
		view.getModel().setValue("number", "tpl 1");
		FormHost.click(view, "nextstepbtn");
		assertEquals("编码仅支持英文大小写、数字与下划线。", FormHost.lastAction(view, "showTipNotification"));
		assertNull(FormHost.lastAction(view, "setData:" + CONTROL));

		view = FormHost.open(TPL, storeTemplate(false, "null"));
		FormHost.click(view, "nextstepbtn");
		// The first move to the field step sends init with clouds, entities and a field tree for
		// each stored entity.
		JSONObject init = sent(view);
		assertEquals("init", init.getString("method"));
		assertTrue(init.getJSONArray("clouds").stream().anyMatch(c -> "hr".equals(((JSONObject) c).get("number"))));
		assertTrue(init.getJSONArray("entities").stream().anyMatch(e -> "tpltest_emp".equals(((JSONObject) e).get("number"))));
		JSONArray trees = init.getJSONArray("fieldTreeNode");
		assertEquals("emp", trees.getJSONObject(0).getString("number"));
		assertTrue(trees.getJSONObject(1).getJSONArray("children").stream()
				.anyMatch(n -> "org.number".equals(((JSONObject) n).get("fieldAlias")) && ((JSONObject) n).getBooleanValue("selected")));
		// The selected keys are the stored query fields followed by the calculated field's number.
		assertEquals(Arrays.asList("emp.number", "org.number", "cal1"), init.getJSONArray("selectedFieldKeys"));
		// The aliases referred to by calculated fields are sent so that the control can protect
		// them.
		assertEquals(List.of("org.name"), init.getJSONArray("refFieldAliasList"));
		assertEquals("definefield", FormHost.lastAction(view, "activeTab:tabap"));
		assertEquals(Arrays.asList("laststepbtn", "nextstepbtn", "previewbtn"), FormHost.lastAction(view, "setVisible:true"));

		// Once the control has been initialised, moving forward again sends toStep2 instead of a
		// new init.
		FormHost.click(view, "laststepbtn");
		FormHost.click(view, "nextstepbtn");
		assertEquals("toStep2", sent(view).getString("method"));
	}

	@Test
	void previousStep() {
		BaseView view = openAtFields(storeTemplate(false, "{\"conditionList\":[{\"param\":\"emp.number\"}]}"));
		// Going back sends updateFilterFieldAliasList and returns to the object tab with only next
		// shown.
		FormHost.click(view, "laststepbtn");
		JSONObject lock = sent(view);
		assertEquals("updateFilterFieldAliasList", lock.getString("method"));
		assertTrue(lock.getJSONArray("filterFieldAliasList").isEmpty());
		assertEquals("defineobj", FormHost.lastAction(view, "activeTab:tabap"));
		assertEquals(List.of("nextstepbtn"), FormHost.lastAction(view, "setVisible:true"));
	}

	@Test
	void dragEntities() {
		BaseView view = FormHost.open(TPL, null);
		// Dragging the main entity and then the sub sends addEntity with only the new entity's
		// field tree.
		FormHost.customEvent(view, CONTROL, "dragEntity", MAIN);
		FormHost.customEvent(view, CONTROL, "dragEntity", SUB);
		JSONObject added = sent(view);
		assertEquals("addEntity", added.getString("method"));
		JSONObject tree = added.getJSONObject("fieldTreeNode");
		assertEquals("org", tree.getString("number"));
		assertTrue(tree.getJSONArray("children").stream().anyMatch(n -> "org.name".equals(((JSONObject) n).get("fieldAlias"))));
		JSONArray entities = cached(view, "joinEntities");
		assertEquals(2, entities.size());
		JSONObject relation = entities.getJSONObject(1).getJSONObject("entityRelation");
		assertEquals("emp", relation.getString("entityAlias"));
		assertEquals("org", relation.getString("joinEntityAlias"));
		// A newly dragged sub starts with join type none until a relation is set.
		assertEquals("none", relation.getString("joinType"));
	}

	@Test
	void editRelation() {
		BaseView view = openAtFields(storeTemplate(false, "null"));
		// clickRelevance opens the relation dialog for the pair emp and org.
		FormHost.customEvent(view, CONTROL, "clickRelevance", "{\"entityAlias\":\"emp\",\"joinEntityAlias\":\"org\"}");
		BaseView dialog = FormHost.child(view, "hbp_setentityrelation");
		Map<String, Object> params = dialog.getFormShowParameter().getCustomParams();
		assertEquals("emp", params.get("mainEntityAlias"));
		assertEquals("right", params.get("hideJoinType"));
		// The dialog's returned relation replaces the cached one and is sent back to the control.
		FormHost.closeWithData(dialog, REL.replace("left", "inner"));
		assertEquals("inner", cached(view, "joinEntities").getJSONObject(1).getJSONObject("entityRelation").getString("joinType"));
		assertEquals("setEntityRelation", sent(view).getString("method"));
		assertEquals("inner", sent(view).getJSONObject("entityRelation").getString("joinType"));
	}

	@Test
	void deleteEntityRefusedWhenReferenced() {
		long id = storeTemplate(false, "null");
		// A scene refers to org.number, which blocks deleting org and also the main entity, each
		// with its own tip.
		FormHost.putRecords("{\"hrcs_warnscene\": [{\"warnobjtpl\": " + id + ", \"queryfieldentry\": [{\"fieldalias\": \"org.number\"}]}]}");
		BaseView view = openAtFields(id);
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + SUB + ",\"calFields\":[]}");
		assertEquals("“组织”业务对象删除失败，其字段已被预警方案引用。", FormHost.lastAction(view, "showTipNotification"));
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + MAIN + ",\"calFields\":[]}");
		assertEquals("预警场景下有字段被引用，不可删除，请取消引用关系后操作重试。", FormHost.lastAction(view, "showTipNotification"));
		FormHost.close(view);

		// A stored filter that refers to org.number also blocks the delete. The entities stay as
		// they are and no confirm is asked.
		view = openAtFields(storeTemplate(false, "{\"conditionList\":[{\"param\":\"org.number\"}]}"));
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + SUB + ",\"calFields\":[]}");
		assertEquals("该实体或子实体下有字段被“预警数据过滤”引用。请先取消引用关系，再进行删除操作。",
				FormHost.lastAction(view, "showTipNotification"));
		assertEquals(2, cached(view, "joinEntities").size());
		assertNull(FormHost.lastAction(view, "showConfirm"));
	}

	@Test
	void deleteEntityAsksThenRemoves() {
		BaseView view = openAtFields(storeTemplate(false, "null"));
		// A third entity, org2 at 0!2, shows how the long numbers are renumbered after a delete.
		String third = "{\"entityAlias\":\"org2\",\"entityNumber\":\"tpltest_org\",\"type\":\"sub\",\"longNumber\":\"0!2\",\"parentLongNumber\":\"0\"}";
		FormHost.customEvent(view, CONTROL, "dragEntity", third);
		// Deleting the main entity asks first, under callback id deleteMainEntity. Cancel keeps
		// all three entities.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + MAIN + ",\"calFields\":" + CAL + "}");
		assertEquals("deleteMainEntity", ((ConfirmCallBackListener) ((List<?>) FormHost.lastAction(view, "showConfirm")).get(1)).getCallBackId());
		FormHost.answerConfirm(view, MessageBoxResult.Cancel);
		assertEquals(3, cached(view, "joinEntities").size());

		// Deleting org with a calculated field that depends on it asks first. Yes sends
		// confirmDelete and removes org from every cached list.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + SUB + ",\"calFields\":" + CAL + "}");
		assertEquals("删除该对象后，相关的计算字段也将被一并删除，确定要删除吗？", ((List<?>) FormHost.lastAction(view, "showConfirm")).get(0));
		FormHost.answerConfirm(view, MessageBoxResult.Yes);
		JSONObject deleted = sent(view);
		assertEquals("confirmDelete", deleted.getString("method"));
		JSONArray entities = cached(view, "joinEntities");
		assertEquals(2, entities.size());
		assertEquals("org2", entities.getJSONObject(1).getString("entityAlias"));
		// org2 moves up from 0!2 to 0!1 once org is gone.
		assertEquals("0!1", entities.getJSONObject(1).getString("longNumber"));
		assertTrue(cached(view, "calculateFields").isEmpty());
		// The field tree drops every node whose alias starts with org.
		assertTrue(cached(view, "allFieldTreeNodes").stream().noneMatch(n -> ((JSONObject) n).getString("fieldAlias").startsWith("org.")));

		// Yes on the main entity clears every calculated field, those on a sub entity's field too
		view = openAtFields(storeTemplate(false, "null"));
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + MAIN + ",\"calFields\":" + CAL + "}");
		FormHost.answerConfirm(view, MessageBoxResult.Yes);
		assertEquals("[]", sent(view).getString("calFields"));
		assertTrue(cached(view, "calculateFields").isEmpty());
	}

	@Test
	void renameField() {
		BaseView view = openAtFields(storeTemplate(false, "null"));
		// The rename dialog receives the event payload unchanged as its parameter.
		FormHost.customEvent(view, CONTROL, "modifyFieldName", "{\"fieldAlias\":\"emp.number\"}");
		BaseView dialog = FormHost.child(view, "hbp_modifyfieldname");
		assertEquals("{\"fieldAlias\":\"emp.number\"}", dialog.getFormShowParameter().getCustomParams().get("modifyFieldNameParams"));
		ModifyFieldNameBo name = new ModifyFieldNameBo();
		name.setFieldAlias("emp.number");
		name.setName(new LocaleString("工号"));
		// The returned name updates both the cached query field and the matching tree node, and
		// modifyFieldName is sent to the control.
		FormHost.closeWithData(dialog, name);
		assertEquals("modifyFieldName", sent(view).getString("method"));
		assertEquals("工号", cached(view, "queryFields").getJSONObject(0).getJSONObject("fieldName").getString("zh_CN"));
		assertTrue(cached(view, "allFieldTreeNodes").stream().anyMatch(n -> "emp.number".equals(((JSONObject) n).get("fieldAlias"))
				&& "工号".equals(((JSONObject) n).getJSONObject("name").get("zh_CN"))));
	}

	@Test
	void nextStepFromFields() {
		BaseView view = openAtFields(storeTemplate(false, "{\"conditionList\":[{\"param\":\"emp.number\"}]}"));
		// Next from the field step only asks the control for its data, with a loading mask shown.
		// The checks run when getAllData arrives.
		FormHost.click(view, "nextstepbtn");
		assertEquals("正在加载...", FormHost.lastAction(view, "showLoading").toString());
		assertEquals("nextStep", sent(view).getString("operate"));

		// The checks run in this order: an entity must be chosen, then every sub must have a
		// relation, then at least one field must be ticked. Each failure keeps the field tab
		// active.
		allData(view, "[]", FIELDS, "[]", "nextStep");
		assertEquals("请选择业务对象后重试。", FormHost.lastAction(view, "showTipNotification"));
		allData(view, "[" + MAIN + "," + SUB + "]", FIELDS, "[]", "nextStep");
		assertEquals("存在业务对象未设置关联关系，请操作后重试。", FormHost.lastAction(view, "showTipNotification"));
		allData(view, "[" + MAIN + "," + withRelation(SUB) + "]", "[]", "[]", "nextStep");
		assertEquals("请勾选字段后重试。", FormHost.lastAction(view, "showTipNotification"));
		assertEquals("definefield", FormHost.lastAction(view, "activeTab:tabap"));

		allData(view, "[" + MAIN + "," + withRelation(SUB) + "]", FIELDS, CAL, "nextStep");
		assertEquals("filterdata", FormHost.lastAction(view, "activeTab:tabap"));
		JSONArray fields = cached(view, "queryFields");
		// The base data field emp.org.name brings an extra emp.org.id field, appended after the
		// ticked fields.
		assertEquals(Arrays.asList("emp.number", "emp.org.name", "emp.org.id"), fields.stream().map(f -> ((JSONObject) f).get("fieldAlias")).toList());
		// A base data field gets basedata as both its complex type and its control type, and a
		// plain field gets normal.
		assertEquals("basedata", fields.getJSONObject(1).getString("complexType"));
		assertEquals("basedata", fields.getJSONObject(1).getString("controlType"));
		assertEquals("normal", fields.getJSONObject(0).getString("complexType"));
		// The filter control receives the stored filter as its value, and the fields as parameters
		// with their base data numbers.
		JSONObject filter = JSON.parseObject(JSON.toJSONString(FormHost.lastAction(view, "updateControlData:hrfilterap")));
		assertEquals("{\"conditionList\":[{\"param\":\"emp.number\"}]}", filter.getString("value"));
		assertTrue(filter.getJSONArray("param").stream().anyMatch(p -> "emp.org.name".equals(((JSONObject) p).get("param"))
				&& "tpltest_org".equals(((JSONObject) p).get("baseDataNum"))));
	}

	@Test
	void previewData() {
		BaseView view = openAtFields(storeTemplate(false, "null"));
		FormHost.click(view, "previewbtn");
		// Preview first requests the data with operate dataPreview, and the preview form opens
		// when the data arrives.
		assertEquals("dataPreview", sent(view).getString("operate"));
		allData(view, "[" + MAIN + "," + withRelation(SUB) + "]", FIELDS, CAL, "dataPreview");
		FormShowParameter preview = (FormShowParameter) FormHost.lastAction(view, "showForm");
		JSONObject context = JSON.parseObject((String) preview.getCustomParams().get("context"));
		assertEquals("PRE_A", context.getString("algoxJobKey"));
		assertEquals(2, context.getJSONArray("joinEntities").size());
		JSONArray columns = JSON.parseArray((String) preview.getCustomParams().get("fields"));
		// The preview columns are the query fields, the added .id field and then the calculated
		// field.
		assertEquals(Arrays.asList("emp.number", "emp.org.name", "emp.org.id", "cal1"),
				columns.stream().map(c -> ((JSONObject) c).get("id")).toList());
		// The loading mask is removed as the last action.
		assertEquals("hideLoading", view.getActions().get(view.getActions().size() - 1).getKey());
	}

	@Test
	void saveAndReopen() {
		BaseView view = FormHost.open(TPL, null);
		view.getModel().setValue("number", "tpl_s");
		view.getModel().setValue("name", new LocaleString("S"));
		FormHost.click(view, "nextstepbtn");
		FormHost.customEvent(view, CONTROL, "dragEntity", MAIN);
		FormHost.customEvent(view, CONTROL, "dragEntity", SUB);
		FormHost.click(view, "bar_save");
		assertEquals("save", sent(view).getString("operate"));
		// a dragged entity's tree gives no complex types, so no base data ".id" field is added on this path
		allData(view, "[" + MAIN + "," + withRelation(SUB) + "]", FIELDS.replace(",\"complexType\":\"basedata\"", ""), CAL, "save");
		// The save action records the id of the saved template.
		Object id = FormHost.lastAction(view, "save");

		BaseView reopened = FormHost.open(TPL, id);
		assertEquals(Arrays.asList("emp", "org"), cached(reopened, "joinEntities").stream().map(e -> ((JSONObject) e).get("entityAlias")).toList());
		assertEquals("left", cached(reopened, "joinEntities").getJSONObject(1).getJSONObject("entityRelation").getString("joinType"));
		assertEquals(Arrays.asList("emp.number", "emp.org.name"),
				cached(reopened, "queryFields").stream().map(f -> ((JSONObject) f).get("fieldAlias")).toList());
		assertEquals("组织", cached(reopened, "queryFields").getJSONObject(1).getJSONObject("fieldName").getString("zh_CN"));
		assertEquals("basedata", cached(reopened, "queryFields").getJSONObject(1).getString("controlType"));
		// A single relation is stored after the save, for the one sub.
		assertEquals(1, cached(reopened, "entityRelations").size());
		JSONObject cal = cached(reopened, "calculateFields").getJSONObject(0);
		assertEquals("$org.name$", cal.getString("expr"));
		assertEquals(List.of("org.name"), cal.getJSONArray("refEntityFields"));

		// from the filter step the save runs at once, without asking the control for its data
		FormHost.click(reopened, "nextstepbtn");
		// Moves the reopened template on to the filter step, answering the data request with no
		// calculated fields.
		allData(reopened, cached(reopened, "joinEntities").toJSONString(), FIELDS, "[]", "nextStep");
		// Counts the actions so far, so that only those after the save click are checked.
		int sends = reopened.getActions().size();
		FormHost.click(reopened, "bar_save");
		assertFalse(reopened.getActions().subList(sends, reopened.getActions().size()).stream()
				.anyMatch(a -> a.getKey().equals("setData:" + CONTROL)));
		assertEquals(id, FormHost.lastAction(reopened, "save"));
		// The save used the state from the last step, whose calculated fields were empty, so
		// reopening finds none.
		assertTrue(cached(FormHost.open(TPL, id), "calculateFields").isEmpty());
	}

	@Test
	void closeReleasesFieldAliasCache() {
		long id = storeTemplate(false, "null");
		BaseView view = openAtFields(id);
		// The referenced aliases are cached per template id while the designer is open. A scene
		// stored later is not seen until closing releases the cache.
		assertTrue(WarnObjTplService.getInstance().getRefByFieldAliasCollection(id).isEmpty());
		FormHost.putRecords("{\"hrcs_warnscene\": [{\"warnobjtpl\": " + id + ", \"queryfieldentry\": [{\"fieldalias\": \"emp.number\"}]}]}");
		assertTrue(WarnObjTplService.getInstance().getRefByFieldAliasCollection(id).isEmpty());
		FormHost.close(view);
		assertEquals(java.util.Set.of("emp.number"), WarnObjTplService.getInstance().getRefByFieldAliasCollection(id));
	}
}
