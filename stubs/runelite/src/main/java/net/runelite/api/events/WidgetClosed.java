/* Stand-in for RuneLite's WidgetClosed event. */
package net.runelite.api.events;

public final class WidgetClosed {
	private final int groupId;

	public WidgetClosed(int groupId) {
		this.groupId = groupId;
	}

	public int getGroupId() {
		return groupId;
	}
}
