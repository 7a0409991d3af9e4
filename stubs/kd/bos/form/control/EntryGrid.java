/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.entryfilter.EntrySortItemInfo;
import kd.bos.form.container.Container;

/** An entry grid over one entry of the model, with paging, filter state and row selection. */
public class EntryGrid extends Container {
    private String entryKey;
    private boolean splitPage;
    private int pageRow = 20;
    private int pageIndex = 1;
    private final Map<String, Object> entryState = new HashMap<>();

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public Map<String, Object> getEntryState() {
        return entryState;
    }

    public boolean isNeedPaged() {
        return splitPage;
    }

    public void selectRows(int[] rows, int focusRow) {
        record("selectRows", Arrays.toString(rows));
    }

    /** A filter request from the grid's column filter: kept in the entry state, back to page one. */
    public void getGridDataByFilter(List<Map<String, List<Object>>> filter) {
        entryState.put("filter", filter);
        setPageIndex(1);
    }

    /** A sort request from a column header: the entry is sorted by that column (style 1 ascending), from page one. */
    public void sortColumn(String column, int sortStyle) {
        List<EntrySortItemInfo> sorts = getModel().getEntryQueryParam(entryKey).getSortItems();
        sorts.clear();
        sorts.add(new EntrySortItemInfo(column, sortStyle));
        setPageIndex(1);
    }

    protected int getRowCount() {
        return getModel().getEntryEntity(entryKey).size();
    }

    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        List<DynamicObject> rows = getModel().getEntryEntity(entryKey);
        int end = Math.min(endIndex, rows.size());
        return rows.subList(Math.min(startIndex, end), end).toArray(new DynamicObject[0]);
    }

    /** The current page: its rows, the row count and the page index. */
    public EntryData getEntryData() {
        int rowCount = getRowCount();
        int start = 0;
        int end = rowCount;
        if (isNeedPaged()) {
            onFetchPageData(pageIndex, pageRow);
            start = (pageIndex - 1) * pageRow;
            end = start + pageRow;
        }
        EntryData entryData = new EntryData();
        entryData.getData().put("rowcount", rowCount);
        entryData.getData().put("pageindex", pageIndex);
        entryData.getData().put("rows", getEntryDataEntities(start, end));
        record("entryData", entryData.getData());
        return entryData;
    }
}
