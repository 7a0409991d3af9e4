/*
 * Checks ReceiverPageUtil on the "hrcs_warnmsgreceiver" form, with a "hrcs_warnrolesel" page
 * opened from it. Receivers are cached per type on the receiver form. buildLabel and rebuildLabel
 * add tag controls keyed as type, id and "title" to the form's four containers, and labelap1 shows
 * a selected count. The tests cache receivers, build or rebuild tags, then compare the tag keys
 * and the recorded actions. rebuildLabel and rebuildAllLabel are given the selection page, yet the
 * tags are expected on the receiver form.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiver;
import kd.hr.hrcs.common.model.earlywarn.WarnMessageReceiverType;

class ReceiverPageUtilTest {

	/**
	 * This order fixes the order tags() reports: prerelation, role, org, user.
	 */
	private static final List<String> CONTAINERS = Arrays.asList("prerelationap", "roleflexpanelap", "orgflexpanelap", "userflexpanelap");

	private static WarnMessageReceiver receiver(String id, String name) {
		WarnMessageReceiver receiver = new WarnMessageReceiver();
		receiver.setId(id);
		receiver.setName(name);
		return receiver;
	}

	private static WarnMessageReceiverType type(String type, WarnMessageReceiver... receivers) {
		WarnMessageReceiverType receiverType = new WarnMessageReceiverType();
		receiverType.setType(type);
		receiverType.setReceivers(Arrays.asList(receivers));
		return receiverType;
	}

	/** The tag keys in the four receiver containers, in order. */
	private static List<String> tags(BaseView view) {
		// Items are joined container by container, so a tag's place depends first on its
		// container, then on its place inside it.
		return CONTAINERS.stream().flatMap(key -> ((Container) view.getControl(key)).getItems().stream())
				.map(Control::getKey).collect(Collectors.toList());
	}

	/** A selection page shown from the receiver form, whose tags live on the receiver form. */
	private static BaseView selectionPage(BaseView receiverForm) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("hrcs_warnrolesel");
		// showForm assigns the page id that getView then looks up, tying the page to the receiver
		// form as its parent.
		receiverForm.showForm(parameter);
		return (BaseView) receiverForm.getView(parameter.getPageId());
	}

	@Test
	void tagsAndCountFollowTheSelectedReceivers() {
		BaseView form = FormHost.open("hrcs_warnmsgreceiver", null);
		BaseView page = selectionPage(form);
		List<WarnMessageReceiver> roles = Arrays.asList(receiver("R1", "管理员"), receiver("R2", "经理"));
		// Caching a type returns the list it replaces, which is empty the first time.
		assertTrue(ReceiverPageUtil.cacheMsgReceiver(form, "role", roles).isEmpty());
		ReceiverPageUtil.rebuildLabel(page, form, "role", roles, Collections.emptyList());
		ReceiverPageUtil.cacheMsgReceiver(form, "user", Arrays.asList(receiver("U1", "张三")));
		// The user tags are built from the cache just filled, read back by type.
		ReceiverPageUtil.buildLabel(form, "user", ReceiverPageUtil.getMessageReceiverByType(form, "user"), Collections.emptyList());
		// Each key is the type, the receiver id and "title". For example, role and R1 give
		// "roleR1title".
		assertEquals(Arrays.asList("roleR1title", "roleR2title", "userU1title"), tags(form));
		assertEquals("已选(2)", FormHost.lastAction(form, "setText:labelap1"));

		// Recaching role with only R2 returns the two receivers it replaces.
		List<WarnMessageReceiver> old = ReceiverPageUtil.cacheMsgReceiver(form, "role", roles.subList(1, 2));
		assertEquals(2, old.size());
		// The removal is given as type plus id, "roleR1", without the "title" suffix.
		ReceiverPageUtil.rebuildLabel(page, form, "role", Collections.emptyList(), Arrays.asList("roleR1"));
		assertEquals(Arrays.asList("roleR2title", "userU1title"), tags(form));
		assertEquals("已选(2)", FormHost.lastAction(form, "setText:labelap1"));
		// The selection page sends a form action addressed to the receiver form by its page id.
		assertEquals(form.getPageId(), FormHost.lastAction(page, "sendFormAction"));
	}

	@Test
	void rebuildAllLabelRebuildsEveryTypeAndClearEmptiesAll() {
		BaseView form = FormHost.open("hrcs_warnmsgreceiver", null);
		BaseView page = selectionPage(form);
		// An org tag built without caching. It is absent from the tags expected after
		// rebuildAllLabel, which is given no org type.
		ReceiverPageUtil.buildLabel(form, "org", Arrays.asList(receiver("O9", "旧组织")), Collections.emptyList());
		List<WarnMessageReceiverType> types = Arrays.asList(type("prerelation", receiver("P1", "直接上级")),
				type("role", receiver("2+AbC", "经理")), type("user", receiver("U1", "张三"), receiver("U2", "李四")));
		// Each type is cached first, since rebuildAllLabel runs from the page with the types
		// passed in.
		types.forEach(t -> ReceiverPageUtil.cacheMsgReceiver(form, t.getType(), t.getReceivers()));
		ReceiverPageUtil.rebuildAllLabel(page, types);
		assertEquals(Arrays.asList("prerelationP1title", "role2+AbCtitle", "userU1title", "userU2title"), tags(form));

		// Clearing is expected to empty all four tag containers and the cache of every type, set
		// the count to 0, switch to the tabpageap tab and select no rows of entryentity_rc.
		ReceiverPageUtil.clearCacheMsgReceiver(form);
		assertEquals(Collections.emptyList(), tags(form));
		assertTrue(Arrays.asList("prerelation", "role", "org", "user").stream()
				.allMatch(t -> ReceiverPageUtil.getMessageReceiverByType(form, t).isEmpty()));
		assertEquals("已选(0)", FormHost.lastAction(form, "setText:labelap1"));
		assertEquals("tabpageap", FormHost.lastAction(form, "activeTab:tabap"));
		assertEquals("[]", FormHost.lastAction(form, "selectRows:entryentity_rc"));
	}
}
