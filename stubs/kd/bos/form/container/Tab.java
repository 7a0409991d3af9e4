/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.form.container;

public class Tab extends Container {
    private String currentTab;

    /** The active page; the first page until another is activated. */
    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
        record("activeTab", tabKey);
    }
}
