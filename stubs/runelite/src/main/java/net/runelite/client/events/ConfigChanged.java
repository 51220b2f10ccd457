/* Stand-in for RuneLite's ConfigChanged event. */
package net.runelite.client.events;

public final class ConfigChanged {
	private final String group;

	public ConfigChanged(String group) {
		this.group = group;
	}

	public String getGroup() {
		return group;
	}
}
