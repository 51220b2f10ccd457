/* Stand-in for RuneLite's NpcChanged event. */
package net.runelite.api.events;

import net.runelite.api.NPC;

public final class NpcChanged {
	private final NPC npc;

	public NpcChanged(NPC npc) {
		this.npc = npc;
	}

	public NPC getNpc() {
		return npc;
	}
}
