/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** A page cache that keeps objects as JSON text. */
public class HRPageCache {
    private final IPageCache pageCache;

    public HRPageCache(IFormView view) {
        this(view.getPageCache());
    }

    public HRPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public <T> T get(String key, Class<T> type) {
        String value = pageCache.get(key);
        return value == null ? null : JSON.parseObject(value, type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, JSON.toJSONString(value));
    }
}
