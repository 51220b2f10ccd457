/* Stand-in for RuneLite's ItemComposition. */
package net.runelite.api;

public interface ItemComposition {
	String getName();
}
