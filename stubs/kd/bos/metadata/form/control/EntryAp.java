/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.MetaElement;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;

/** The layout of an entry grid: its columns are the items. */
public class EntryAp extends ContainerAp {

    public void setEntry(EntryEntity entry) {
        put("entry", entry);
    }

    public void setShowSeq(boolean showSeq) {
        put("showSeq", showSeq);
    }

    public void setSplitPage(boolean splitPage) {
        put("splitPage", splitPage);
    }

    public void setPageRow(int pageRow) {
        put("pageRow", pageRow);
    }

    public void setPageType(String pageType) {
        put("pageType", pageType);
    }

    /** The grid this layout makes at run time: keyed as the entry, one control per column. */
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        grid.setEntryKey(getKey());
        for (MetaElement item : getItems()) {
            Control column = new Control();
            column.setKey(item.getKey());
            grid.getItems().add(column);
        }
        return grid;
    }
}
