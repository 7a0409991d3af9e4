/*
 * Shared warning helpers. Two of them apply number rules: a JVM flag for the kdhr_ prefix and a
 * character check. The other two walk a field tree recursively, one pruning fields that are not in
 * a map and one renaming nodes by alias.
 */
package kd.hr.hrcs.common.util.earlywarn;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;

/**
 * 预警公共工具
 */
public class WarningCommonUtils {

	/** 本安装的设置：编码是否须以 kdhr_ 开头 */
	public static final String NUMBER_KD_PREFIX_PROPERTY = "hrcs.earlywarn.number.kdprefix";

	private WarningCommonUtils() {
	}

	/**
	 * 编码是否须以 kdhr_ 开头，取系统属性，默认否
	 */
	public static boolean validateNumberByISVIsKD() {
		// Boolean.getBoolean is true only when the system property is set and equals "true",
		// ignoring case. An unset property gives false.
		return Boolean.getBoolean(NUMBER_KD_PREFIX_PROPERTY);
	}

	/**
	 * 编码只含英文字母、数字和下划线
	 */
	public static boolean validateNumber(String number) {
		// Null and empty input fail, since + needs at least one character. "b-1" fails on the
		// hyphen, while "1b" passes because a digit may come first here.
		return number != null && number.matches("^[a-zA-Z0-9_]+$");
	}

	/**
	 * 删除节点下不在 fieldMap（别名 -> 实体）中的字段节点，以及删除后没有子节点的分组节点
	 *
	 * @param keepRefFields 为 true 时 refFieldKeys 中的字段也保留
	 */
	public static void deleteFieldTreeNode(FieldTreeNode node, Map<String, String> fieldMap, Set<String> refFieldKeys,
			boolean keepRefFields) {
		if (node.getChildren() == null) {
			return;
		}
		Iterator<FieldTreeNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			FieldTreeNode child = iterator.next();
			// Children are pruned before their parent is judged, so a group whose fields were all
			// removed ends up empty and is removed too. The node passed in is never removed
			// itself. Example: if group G holds x, which is in fieldMap, and y, which is not, then
			// y goes and G stays; if neither is in the map, G goes as well.
			deleteFieldTreeNode(child, fieldMap, refFieldKeys, keepRefFields);
			// A field in fieldMap, or a referenced field when keepRefFields is true, stays even
			// without children. refFieldKeys may be null; fieldMap must not be.
			boolean kept = fieldMap.containsKey(child.getFieldAlias())
					|| keepRefFields && refFieldKeys != null && refFieldKeys.contains(child.getFieldAlias());
			boolean hasChildren = child.getChildren() != null && !child.getChildren().isEmpty();
			if (!kept && !hasChildren) {
				// Removal goes through the iterator, so the children list must support remove.
				iterator.remove();
			}
		}
	}

	/**
	 * 按别名改字段节点的显示名称
	 */
	public static void changeFieldTreeNodeName(FieldTreeNode node, Map<String, LocaleString> fieldNameMap) {
		// A node without an alias, or with one that is not in the map, keeps its name, and the
		// walk still goes on into its children.
		LocaleString name = node.getFieldAlias() == null ? null : fieldNameMap.get(node.getFieldAlias());
		if (name != null) {
			node.setName(name);
		}
		if (node.getChildren() != null) {
			node.getChildren().forEach(child -> changeFieldTreeNodeName(child, fieldNameMap));
		}
	}
}
