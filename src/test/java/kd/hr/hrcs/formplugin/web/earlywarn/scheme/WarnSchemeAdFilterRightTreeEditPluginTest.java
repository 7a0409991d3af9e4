/*
 * Checks the function picker of the "hrcs_warnschemeadfilter" form by opening it through FormHost
 * and reading back the "functree" tree control, the page cache and the view actions FormHost
 * records. The helpers read the tree: texts flattens it depth first, and node finds a node by its
 * text. Each test opens its own form, so no state passes between tests. Within a test the order of
 * clicks and searches matters, because each check reads the action of that kind recorded last.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.base.BaseView;
import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;

class WarnSchemeAdFilterRightTreeEditPluginTest {

	/**
	 * The tree is read again after every click or search rather than kept, so each assertion sees
	 * the nodes the last search left.
	 */
	private static List<TreeNode> tree(BaseView view) {
		return ((TreeView) view.getControl("functree")).getNodes();
	}

	/** The node's text and, under it, its children's, depth first. */
	private static List<String> texts(List<TreeNode> nodes) {
		List<String> texts = new ArrayList<>();
		for (TreeNode node : nodes) {
			texts.add(node.getText());
			// A null child list counts as a leaf. For example, 函数 → 数学函数 → ROUND flattens to [函数,
			// 数学函数, ROUND].
			texts.addAll(node.getChildren() == null ? new ArrayList<>() : texts(node.getChildren()));
		}
		return texts;
	}

	private static TreeNode node(List<TreeNode> nodes, String text) {
		// A null list, which is a leaf's children, gives no match and ends the recursion.
		for (TreeNode node : nodes == null ? new ArrayList<TreeNode>() : nodes) {
			// Pre-order search: a node is checked before its subtree, so the first match in
			// depth-first order wins. It returns null when nothing matches.
			TreeNode found = text.equals(node.getText()) ? node : node(node.getChildren(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	void openShowsTheFunctionCatalogueUnderTheRoot() {
		BaseView view = FormHost.open("hrcs_warnschemeadfilter", null);
		List<TreeNode> roots = tree(view);
		assertEquals(1, roots.size());
		assertEquals("FC", roots.get(0).getId());
		// The cache holds a JSON array of node maps. Entries with an empty funcFullName are
		// dropped; a missing key passes the filter as the string "null" and would fail the
		// comparison.
		List<String> cached = JSON.parseArray(view.getPageCache().get("CACHE_KEY_FUNC_NODE_LIST")).stream()
				.map(item -> ((Map<?, ?>) item).get("funcFullName")).filter(name -> !"".equals(name))
				.map(String::valueOf).collect(Collectors.toList());
		// The cached names must equal the third column of FUNCTIONS in the same order, not merely
		// the same set.
		assertEquals(Arrays.stream(ReportFunctionExecuteService.FUNCTIONS).map(f -> f[2]).collect(Collectors.toList()), cached);
		// containsAll allows other nodes and any order, so this checks only that groups and
		// functions both appear.
		assertTrue(texts(roots).containsAll(Arrays.asList("数学函数", "ROUND", "逻辑函数", "IF")));
	}

	@Test
	void clickShowsTheDescriptionAndDoubleClickInsertsTheFullName() {
		BaseView view = FormHost.open("hrcs_warnschemeadfilter", null);
		TreeNode round = node(tree(view), "ROUND");
		TreeNode group = node(tree(view), "数学函数");
		// The last argument tells a single click (false) from a double click (true). A single
		// click on a function shows its description, and a click on a group clears it to "".
		FormHost.treeNodeClick(view, "functree", round.getParentid(), round.getId(), false);
		assertEquals("ROUND(数值, 小数位数)：按小数位数四舍五入。", FormHost.lastAction(view, "setContent:deschtml"));
		FormHost.treeNodeClick(view, "functree", group.getParentid(), group.getId(), false);
		assertEquals("", FormHost.lastAction(view, "setContent:deschtml"));

		// A double click on a group sends nothing to the condition editor. On a function it
		// inserts the full name with one empty slot per argument: ROUND takes two, giving
		// "ROUND(,)".
		FormHost.treeNodeClick(view, "functree", group.getParentid(), group.getId(), true);
		assertNull(FormHost.lastAction(view, "setData:conditioneditor"));
		FormHost.treeNodeClick(view, "functree", round.getParentid(), round.getId(), true);
		Map<?, ?> data = (Map<?, ?>) FormHost.lastAction(view, "setData:conditioneditor");
		assertEquals("insertValue", data.get("method"));
		assertEquals("ROUND(,)", data.get("value"));
	}

	@Test
	void searchKeepsMatchesWithTheirParentsAndChildren() {
		BaseView view = FormHost.open("hrcs_warnschemeadfilter", null);
		List<String> all = texts(tree(view));
		// "ROU" matches only ROUND, so only its ancestors remain around it.
		FormHost.search(view, "searchfunc", "ROU");
		assertEquals(Arrays.asList("函数", "数学函数", "ROUND"), texts(tree(view)));
		// "文本" matches the group itself, so all its children stay even though they don't contain
		// the text.
		FormHost.search(view, "searchfunc", "文本");
		assertEquals(Arrays.asList("函数", "文本函数", "CONCAT", "LEN"), texts(tree(view)));

		// With no match the tree is emptied and a tip is shown.
		FormHost.search(view, "searchfunc", "nothing");
		assertTrue(tree(view).isEmpty());
		assertEquals("搜索已完成，未找到匹配项。", FormHost.lastAction(view, "showTipNotification"));
		// An empty search brings back the whole tree in its first order.
		FormHost.search(view, "searchfunc", "");
		assertEquals(all, texts(tree(view)));
	}
}
