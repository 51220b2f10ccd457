/* Stand-in for RuneLite's WorldPoint: a tile in the world. */
package net.runelite.api.coords;

public record WorldPoint(int x, int y, int plane) {
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getPlane() {
		return plane;
	}
}
