/*
 * Drives the warning-scene edit form end to end through FormHost. Each test stores records, opens
 * the form, and fires field changes, clicks, custom control events and confirm answers. It then
 * checks the page cache and the last recorded view action, such as setData on the designer control
 * customcontrolap or the condition control hrwarnscene, notifications, tab switches and save.
 * data() loads the fixture once for the class, and store() takes ids from a static counter, so
 * each test's records stay apart. Inside a test the call order matters: a confirm can only be
 * answered after the setValue that raised it.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.earlywarn.WarnCalFieldBo;
import kd.hr.hrcs.common.model.earlywarn.WarnCommonConditionBo;
import kd.hr.hrcs.common.model.earlywarn.vo.WarnCommonConditionReturnVo;

/**
 * The scene designer on hrcs_warnscene through the stand-in host. The business entities are the test's own
 * (scenetest_emp with a base data field dept to scenetest_dept, metadata under src/test/resources/metadata); the
 * templates, scenes, schemes and message configs are stored per test.
 */
class WarnSceneCommonEditTest {

	private static final String SCENE = "hrcs_warnscene";
	private static final String CONTROL = "customcontrolap";
	/**
	 * TPL is the employee template with five query fields; TPL2 is a department template whose
	 * only, main entity uses the alias dp.
	 */
	private static final long TPL = 95100L;
	private static final long TPL2 = 95101L;
	/**
	 * The department node as the designer sends it when dragged in: a sub entity at long number
	 * 0!1 under parent 0, with no relation yet.
	 */
	private static final String DEPT = "{\"entityAlias\":\"dept\",\"entityNumber\":\"scenetest_dept\",\"type\":\"sub\","
			+ "\"longNumber\":\"0!1\",\"parentLongNumber\":\"0\",\"displayName\":\"部门\"}";
	/**
	 * Left join from emp to dept on emp.dept.id = dept.id, the relation the designer returns from
	 * its relation dialog.
	 */
	private static final String REL = "{\"entityAlias\":\"emp\",\"entityNumber\":\"scenetest_emp\",\"joinEntityAlias\":\"dept\","
			+ "\"joinEntityNumber\":\"scenetest_dept\",\"joinType\":\"left\",\"conditions\":[{\"fieldAlias\":\"emp.dept.id\","
			+ "\"compareType\":\"=\",\"joinFieldAlias\":\"dept.id\"}]}";
	/**
	 * replace changes every "}", but DEPT holds only its closing brace, so source and
	 * entityRelation are added as the object's last keys.
	 */
	private static final String DEPT_JOINED = DEPT.replace("}", ",\"source\":\"warnscene\",\"entityRelation\":" + REL + "}");
	/**
	 * The template's own main entity, marked core and sourced from warnobjtpl, which the tests
	 * treat differently from entities dragged into the scene.
	 */
	private static final String EMP = "{\"entityAlias\":\"emp\",\"entityNumber\":\"scenetest_emp\",\"type\":\"main\","
			+ "\"longNumber\":\"0\",\"core\":true,\"displayName\":\"员工\",\"source\":\"warnobjtpl\"}";

	/**
	 * Shared by every test and helper and never reset, so ids keep growing across tests; starting
	 * at 95500 keeps them above the fixture ids 95001 to 95101.
	 */
	private static long nextId = 95_500L;

	@BeforeAll
	static void data() {
		// TPL's five queryfieldentry rows are what the opened scene caches as queryObjTplFields;
		// cal1 has sourceid TPL and selected true, so it belongs to that template.
		FormHost.putRecords("{\"scenetest_dept\": [{\"id\": 95001, \"number\": \"d1\", \"name\": \"Dept1\"}],"
				+ "\"scenetest_emp\": [{\"id\": 95002, \"number\": \"e1\", \"name\": \"Emp1\", \"age\": 30, \"dept\": 95001}],"
				+ "\"hrcs_warnobjtpl\": [{\"id\": " + TPL + ", \"number\": \"tpl_emp\", \"name\": \"员工\", \"enable\": \"1\","
				+ "\"joinentities\": [" + EMP + "], \"queryfieldentry\": "
				+ rows("emp.number", "emp.name", "emp.age", "emp.dept.name", "emp.dept.number") + "},"
				+ "{\"id\": " + TPL2 + ", \"number\": \"tpl_dept\", \"name\": \"部门\", \"enable\": \"1\", \"joinentities\": "
				+ "[{\"entityAlias\":\"dp\",\"entityNumber\":\"scenetest_dept\",\"type\":\"main\",\"longNumber\":\"0\",\"core\":true}],"
				+ "\"queryfieldentry\": " + rows("dp.name") + "}],"
				+ "\"hrcs_warncalfield\": [{\"sourceid\": " + TPL + ", \"number\": \"cal1\", \"name\": \"年龄加一\", \"expr\": \"$emp.age$+1\","
				+ " \"valuetype\": \"integer\", \"selected\": true, \"refentityfields\": [\"emp.age\"]}]}");
	}

