/*
 * Joined entity of a warning object, extending JoinEntityCommonBo with a type, parent long number,
 * core and virtual flags, display name and source tags. It narrows the inherited entity relation
 * to WarnEntityRelationBo. The getter casts, and the inherited setter converts other relation
 * types by a JSON round trip. Values set through either setter therefore end up as a
 * WarnEntityRelationBo or null.
 */
package kd.hr.hrcs.common.model.earlywarn;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/**
 * 预警对象关联实体
 */
public class WarnJoinEntityBo extends JoinEntityCommonBo {

	private String type;
	private String parentLongNumber;
	private boolean core;
	private boolean virtualEntity;
	private String displayName;
	private String source;
	private String sourceId;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParentLongNumber() {
		return parentLongNumber;
	}

	public void setParentLongNumber(String parentLongNumber) {
		this.parentLongNumber = parentLongNumber;
	}

	public boolean isCore() {
		return core;
	}

	public void setCore(boolean core) {
		this.core = core;
	}

	public boolean getVirtualEntity() {
		return virtualEntity;
	}

	public void setVirtualEntity(boolean virtualEntity) {
		this.virtualEntity = virtualEntity;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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

	@Override
	public WarnEntityRelationBo getEntityRelation() {
		// The cast holds for values stored through the setters below, which pass on only
		// WarnEntityRelationBo or null.
		return (WarnEntityRelationBo) super.getEntityRelation();
	}

	public void setEntityRelation(WarnEntityRelationBo entityRelation) {
		super.setEntityRelation(entityRelation);
	}

	/**
	 * Only a WarnEntityRelationBo is kept; JSON is read through the typed setter above.
	 */
	@Override
	@JSONField(deserialize = false)
	public void setEntityRelation(EntityRelationCommonBo entityRelation) {
		// A relation of another class is written to JSON and read back as a WarnEntityRelationBo,
		// which copies the properties whose names match. Null and values already of the subtype
		// are passed on unchanged.
		super.setEntityRelation(entityRelation instanceof WarnEntityRelationBo || entityRelation == null
				? entityRelation : JSON.parseObject(JSON.toJSONString(entityRelation), WarnEntityRelationBo.class));
	}
}
