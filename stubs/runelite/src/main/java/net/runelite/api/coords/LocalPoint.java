/* Stand-in for RuneLite's LocalPoint: a position in a world view's scene (128 units a tile). */
package net.runelite.api.coords;

import java.util.Objects;

import net.runelite.api.WorldView;

public final class LocalPoint {
	private final int x, y;
	/**
	 * RuneLite's keeps the world view's id; this keeps the object, compared by identity.
	 */
	private final WorldView worldView;

	public LocalPoint(int x, int y, WorldView worldView) {
		this.x = x;
		this.y = y;
		this.worldView = worldView;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getSceneX() {
		return x >> 7;
	}

	public int getSceneY() {
		return y >> 7;
	}

	public WorldView getWorldView() {
		return worldView;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LocalPoint point && point.x == x && point.y == y && point.worldView == worldView;
	}

	@Override
	public int hashCode() {
		return Objects.hash(x, y, System.identityHashCode(worldView));
	}
}
