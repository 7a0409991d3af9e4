/*
 * Relation between an entity and a joined entity, each given by number and alias. It extends
 * EntityRelationCommonBo with source and sourceId, which WarnObjTplService.parseList sets to the
 * parsing tag and the owning record's pk.
 */
package kd.hr.hrcs.common.model.earlywarn;

import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;

/**
 * 预警对象实体关联关系
 */
public class WarnEntityRelationBo extends EntityRelationCommonBo {

	private String entityNumber;
	private String entityAlias;
	private String joinEntityNumber;
	private String joinEntityAlias;
	/**
	 * When a scene record is parsed, a relation whose stored source is warnobjtpl is dropped, so
	 * this value decides whether it is kept.
	 */
	private String source;
	private String sourceId;

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityAlias() {
		return entityAlias;
	}

	public void setEntityAlias(String entityAlias) {
		this.entityAlias = entityAlias;
	}

	public String getJoinEntityNumber() {
		return joinEntityNumber;
	}

	public void setJoinEntityNumber(String joinEntityNumber) {
		this.joinEntityNumber = joinEntityNumber;
	}

	public String getJoinEntityAlias() {
		return joinEntityAlias;
	}

	public void setJoinEntityAlias(String joinEntityAlias) {
		this.joinEntityAlias = joinEntityAlias;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}
}
