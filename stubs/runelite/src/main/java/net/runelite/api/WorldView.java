/* Stand-in for RuneLite's WorldView: the loaded area and its NPCs. */
package net.runelite.api;

public interface WorldView {
	Iterable<? extends NPC> npcs();

	boolean isInstance();

	Object getScene();

	int getBaseX();

	int getBaseY();

	int getPlane();
}