	/** Stored query field rows (or tree nodes of the designer when nodes) for these aliases. */
	private static String fields(boolean nodes, String... aliases) {
		// Builds one JSON object per alias, in argument order.
		return JSON.toJSONString(Arrays.stream(aliases).map(alias -> {
			JSONObject field = new JSONObject();
			// Only the first alias segment picks the entity: "dept.name" and "dp.name" map to the
			// department, while "emp.dept.name" stays on the employee entity.
			String entity = alias.startsWith("dept.") || alias.startsWith("dp.") ? "scenetest_dept" : "scenetest_emp";
			// Drops the first segment, so "emp.dept.name" gives the path "dept.name"; an alias
			// with no dot keeps its whole text, because indexOf returns -1.
			String path = alias.substring(alias.indexOf('.') + 1);
			if (nodes) {
				// Designer tree nodes use camelCase keys and a localized name, and are marked as
				// selected fields.
				field.fluentPut("fieldAlias", alias).fluentPut("fieldPath", path).fluentPut("entityNumber", entity)
						.fluentPut("name", new JSONObject().fluentPut("zh_CN", alias))
						.fluentPut("valueType", "string").fluentPut("field", true).fluentPut("selected", true);
			} else {
				// Stored query field rows use the lowercase column keys of queryfieldentry.
				field.fluentPut("fieldalias", alias).fluentPut("fieldname", alias).fluentPut("fieldpath", path)
						.fluentPut("entitynumber", entity).fluentPut("valuetype", "string");
			}
			return field;
		}).collect(Collectors.toList()));
	}

	private static String rows(String... aliases) {
		return fields(false, aliases);
	}

	/** What the designer sends back on getAllData: its entities and the selected fields. */
	private static String allData(String operate, String entities, String... aliases) {
		// calFields is always empty here; callers that need calculated fields replace that
		// fragment, as the save test does, and operate selects the branch the form takes
		// (nextStep, save, dataPreview).
		return "{\"operate\":\"" + operate + "\",\"calFields\":[],\"entityNodes\":[" + entities + "],\"queryFields\":"
				+ fields(true, aliases) + "}";
	}

	/** Stores records: a scene on the template with these extra values, or with the placeholder {scene} its id. */
	private static long store(String entity, String values) {
		// The id is taken before the counter moves, so each call stores a new record; a non-empty
		// values must start with a comma, because it is appended right after the name.
		long id = nextId++;
		FormHost.putRecords("{\"" + entity + "\": [{\"id\": " + id + ", \"number\": \"n" + id + "\", \"name\": \"名" + id + "\""
				+ (SCENE.equals(entity) ? ", \"warnobjtpl\": " + TPL : "") + values + "}]}");
		return id;
	}

	private static Map<?, ?> controlData(BaseView view) {
		// Reads the most recent setData sent to the designer control, so each assertion sees only
		// the latest call, and later events overwrite it.
		return (Map<?, ?>) FormHost.lastAction(view, "setData:" + CONTROL);
	}

	private static Object tplId(BaseView view) {
		return ((DynamicObject) view.getModel().getValue("warnobjtpl")).getPkValue();
	}

