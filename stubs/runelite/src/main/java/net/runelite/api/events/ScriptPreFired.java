/* Stand-in for RuneLite's ScriptPreFired event. */
package net.runelite.api.events;

public final class ScriptPreFired {
	private final int scriptId;

	public ScriptPreFired(int scriptId) {
		this.scriptId = scriptId;
	}

	public int getScriptId() {
		return scriptId;
	}
}
