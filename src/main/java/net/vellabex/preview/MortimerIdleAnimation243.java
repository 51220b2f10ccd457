/*
 * Gives NPC 16175 the idle pose animation 14462 when it has none, on a single world while logged
 * in. Spawn and change events fix an NPC as it appears, and each client tick rescans every NPC in
 * the top-level world view. correct applies only to an NPC on the fixed tile outside instances
 * whose composition has exactly the one expected model and no configs. Because it checks for a
 * missing idle pose first, repeated calls leave an already fixed NPC untouched.
 */
package net.vellabex.preview;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.WorldView;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.NpcChanged;
import net.runelite.api.events.NpcSpawned;
import net.runelite.client.eventbus.EventBus;

/**
 * Gives the Mortimer NPC on its fixed tile an idle animation when it has none.
 */
public final class MortimerIdleAnimation243 {
	private static final int MORTIMER = 16175;
	private static final int MODEL = 61792;
	private static final int IDLE = 14462;
	private static final WorldPoint TILE = new WorldPoint(2589, 8614, 0);
	/**
	 * All three listeners register with this low priority, -1000.
	 */
	private static final float PRIORITY = -1000f;

	private MortimerIdleAnimation243() {
	}

	public static void install(Client client, EventBus bus, int world) {
		bus.register(NpcSpawned.class, e -> { if (inWorld(client, world)) correct(e.getNpc(), client.getTopLevelWorldView()); }, PRIORITY);
		bus.register(NpcChanged.class, e -> { if (inWorld(client, world)) correct(e.getNpc(), client.getTopLevelWorldView()); }, PRIORITY);
		// The per-tick rescan sets the pose again whenever the NPC is seen without one.
		bus.register(ClientTick.class, e -> {
			if (!inWorld(client, world)) return;
			WorldView view = client.getTopLevelWorldView();
			if (view == null) return;
			for (var npc : view.npcs()) correct(npc, view);
		}, PRIORITY);
	}

	private static boolean inWorld(Client client, int world) {
		return client.getWorld() == world && client.getGameState() == GameState.LOGGED_IN;
	}

	private static void correct(NPC npc, WorldView view) {
		// Filters out everything but the right NPC id, with no idle pose, in the given
		// non-instanced view, standing on TILE.
		if (npc.getId() != MORTIMER || npc.getIdlePoseAnimation() != -1 || view == null
			|| npc.getWorldView() != view || view.isInstance() || !TILE.equals(npc.getWorldLocation())) {
			return;
		}
		NPCComposition composition = npc.getComposition();
		if (composition == null || composition.getId() != MORTIMER) return;
		int[] models = composition.getModels();
		int[] configs = composition.getConfigs();
		// Any other model list, or any config entries, leaves the NPC unchanged.
		if (models == null || models.length != 1 || models[0] != MODEL
			|| (configs != null && configs.length != 0)) {
			return;
		}
		npc.setIdlePoseAnimation(IDLE);
	}
}