	@Test
	void storedSceneFillsTheCachesAndTheCommonConditionsAndACopyTakesANewId() {
		// Two fields and two common conditions, u1 on emp.age and u2 on emp.name.
		long scene = store(SCENE, ", \"queryfieldentry\": " + rows("emp.name", "emp.age") + ", \"commoncondition\": "
				+ "[{\"source\":\"warnObject\",\"ruleValue\":\"emp.age\",\"ruleValueUnique\":\"u1\"},"
				+ "{\"source\":\"warnObject\",\"ruleValue\":\"emp.name\",\"ruleValueUnique\":\"u2\"}]");
		// A scheme on the scene uses condition u1, so the first condition is expected locked and
		// the second free: [true, false].
		store("hrcs_warnscheme", ", \"warnscene\": " + scene + ", \"commoncondition\": [{\"ruleValueUnique\":\"u1\"}]");
		BaseView view = FormHost.open(SCENE, scene);

		assertTrue(view.getPageCache().get("joinEntities").contains("\"sourceId\":\"" + TPL + "\""));
		// Five, which is the template's field count and not the scene's two.
		assertEquals(5, JSON.parseArray(view.getPageCache().get("queryObjTplFields")).size());
		assertTrue(((List<?>) FormHost.lastAction(view, "setVisible:false")).contains("laststepbtn"));
		WarnCommonConditionReturnVo vo = (WarnCommonConditionReturnVo) FormHost.lastAction(view, "setData:hrwarnscene");
		assertEquals("initControl", vo.getMethod());
		assertEquals(Arrays.asList("emp.name", "emp.age"),
				vo.getQueryFieldBos().stream().map(f -> f.getFieldAlias()).collect(Collectors.toList()));
		assertEquals("cal1", vo.getCalFieldBos().get(0).getFieldNumber());
		assertTrue(vo.getOperatorMap().containsKey("numberOperator"));
		assertEquals(Arrays.asList(true, false),
				vo.getConditionBos().stream().map(WarnCommonConditionBo::isLock).collect(Collectors.toList()));

		// Opening the stored pk in ADDNEW status acts as a copy, which must get a fresh pk and
		// re-key the cached query fields to it.
		BillShowParameter copy = new BillShowParameter();
		copy.setFormId(SCENE);
		copy.setPkId(scene);
		copy.setStatus(OperationStatus.ADDNEW);
		BaseView copied = FormHost.open(copy, null);
		Object newId = copied.getModel().getDataEntity().getPkValue();
		assertNotEquals(scene, newId);
		assertTrue(copied.getPageCache().get("queryFields").contains("\"sourceId\":\"" + newId + "\""));
	}

	@Test
	void changingTheTemplateIsRefusedWhereUsedAndElseResetsTheDesignerOnYes() {
		// The empty values string stores a bare scene, which is then used by the scheme below, so
		// changing its template is refused and TPL stays.
		long usedScene = store(SCENE, "");
		store("hrcs_warnscheme", ", \"name\": \"方案用\", \"warnscene\": " + usedScene);
		BaseView used = FormHost.open(SCENE, usedScene);
		used.getModel().setValue("warnobjtpl", TPL2);
		assertEquals("修改失败，预警方案“方案用”引用了此预警对象字段。", FormHost.lastAction(used, "showErrorNotification"));
		assertEquals(TPL, tplId(used));

		// A common condition on a template field is enough to refuse the change, even without a
		// scheme.
		BaseView conditioned = FormHost.open(SCENE, store(SCENE, ", \"commoncondition\": [{\"ruleValue\":\"emp.age\"}]"));
		conditioned.getModel().setValue("warnobjtpl", TPL2);
		assertTrue(((String) FormHost.lastAction(conditioned, "showErrorNotification")).contains("“常用条件”"));
		assertEquals(TPL, tplId(conditioned));

		// A new scene has no users, so the change asks for confirmation with callback id
		// clickWarnObjTpl instead of refusing.
		BaseView view = FormHost.open(SCENE, null);
		view.getModel().setValue("warnobjtpl", TPL2);
		assertEquals("clickWarnObjTpl", ((ConfirmCallBackListener) view.getLastConfirm().get(1)).getCallBackId());
		// Yes resets three things: the designer, the data filter control and the condition
		// control.
		FormHost.answerConfirm(view, MessageBoxResult.Yes);
		assertEquals("reset", controlData(view).get("method"));
		assertEquals("confirmDeleteDataFilter", ((Map<?, ?>) FormHost.lastAction(view, "setData:anobjdatafiltercontrol")).get("eventKey"));
		assertEquals("reRenderControlAndClearCondition",
				((WarnCommonConditionReturnVo) FormHost.lastAction(view, "setData:hrwarnscene")).getMethod());
		// the designer then opens on the new template's entity
		FormHost.click(view, "nextstepbtn");
		assertEquals("init", controlData(view).get("method"));
		assertTrue(JSON.toJSONString(controlData(view).get("entityNodes")).contains("\"entityAlias\":\"dp\""));

		// No on the confirm restores the previous template, so TPL2 stays.
		view.getModel().setValue("warnobjtpl", TPL);
		FormHost.answerConfirm(view, MessageBoxResult.No);
		assertEquals(TPL2, tplId(view));
	}

