/*
 * For NPCs with id 7456 on one world, sets walk animation 2155 to 2154 and switches an idle pose
 * to 2154 when the NPC has moved. Spawn, change and per-client-tick handlers all run this
 * correction, but only while logged in to that world. They share a weak map from NPC to the last
 * local point seen, which is what the movement check compares against.
 */
package net.vellabex.preview;

import java.util.WeakHashMap;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.NPC;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.NpcChanged;
import net.runelite.api.events.NpcSpawned;
import net.runelite.client.eventbus.EventBus;

// On the given world, replaces Perdu's idle walk animation with the walking one
// and switches its idle pose to the walking animation while it moves.
public final class PerduWalkAnimation243
{
	private static final int PERDU = 7456;
	private static final int IDLE = 2155;
	private static final int WALK = 2154;
	/**
	 * A low priority places these handlers after any subscribers with a higher priority.
	 */
	private static final float PRIORITY = -1000;

	private PerduWalkAnimation243()
	{
	}

	public static void install(Client client, EventBus eventBus, int world)
	{
		// Weak keys let NPCs that are no longer referenced drop out without a despawn handler.
		WeakHashMap<NPC, LocalPoint> previous = new WeakHashMap<>();

		eventBus.register(NpcSpawned.class, event ->
		{
			NPC npc = event.getNpc();
			// A freshly spawned NPC starts with no previous point, so it is never compared with a
			// stale position.
			previous.remove(npc);
			if (inWorld(client, world))
			{
				correct(npc, previous);
			}
		}, PRIORITY);

		eventBus.register(NpcChanged.class, event ->
		{
			if (inWorld(client, world))
			{
				correct(event.getNpc(), previous);
			}
		}, PRIORITY);

		eventBus.register(ClientTick.class, event ->
		{
			if (!inWorld(client, world))
			{
				// Cleared on leaving the world so a return does not compare against old positions.
				previous.clear();
				return;
			}

			WorldView topLevel = client.getTopLevelWorldView();
			if (topLevel == null)
			{
				previous.clear();
				return;
			}

			for (NPC npc : topLevel.npcs())
			{
				correct(npc, previous);
			}
		}, PRIORITY);
	}

	private static boolean inWorld(Client client, int world)
	{
		return client.getWorld() == world && client.getGameState() == GameState.LOGGED_IN;
	}

	private static void correct(NPC npc, WeakHashMap<NPC, LocalPoint> previous)
	{
		if (npc.getId() != PERDU)
		{
			// Also drops NPCs whose id changed away from the target.
			previous.remove(npc);
			return;
		}

		if (npc.getWalkAnimation() == IDLE)
		{
			npc.setWalkAnimation(WALK);
		}

		LocalPoint current = npc.getLocalLocation();
		if (current == null)
		{
			previous.remove(npc);
			return;
		}

		// The first sighting only stores a point. A change of world view also skips the
		// comparison, since coordinates differ between views.
		LocalPoint old = previous.put(npc, current);
		if (old == null || old.getWorldView() != current.getWorldView())
		{
			return;
		}

		// For example, a move from (100,200) to (228,200) with pose 2155 and walk 2154 sets pose
		// to 2154. Nothing here sets the pose back.
		if ((old.getX() != current.getX() || old.getY() != current.getY())
			&& npc.getPoseAnimation() == IDLE
			&& npc.getWalkAnimation() == WALK)
		{
			npc.setPoseAnimation(WALK);
		}
	}
}
