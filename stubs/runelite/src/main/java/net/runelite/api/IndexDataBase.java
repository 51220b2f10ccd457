/* Stand-in for RuneLite's IndexDataBase: an engine cache index, handed back to getSprites. */
package net.runelite.api;

public interface IndexDataBase {
}
