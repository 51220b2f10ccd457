/* Stand-in for RuneLite's WidgetInfo: the named components the client looks up, as group and child. */
package net.runelite.api.widgets;

public enum WidgetInfo {
	BANK_EQUIPMENT_CONTAINER(12, 77),
	BANK_EQUIPMENT_BUTTON(12, 114),
	FIXED_VIEWPORT_INVENTORY_CONTAINER(548, 97),
	RESIZABLE_VIEWPORT_INVENTORY_PARENT(161, 97),
	RESIZABLE_VIEWPORT_BOTTOM_LINE_INVENTORY_PARENT(164, 97),
	CHATBOX(162, 1),
	RESIZABLE_VIEWPORT_CHATBOX_PARENT(161, 96),
	RESIZABLE_VIEWPORT_BOTTOM_LINE_CHATBOX_PARENT(164, 96),
	CHATBOX_INPUT(162, 55),
	CHATBOX_FULL_INPUT(162, 42),
	CHATBOX_GE_SEARCH_RESULTS(162, 53),
	DIALOG_OPTION(219, 1),
	DIALOG_NPC_TEXT(231, 6),
	DIALOG_PLAYER_TEXT(217, 6),
	DIALOG_SPRITE(193, 2);

	private final int groupId, childId;

	WidgetInfo(int groupId, int childId) {
		this.groupId = groupId;
		this.childId = childId;
	}

	public int getPackedId() {
		return groupId << 16 | childId;
	}
}
