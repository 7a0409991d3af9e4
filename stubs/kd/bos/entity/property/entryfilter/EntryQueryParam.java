/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.entity.property.entryfilter;

import java.util.ArrayList;
import java.util.List;

/** The filters and sorts set on an entry grid. */
public class EntryQueryParam {

    private final List<EntryFilterItemInfo> filterItems = new ArrayList<>();
    private final List<EntrySortItemInfo> sortItems = new ArrayList<>();

    public List<EntryFilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public List<EntrySortItemInfo> getSortItems() {
        return sortItems;
    }

    public boolean needFilterAndSort() {
        return !filterItems.isEmpty() || !sortItems.isEmpty();
    }
}
