/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

/** An entity taking part in a query, placed in the join tree by its long number. */
public class JoinEntityCommonBo {
    private String entityAlias;
    private String entityNumber;
    private String longNumber;
    private EntityRelationCommonBo entityRelation;

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public EntityRelationCommonBo getEntityRelation() {
        return entityRelation;
    }

    public void setEntityRelation(EntityRelationCommonBo entityRelation) {
        this.entityRelation = entityRelation;
    }
}