	/** A new scene whose template is chosen on the first tab, then the next step into the designer. */
	private static BaseView newSceneInTheDesigner() {
		// The number comes from nextId too, so each new scene gets a unique number and the counter
		// moves for later stores.
		BaseView view = FormHost.open(SCENE, null);
		view.getModel().setValue("number", "n" + nextId++);
		view.getModel().setValue("warnobjtpl", TPL);
		// On a new scene, setting the template raises a confirm that must be answered Yes before
		// the next step opens the designer on it.
		FormHost.answerConfirm(view, MessageBoxResult.Yes);
		FormHost.click(view, "nextstepbtn");
		return view;
	}

	@Test
	void aNewSceneTakesTheTemplatesCalculatedFieldsIntoTheDesignerAndSavesThem() {
		BaseView view = newSceneInTheDesigner();
		// The designer's init payload carries the template's calculated fields, which are sent
		// back unchanged with the save data.
		Object calFields = controlData(view).get("calFields");
		assertEquals("cal1", JSON.parseArray(JSON.toJSONString(calFields), WarnCalFieldBo.class).get(0).getFieldNumber());
		// Clicking save only makes the form ask the designer for its data; the save itself runs on
		// the getAllData reply whose operate is save.
		FormHost.click(view, "bar_save");
		FormHost.customEvent(view, CONTROL, "getAllData",
				allData("save", EMP, "emp.name").replace("\"calFields\":[]", "\"calFields\":" + JSON.toJSONString(calFields)));
		Object id = FormHost.lastAction(view, "save");
		// The saved calculated field is stored against the new scene's pk as sourceid.
		assertEquals("cal1", new HRBaseServiceHelper("hrcs_warncalfield").queryOne("number", new QFilter("sourceid", "=", id)).getString("number"));
	}

	@Test
	void aNewSceneHoldsEachTemplateFieldOnceAndGoesOnFromTheFieldTab() {
		BaseView view = newSceneInTheDesigner();
		// A set of the aliases having the same size as the list proves no duplicates; the list is
		// printed on failure.
		List<String> aliases = JSON.parseArray(view.getPageCache().get("allFieldTreeNodes"), FieldTreeNode.class).stream()
				.map(FieldTreeNode::getFieldAlias).collect(Collectors.toList());
		assertEquals(aliases.size(), new java.util.HashSet<>(aliases).size(), aliases.toString());
		String data = allData("nextStep", EMP, "emp.name", "emp.dept.name");
		FormHost.click(view, "previewbtn");
		// Preview runs in two steps, previewbtn and then getAllData with operate dataPreview; the
		// same data with nextStep then moves on to the filter tab.
		FormHost.customEvent(view, CONTROL, "getAllData", data.replace("nextStep", "dataPreview"));
		assertEquals("hbp_datapreview", ((FormShowParameter) FormHost.lastAction(view, "showForm")).getFormId());
		FormHost.customEvent(view, CONTROL, "getAllData", data);
		assertEquals("filterdata", FormHost.lastAction(view, "activeTab:tabap"));
	}

