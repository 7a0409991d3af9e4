/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {

    public void setItems(List<ComboItem> items) {
        put("comboItems", items);
    }
}
