/* Stand-in for RuneLite's NPC. */
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

/**
 * Not an Actor here, unlike RuneLite's NPC.
 */
public interface NPC {
	int getId();

	NPCComposition getComposition();

	WorldView getWorldView();

	WorldPoint getWorldLocation();

	LocalPoint getLocalLocation();

	int getIdlePoseAnimation();

	void setIdlePoseAnimation(int animation);

	int getPoseAnimation();

	void setPoseAnimation(int animation);

	int getWalkAnimation();

	void setWalkAnimation(int animation);
}
