/* Stand-in for RuneLite's WorldRegion. */
package net.runelite.http.api.worlds;

public enum WorldRegion {
	GERMANY
}
