/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.context;

/** The context of the current request: for now its language. One per thread. */
public class RequestContext {

    public enum Lang {
        zh_CN("简体中文"), en_US("English");

        private final String displayName;

        Lang(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
