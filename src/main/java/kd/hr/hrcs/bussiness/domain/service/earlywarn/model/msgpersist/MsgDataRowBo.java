/*
 * One row of message data as column strings; it starts as an empty list, and the setter replaces
 * the list reference.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.model.msgpersist;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息数据的一行，列按表头顺序
 */
public class MsgDataRowBo {

	private List<String> columnData = new ArrayList<>();

	public List<String> getColumnData() {
		return columnData;
	}

	public void setColumnData(List<String> columnData) {
		this.columnData = columnData;
	}
}