	@Test
	void theConditionControlSetsTheCommonConditions() {
		long sceneId = store(SCENE, ", \"queryfieldentry\": " + rows("emp.name", "emp.age"));
		// Only u1 is used by a scheme, so after the update and the save only the emp.age condition
		// comes back locked.
		store("hrcs_warnscheme", ", \"warnscene\": " + sceneId + ", \"commoncondition\": [{\"ruleValueUnique\":\"u1\"}]");
		BaseView view = FormHost.open(SCENE, sceneId);
		FormHost.customEvent(view, "hrwarnscene", "updateCommonCondition", "[{\"source\":\"warnObject\",\"ruleValue\":\"emp.age\","
				+ "\"ruleValueUnique\":\"u1\"},{\"source\":\"warnObject\",\"ruleValue\":\"emp.name\",\"ruleValueUnique\":\"u2\"}]");
		FormHost.click(view, "bar_save");
		// Reopening from storage proves the conditions were saved, not only kept in the view.
		WarnCommonConditionReturnVo vo = (WarnCommonConditionReturnVo) FormHost.lastAction(FormHost.open(SCENE, sceneId), "setData:hrwarnscene");
		assertEquals(Arrays.asList("emp.age", true, "emp.name", false), vo.getConditionBos().stream()
				.flatMap(c -> java.util.stream.Stream.of(c.getRuleValue(), c.isLock())).collect(Collectors.toList()));
	}

	@Test
	void designerStepsEditEntitiesRelationsAndFieldNames() {
		BaseView empty = FormHost.open(SCENE, null);
		// With no template chosen, dragging an entity is refused with a tip.
		FormHost.customEvent(empty, CONTROL, "dragEntity", DEPT);
		assertEquals("请先拖入预警对象模板。", FormHost.lastAction(empty, "showTipNotification"));

		BaseView view = FormHost.open(SCENE, store(SCENE, ", \"queryfieldentry\": " + rows("emp.name")));
		// The number is checked on next step and allows only letters, digits and underscores, so
		// the hyphen is refused and good_no passes.
		view.getModel().setValue("number", "bad-no");
		FormHost.click(view, "nextstepbtn");
		assertEquals("编码仅支持英文大小写、数字与下划线。", FormHost.lastAction(view, "showTipNotification"));
		view.getModel().setValue("number", "good_no");
		FormHost.click(view, "nextstepbtn");
		assertEquals("definefield", FormHost.lastAction(view, "activeTab:tabap"));
		assertEquals("EDIT", String.valueOf(FormHost.lastAction(view, "setBillStatus")));
		Map<?, ?> init = controlData(view);
		assertEquals("init", init.get("method"));
		// Selected keys are the scene's stored field plus the template's calculated field cal1.
		assertEquals(Arrays.asList("emp.name", "cal1"), init.get("selectedFieldKeys"));
		// the template's entity shows the template's fields only
		List<String> aliases = new ArrayList<>();
		JSON.parseArray(JSON.toJSONString(init.get("fieldTreeNode")), FieldTreeNode.class).get(0).getChildren()
				.forEach(node -> aliases.add(node.getFieldAlias()));
		assertEquals(Arrays.asList("emp.number", "emp.name", "emp.age", "emp.dept"), aliases);

		FormHost.customEvent(view, CONTROL, "dragEntity", DEPT);
		assertEquals("addEntity", controlData(view).get("method"));
		// A relation whose source is warnobjtpl belongs to the template, so its dialog opens
		// read-only (VIEW); without that source the dialog is editable.
		FormHost.customEvent(view, CONTROL, "clickRelevance", REL.replace("}]}", "}],\"source\":\"warnobjtpl\"}"));
		assertEquals(OperationStatus.VIEW, ((FormShowParameter) FormHost.lastAction(view, "showForm")).getStatus());
		FormHost.customEvent(view, CONTROL, "clickRelevance", REL);
		// Closing the relation dialog with REL stores the join type in the joinEntities cache and
		// tells the designer setEntityRelation.
		FormHost.closeWithData(FormHost.child(view, "hbp_setentityrelation"), REL);
		assertEquals("setEntityRelation", controlData(view).get("method"));
		assertTrue(view.getPageCache().get("joinEntities").contains("\"joinType\":\"left\""));

		FormHost.customEvent(view, CONTROL, "modifyFieldName", "{\"fieldAlias\":\"emp.name\"}");
		ModifyFieldNameBo name = new ModifyFieldNameBo();
		name.setFieldAlias("emp.name");
		name.setName(new LocaleString("员工姓名"));
		// Closing the rename dialog with a ModifyFieldNameBo renames the field in the queryFields
		// cache.
		FormHost.closeWithData(FormHost.child(view, "hbp_modifyfieldname"), name);
		assertEquals("modifyFieldName", controlData(view).get("method"));
		assertTrue(view.getPageCache().get("queryFields").contains("员工姓名"));

		// Deleting the dragged department leaves only the template's entity in joinEntities.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + DEPT + ",\"calFields\":[]}");
		assertEquals("confirmDelete", controlData(view).get("method"));
		assertEquals(1, JSON.parseArray(view.getPageCache().get("joinEntities")).size());
		// Deleting the main entity needs a confirm; after Yes the designer receives entityType
		// main.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + EMP + ",\"calFields\":[]}");
		FormHost.answerConfirm(view, MessageBoxResult.Yes);
		assertEquals("main", controlData(view).get("entityType"));
	}

