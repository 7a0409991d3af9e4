/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.metadata;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;

/** A metadata element built in code: its settings by name, handed out as a map by createControl. */
public class MetaElement {

    private final Map<String, Object> props = new LinkedHashMap<>();

    protected void put(String name, Object value) {
        props.put(name, value);
    }

    public String getId() {
        return (String) props.get("id");
    }

    public void setId(String id) {
        put("id", id);
    }

    public String getKey() {
        return (String) props.get("key");
    }

    public void setKey(String key) {
        put("key", key);
    }

    public void setName(LocaleString name) {
        put("name", name);
    }

    /** The settings as a map, with its type, nested elements and items as maps too. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        props.forEach((name, value) -> control.put(name, value instanceof MetaElement ? ((MetaElement) value).createControl() : value));
        List<MetaElement> items = getItems();
        if (!items.isEmpty()) {
            control.put("items", items.stream().map(MetaElement::createControl).collect(Collectors.toList()));
        }
        return control;
    }

    /** The elements inside this one: none unless a container. */
    public List<MetaElement> getItems() {
        return java.util.Collections.emptyList();
    }
}
