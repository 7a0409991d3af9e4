/* Stand-in for the platform: written from its callers in this module. */
package kd.hr.hbp.common.model.complexobj;

import com.alibaba.fastjson.annotation.JSONField;
import java.util.List;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

/** What a complex-object query runs on: the joined entities and their relations, the fields, calculated fields and filters. */
public class HRComplexObjContext {
    private List<JoinEntityCommonBo> joinEntities;
    private List<QueryFieldCommonBo> queryFields;
    private List<EntityRelationCommonBo> entityRelations;
    private List<?> calculateFields;
    private List<QFilter> filters;
    private String algoxJobKey;
    private boolean transferField;

    public List<JoinEntityCommonBo> getJoinEntities() {
        return joinEntities;
    }

    public void setJoinEntities(List<JoinEntityCommonBo> joinEntities) {
        this.joinEntities = joinEntities;
    }

    public List<QueryFieldCommonBo> getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(List<QueryFieldCommonBo> queryFields) {
        this.queryFields = queryFields;
    }

    public List<EntityRelationCommonBo> getEntityRelations() {
        return entityRelations;
    }

    public void setEntityRelations(List<EntityRelationCommonBo> entityRelations) {
        this.entityRelations = entityRelations;
    }

    public List<?> getCalculateFields() {
        return calculateFields;
    }

    public void setCalculateFields(List<?> calculateFields) {
        this.calculateFields = calculateFields;
    }

    @JSONField(serialize = false)
    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public String getAlgoxJobKey() {
        return algoxJobKey;
    }

    public void setAlgoxJobKey(String algoxJobKey) {
        this.algoxJobKey = algoxJobKey;
    }

    public boolean getTransferField() {
        return transferField;
    }

    public void setTransferField(boolean transferField) {
        this.transferField = transferField;
    }
}
