/* Stand-in for RuneLite's ScriptPostFired event. */
package net.runelite.api.events;

public final class ScriptPostFired {
	private final int scriptId;

	public ScriptPostFired(int scriptId) {
		this.scriptId = scriptId;
	}

	public int getScriptId() {
		return scriptId;
	}
}
