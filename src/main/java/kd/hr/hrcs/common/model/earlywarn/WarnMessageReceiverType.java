/*
 * Groups message receivers under one type string. The receiver list starts as an empty ArrayList,
 * so getReceivers returns a list, not null, until setReceivers replaces it.
 */
package kd.hr.hrcs.common.model.earlywarn;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息接收人类型：role, prerelation, org, user
 */
public class WarnMessageReceiverType {

	private String type;
	private List<WarnMessageReceiver> receivers = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<WarnMessageReceiver> getReceivers() {
		return receivers;
	}

	public void setReceivers(List<WarnMessageReceiver> receivers) {
		this.receivers = receivers;
	}
}
