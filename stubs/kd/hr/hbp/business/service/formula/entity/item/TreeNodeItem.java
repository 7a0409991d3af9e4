/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.business.service.formula.entity.item;

/** A node of the function tree. */
public class TreeNodeItem {
    private String id;
    private String parentId;
    private String name;
    private boolean hasChild;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isHasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }
}
