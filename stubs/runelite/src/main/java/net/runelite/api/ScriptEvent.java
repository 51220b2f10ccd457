/* Stand-in for RuneLite's ScriptEvent: a client script run that may send packets. */
package net.runelite.api;

public interface ScriptEvent {
	ScriptEvent setCanSendPackets(boolean canSendPackets);

	void run();

	interface Builder {
		ScriptEvent build();
	}
}