	@Test
	void yesOnDeletingTheMainEntityClearsEveryCalculatedField() {
		// The scene stores the department already joined, and the calculated field cald refers
		// only to dept.name.
		long sceneId = store(SCENE, ", \"joinentities\": [" + DEPT_JOINED + "]");
		FormHost.putRecords("{\"hrcs_warncalfield\": [{\"sourceid\": " + sceneId + ", \"number\": \"cald\", \"name\": \"部门名\","
				+ " \"expr\": \"$dept.name$\", \"valuetype\": \"string\", \"refentityfields\": [\"dept.name\"]}]}");
		BaseView view = FormHost.open(SCENE, sceneId);
		FormHost.click(view, "nextstepbtn");
		String calFields = JSON.toJSONString(controlData(view).get("calFields"));
		assertTrue(calFields.contains("cald"), calFields);
		// The payload passes the designer's current calculated fields; after Yes on the main
		// entity delete every one is cleared, cald included.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + EMP + ",\"calFields\":" + calFields + "}");
		FormHost.answerConfirm(view, MessageBoxResult.Yes);
		assertEquals("[]", JSON.toJSONString(controlData(view).get("calFields")));
	}

	@Test
	void getAllDataIsValidatedThenPreviewedAndSavedAndTheReopenedSceneShowsIt() {
		long sceneId = store(SCENE, ", \"queryfieldentry\": " + rows("emp.name", "emp.age"));
		// The scheme's common condition on emp.age is what blocks unselecting that field below.
		store("hrcs_warnscheme", ", \"name\": \"方案年龄\", \"warnscene\": " + sceneId + ", \"commoncondition\": "
				+ "[{\"source\":\"warnObject\",\"ruleValue\":\"emp.age\"}]");
		BaseView view = FormHost.open(SCENE, sceneId);
		FormHost.click(view, "nextstepbtn");
		FormHost.customEvent(view, CONTROL, "dragEntity", DEPT);
		// Next step from the designer does not move yet; it asks the designer for getAllData
		// first.
		FormHost.click(view, "nextstepbtn");
		assertEquals("getAllData", controlData(view).get("method"));

		// The dragged department still has no relation, so the data is refused.
		FormHost.customEvent(view, CONTROL, "getAllData", allData("nextStep", EMP + "," + DEPT, "emp.name", "emp.age"));
		assertEquals("存在业务对象未设置关联关系，请操作后重试。", FormHost.lastAction(view, "showTipNotification"));
		// Dropping emp.age is refused because the scheme 方案年龄 uses it.
		FormHost.customEvent(view, CONTROL, "getAllData", allData("nextStep", EMP, "emp.name"));
		assertEquals("“员工”业务对象中的“emp.age”字段取消选中失败，其已被预警方案“方案年龄”引用。",
				FormHost.lastAction(view, "showTipNotification"));

		// With the joined department and all used fields selected, the data passes, and dept.name
		// becomes a parameter of the filter control.
		String data = allData("nextStep", EMP + "," + DEPT_JOINED, "emp.name", "emp.age", "dept.name");
		FormHost.customEvent(view, CONTROL, "getAllData", data);
		assertEquals("filterdata", FormHost.lastAction(view, "activeTab:tabap"));
		assertTrue(JSON.toJSONString(FormHost.lastAction(view, "updateControlData:hrfilterap")).contains("\"param\":\"dept.name\""));

		// Going back to the designer sends it the current filter field aliases.
		FormHost.click(view, "laststepbtn");
		assertEquals("definefield", FormHost.lastAction(view, "activeTab:tabap"));
		assertEquals("updateFilterFieldAliasList", controlData(view).get("method"));
		FormHost.click(view, "previewbtn");
		FormHost.customEvent(view, CONTROL, "getAllData", data.replace("nextStep", "dataPreview"));
		FormShowParameter preview = (FormShowParameter) FormHost.lastAction(view, "showForm");
		assertEquals("hbp_datapreview", preview.getFormId());
		// The preview form receives the join in its context parameter.
		assertTrue(((String) preview.getCustomParam("context")).contains("\"joinEntityAlias\":\"dept\""));

		FormHost.click(view, "nextstepbtn");
		FormHost.customEvent(view, CONTROL, "getAllData", data);
		FormHost.click(view, "bar_save");
		// Saving an existing scene keeps its pk.
		assertEquals(sceneId, FormHost.lastAction(view, "save"));
		BaseView reopened = FormHost.open(SCENE, sceneId);
		FormHost.click(reopened, "nextstepbtn");
		assertEquals(Arrays.asList("emp.name", "emp.age", "dept.name", "cal1"), controlData(reopened).get("selectedFieldKeys"));
		assertTrue(JSON.toJSONString(controlData(reopened).get("entityNodes")).contains("\"joinType\":\"left\""));
	}

