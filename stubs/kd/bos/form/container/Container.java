/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    /** Adds controls from their metadata; each becomes an item keyed by its "key" (or "id"). */
    public void addControls(List<Map<String, Object>> metas) {
        for (Map<String, Object> meta : metas) {
            Control control = new Control();
            Object key = meta.get("key") != null ? meta.get("key") : meta.get("id");
            control.setKey(key == null ? null : String.valueOf(key));
            control.setView(getView());
            items.add(control);
        }
        record("addControls", metas);
    }

    public void deleteControls(String... keys) {
        List<String> keyList = Arrays.asList(keys);
        items.removeIf(item -> keyList.contains(item.getKey()));
        record("deleteControls", keyList);
    }

    public void setCollapse(boolean collapse) {
        record("setCollapse", collapse);
    }
}
