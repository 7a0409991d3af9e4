/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.function.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.hr.hbp.business.function.service.ReportFunctionExecuteService;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;

public class HRFunctionHelper {
    private HRFunctionHelper() {
    }

    /** The function groups and functions under the function root; every app gets the same functions. */
    public static Optional<List<TreeNodeItem>> getFuncTreeItemList(String bizAppNumber) {
        List<TreeNodeItem> items = new ArrayList<>();
        Map<String, FunctionItem> groups = new LinkedHashMap<>();
        for (String[] function : ReportFunctionExecuteService.FUNCTIONS) {
            FunctionItem group = groups.computeIfAbsent(function[0], name -> {
                FunctionItem item = item("FG" + (groups.size() + 1), FormulaTreeNodeUtils.ROOT_ID, name, "", "");
                item.setHasChild(true);
                items.add(item);
                return item;
            });
            items.add(item("F_" + function[1], group.getId(), function[1], function[2], function[3]));
        }
        return Optional.of(items);
    }

    private static FunctionItem item(String id, String parentId, String name, String fullName, String description) {
        FunctionItem item = new FunctionItem();
        item.setId(id);
        item.setParentId(parentId);
        item.setName(name);
        item.setFuncFullName(fullName);
        item.setFuncDescription(description);
        return item;
    }
}
