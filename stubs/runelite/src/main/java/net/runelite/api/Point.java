/* Stand-in for RuneLite's Point: a canvas position. */
package net.runelite.api;

public final class Point {
	private final int x, y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