	@Test
	void fieldsInUseAreLockedAndBlockDeletingTheirEntity() {
		// Each of these five fields is used in one place: emp.number by the data filter, emp.age
		// by the common condition, emp.dept.number by the scene's person range, emp.name by the
		// scheme's person range, and emp.dept.name by the message title.
		String used = "emp.number,emp.name,emp.age,emp.dept.name,emp.dept.number";
		long sceneId = store(SCENE, ", \"queryfieldentry\": " + rows((used + ",dept.name").split(",")) + ", \"joinentities\": ["
				+ DEPT_JOINED + "], \"datafilter\": {\"conditionList\": [{\"param\": \"emp.number\"}, {\"param\": \"dept.name\"}]},"
				+ "\"commoncondition\": [{\"source\":\"warnObject\",\"ruleValue\":\"emp.age\"}],"
				+ "\"rcrelationentryentity\": [{\"rcuser\": \"emp.dept.number\"}]");
		long scheme = store("hrcs_warnscheme", ", \"name\": \"方案锁\", \"warnscene\": " + sceneId
				+ ", \"rcrelationentryentity\": [{\"rcuser\": \"emp.name\"}]");
		store("hrcs_warnmsgconf", ", \"sourceid\": " + scheme + ", \"msgtitle\": \"[#emp.dept.name]\"");
		BaseView view = FormHost.open(SCENE, sceneId);
		FormHost.click(view, "nextstepbtn");
		// All five, wherever they are used, reach the designer as locked filter field aliases.
		assertTrue(((java.util.Collection<?>) controlData(view).get("filterFieldAliasList"))
				.containsAll(Arrays.asList(used.split(","))));

		// The employee entity is refused with one tip naming the scheme and the usages, including
		// data filter, common condition and person range.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + EMP + ",\"calFields\":[]}");
		String tip = (String) FormHost.lastAction(view, "showTipNotification");
		assertTrue(tip.startsWith("“员工”业务对象删除失败，其字段已被预警方案“方案锁”引用，并被用于"), tip);
		assertTrue(tip.contains("预警数据过滤") && tip.contains("常用条件") && tip.contains("人员范围"), tip);
		// The department is refused for another reason: dept.name is in the data filter.
		FormHost.customEvent(view, CONTROL, "delEntity", "{\"entityInfo\":" + DEPT + ",\"calFields\":[]}");
		assertEquals("该实体或子实体下有字段被“预警数据过滤”引用。请先取消引用关系，再进行删除操作。",
				FormHost.lastAction(view, "showTipNotification"));

		// After a round trip to the filter tab and back, the designer gets the same locked aliases
		// again.
		FormHost.click(view, "nextstepbtn");
		FormHost.customEvent(view, CONTROL, "getAllData", allData("nextStep", EMP + "," + DEPT_JOINED, (used + ",dept.name").split(",")));
		FormHost.click(view, "laststepbtn");
		assertEquals("updateFilterFieldAliasList", controlData(view).get("method"));
		assertTrue(((java.util.Collection<?>) controlData(view).get("filterFieldAliasList"))
				.containsAll(Arrays.asList(used.split(","))));
	}
}
