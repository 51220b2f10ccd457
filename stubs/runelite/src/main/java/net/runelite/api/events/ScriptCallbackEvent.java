/* Stand-in for RuneLite's ScriptCallbackEvent: a named callback from a running client script. */
package net.runelite.api.events;

public final class ScriptCallbackEvent {
	private final String eventName;

	public ScriptCallbackEvent(String eventName) {
		this.eventName = eventName;
	}

	public String getEventName() {
		return eventName;
	}
}
