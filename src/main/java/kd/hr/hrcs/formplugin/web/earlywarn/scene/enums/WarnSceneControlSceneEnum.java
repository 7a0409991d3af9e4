/*
 * Lists the control scenes that can reference a scene field. Each has a display name that is
 * resolved into the current language when asked.
 */
package kd.hr.hrcs.formplugin.web.earlywarn.scene.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 引用预警场景字段的控制场景
 */
public enum WarnSceneControlSceneEnum {
	DATA_FILTER(new DisplayName("预警数据过滤", "WarnSceneControlSceneEnum_0")),
	COMMON_CONDITION(new DisplayName("常用条件", "WarnSceneControlSceneEnum_1")),
	MSG_SCHEME(new DisplayName("消息", "WarnSceneControlSceneEnum_2")),
	RC_RELATION_SCHEME(new DisplayName("人员范围", "WarnSceneControlSceneEnum_3")),
	/**
	 * RC_RELATION_SCHEME and RC_RELATION_SCENE share the same default text but use different
	 * resource ids, so their translations can differ.
	 */
	RC_RELATION_SCENE(new DisplayName("人员范围", "WarnSceneControlSceneEnum_4"));

	private final DisplayName displayName;

	WarnSceneControlSceneEnum(DisplayName displayName) {
		this.displayName = displayName;
	}

	public DisplayName getDisplayName() {
		return displayName;
	}

	/**
	 * 多语言显示名称
	 */
	public static final class DisplayName {

		private final String text;
		private final String resourceId;

		DisplayName(String text, String resourceId) {
			this.text = text;
			this.resourceId = resourceId;
		}

		public String loadKDString() {
			// The text is the default, and the resource id picks the translation from the
			// hrmp-hrcs-warn-common bundle on each call.
			return ResManager.loadKDString(text, resourceId, "hrmp-hrcs-warn-common", new Object[0]);
		}
	}
}
