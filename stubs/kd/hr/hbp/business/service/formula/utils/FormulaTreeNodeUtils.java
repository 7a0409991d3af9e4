/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;

public class FormulaTreeNodeUtils {
    public static final String ROOT_ID = "FC";

    private FormulaTreeNodeUtils() {
    }

    public static TreeNodeItem getFunctionRootItem() {
        TreeNodeItem root = new TreeNodeItem();
        root.setId(ROOT_ID);
        root.setParentId("");
        root.setName("函数");
        root.setHasChild(true);
        return root;
    }

    /** Builds tree nodes from the items (the first item of an id wins); items whose parent is absent are the roots. */
    public static Optional<List<TreeNode>> loadTreeNodeItemList(List<TreeNodeItem> items) {
        if (items == null || items.isEmpty()) {
            return Optional.empty();
        }
        Map<String, TreeNodeItem> byId = new LinkedHashMap<>();
        items.forEach(item -> byId.putIfAbsent(item.getId(), item));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        byId.values().forEach(item -> nodes.put(item.getId(), new TreeNode(item.getParentId(), item.getId(), item.getName())));
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNodeItem item : byId.values()) {
            TreeNode parent = nodes.get(item.getParentId());
            if (parent == null) {
                nodes.get(item.getId()).setIsOpened(true);
                roots.add(nodes.get(item.getId()));
            } else {
                parent.addChild(nodes.get(item.getId()));
            }
        }
        return Optional.of(roots);
    }

    /** All ancestors of the found items, from the whole list. */
    public static List<TreeNodeItem> getAllParentTreeNodeItem(List<TreeNodeItem> found, List<TreeNodeItem> all) {
        Map<String, TreeNodeItem> byId = new LinkedHashMap<>();
        all.forEach(item -> byId.putIfAbsent(item.getId(), item));
        Map<String, TreeNodeItem> parents = new LinkedHashMap<>();
        for (TreeNodeItem item : found) {
            TreeNodeItem parent = byId.get(item.getParentId());
            while (parent != null && parents.putIfAbsent(parent.getId(), parent) == null) {
                parent = byId.get(parent.getParentId());
            }
        }
        return new ArrayList<>(parents.values());
    }

    /** All descendants of the found items, from the whole list. */
    public static List<TreeNodeItem> getAllChildTreeNodeItem(List<TreeNodeItem> found, List<TreeNodeItem> all) {
        List<TreeNodeItem> children = new ArrayList<>();
        Set<String> ids = found.stream().map(TreeNodeItem::getId).collect(Collectors.toSet());
        boolean added = true;
        while (added) {
            added = false;
            for (TreeNodeItem item : all) {
                if (ids.contains(item.getParentId()) && ids.add(item.getId())) {
                    children.add(item);
                    added = true;
                }
            }
        }
        return children;
    }
}
