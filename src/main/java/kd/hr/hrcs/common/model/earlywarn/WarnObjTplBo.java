/*
 * Bean for one object template offered to a scene, holding its id, number, name and whether it is
 * selected.
 */
package kd.hr.hrcs.common.model.earlywarn;

/**
 * 场景可选的预警对象模板
 */
public class WarnObjTplBo {

	private String id;
	private String number;
	private String name;
	private boolean selected;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The getter is named getSelected rather than isSelected, so callers and bean mapping read the
	 * flag under that name.
	 */
	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
