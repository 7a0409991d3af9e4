/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryData {
    private final Map<String, Object> data = new HashMap<>();

    public Map<String, Object> getData() {
        return data;
    }
}
