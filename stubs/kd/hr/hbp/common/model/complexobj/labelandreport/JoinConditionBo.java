/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj.labelandreport;

/** One condition of a join: a field of the parent compared with a field of the joined entity. */
public class JoinConditionBo {
    private String fieldAlias;
    private String compareType;
    private String joinFieldAlias;

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getJoinFieldAlias() {
        return joinFieldAlias;
    }

    public void setJoinFieldAlias(String joinFieldAlias) {
        this.joinFieldAlias = joinFieldAlias;
    }
}
