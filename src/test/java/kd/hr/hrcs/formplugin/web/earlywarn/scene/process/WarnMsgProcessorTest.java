/*
 * Checks WarnMsgProcessor on the hrcs_warnmsgconf form opened through FormHost. The processor
 * wraps the form's first plugin and works only through that view. It builds the channel attachment
 * visibility, the system parameter and field trees, and the name/alias maps. It reads the
 * queryFields and calculateFields page cache entries and the main table cache flags. A new
 * processor is built per call site, so all state it reads lives in the view's model and page
 * cache.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

class WarnMsgProcessorTest {

	/**
	 * One queryFields cache entry on msgtest_idcard; the alias is prefixed with the entity number,
	 * so "number" becomes "msgtest_idcard.number".
	 */
	private static String field(String name, String alias) {
		return "{\"entityNumber\": \"msgtest_idcard\", \"entityName\": \"证件信息\", \"fieldName\": {\"zh_CN\": \"" + name
				+ "\"}, \"fieldAlias\": \"msgtest_idcard." + alias + "\"}";
	}

	private static WarnMsgProcessor processor(BaseView view) {
		// The cast needs the view's first plugin to be an HRDataBaseEdit.
		return new WarnMsgProcessor((HRDataBaseEdit) view.getPlugins().get(0));
	}

	/** Each node as "id=text", depth first. */
	private static List<String> nodes(List<TreeNode> nodes) {
		// Lists each node before its children, depth first; null children count as a leaf.
		List<String> texts = new ArrayList<>();
		for (TreeNode node : nodes) {
			texts.add(node.getId() + "=" + node.getText());
			texts.addAll(node.getChildren() == null ? new ArrayList<>() : nodes(node.getChildren()));
		}
		return texts;
	}

	@Test
	void attachmentsShowOnlyForEmail() {
		BaseView view = FormHost.open("hrcs_warnmsgconf", null);
		List<String> keys = Arrays.asList("attachmenttab", "attachmentflex", "attachmentfield");
		// pushchannel is a comma list; with email among the channels the three attachment controls
		// are shown, and with sms alone they are hidden.
		view.getModel().setValue("pushchannel", "sms,email");
		processor(view).initAttVisible();
		assertEquals(keys, FormHost.lastAction(view, "setVisible:true"));
		view.getModel().setValue("pushchannel", "sms");
		processor(view).initAttVisible();
		assertEquals(keys, FormHost.lastAction(view, "setVisible:false"));
	}

	@Test
	void treesShowSysParamsAndCachedFieldsAndNameTheirAliases() {
		// Sets the entry's display name on the cached metadata, so the entry node is expected to
		// read 证件.
		EntityMetadataCache.getDataEntityType("msgtest_idcard").getEntryItemType("certentry").setDisplayName(new LocaleString("证件"));
		BaseView view = FormHost.open("hrcs_warnmsgconf", null);
		view.getPageCache().put("queryFields", "[" + field("编码", "number") + "," + field("证件号", "certentry.certno") + ","
				+ field("组织", "org.name") + "," + field("组织.id", "org.id") + "]");
		view.getPageCache().put("calculateFields", "[{\"fieldNumber\": \"cal1\", \"title\": \"年资\", \"key\": \"cal1\"}]");
		WarnMsgProcessor processor = processor(view);
		processor.initTreeControl();

		assertEquals(Arrays.asList("total=总数据条数", "sysdate=系统日期", "systime=系统时间", "receivername=接收人姓名"),
				nodes(((TreeView) view.getControl("sysparamtree")).getNodes()));
		// an entry's node is named after the entry, also where the entity number holds "id"
		assertEquals(Arrays.asList("calfieldroot=计算字段", "cal1=年资", "msgtest_idcard=证件信息",
				"msgtest_idcard.number=编码 | number", "msgtest_idcard.org.id=组织.id | org.id", "msgtest_idcard.org.name=组织 | name",
				"msgtest_idcard.certentry.id=证件", "msgtest_idcard.certentry.certno=证件号 | certno"),
				nodes(((TreeView) view.getControl("queryfieldtree")).getNodes()));

		// Field names map to "#" plus the alias, while system parameters map to their bare keys,
		// such as sysdate.
		Map<String, String> nameToAlias = processor.getNameToAlias();
		assertEquals("#msgtest_idcard.certentry.certno", nameToAlias.get("证件号 | certno"));
		assertEquals("sysdate", nameToAlias.get("系统日期"));
		assertEquals("组织 | name", processor.getAliasToName().get("#msgtest_idcard.org.name"));
		assertEquals("接收人姓名", processor.getAliasToName().get("receivername"));

		// The main table gets every tree name in brackets, system, query and calculated fields
		// alike.
		processor.updateMsgContentTextData("maintable", "init", "正文", "edit");
		List<?> fields = (List<?>) ((Map<?, ?>) FormHost.lastAction(view, "setData:maintable")).get("fields");
		assertTrue(fields.containsAll(Arrays.asList("[总数据条数]", "[编码]", "[证件号]", "[年资]")));
	}

	@Test
	void channelTabAndMainTableData() {
		BaseView view = FormHost.open("hrcs_warnmsgconf", null);
		WarnMsgProcessor processor = processor(view);
		// With no tab activated, msgcentertab is the current channel tab.
		assertEquals("msgcentertab", processor.getCurChannelTab());
		((Tab) view.getControl("channeltab")).activeTab("emailtab");
		assertEquals("emailtab", processor.getCurChannelTab());

		assertFalse(processor.isMainTableInitComplete());
		// The main table counts as initialized only once this cache flag is "true".
		view.getPageCache().put("CACHE_KEY_MSGTAB_SELECT", "true");
		assertTrue(processor.isMainTableInitComplete());
		processor.returnAllMainTableData("save");
		Map<?, ?> data = (Map<?, ?>) FormHost.lastAction(view, "setData:maintable");
		assertEquals(Arrays.asList("returnAllMainTableData", "save"), Arrays.asList(data.get("method"), data.get("opKey")));

		// The flag "false" makes the wait fail; the flag "true" with main table data cached passes
		// and removes the flag.
		view.getPageCache().put("mainTableCheckFlag", "false");
		assertFalse(processor.waitForMainTable());
		view.getPageCache().put("mainTableCheckFlag", "true");
		view.getPageCache().put("mainTableData", "[]");
		assertTrue(processor.waitForMainTable());
		assertNull(view.getPageCache().get("mainTableCheckFlag"));
	}
}
