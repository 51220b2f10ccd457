/* Stand-in for RuneLite's NPCComposition. */
package net.runelite.api;

public interface NPCComposition {
	int getId();

	int[] getModels();

	int[] getConfigs();
}
