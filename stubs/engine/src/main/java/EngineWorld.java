/* Stand-in for the game engine: the loaded area (the top-level world view), its NPCs and the local player. */
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.runelite.api.NPC;
import net.runelite.api.Player;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;

final class EngineWorld implements WorldView {
	/** Tiles a side of the loaded scene. */
	static final int SIZE = 104;

	final Map<Integer, EngineNpc> npcs = new LinkedHashMap<>();
	final Local player = new Local();
	private int baseX, baseY, plane;
	private boolean instance;
	private Object scene;

	EngineWorld(int x, int y, int plane) {
		player.x = x;
		player.y = y;
		load(plane);
	}

	/** Loads a new scene around the local player: new base (six chunks before its chunk) and a new scene object. */
	void load(int plane) {
		baseX = ((player.x >> 3) - 6) << 3;
		baseY = ((player.y >> 3) - 6) << 3;
		this.plane = plane;
		scene = new Object();
	}

	/** Moves the local player, loading a new scene if the tile is outside this one or on another plane. */
	void move(int x, int y, int plane) {
		player.x = x;
		player.y = y;
		if (plane != this.plane || !contains(x, y)) load(plane);
	}

	boolean contains(int x, int y) {
		return x >= baseX && x < baseX + SIZE && y >= baseY && y < baseY + SIZE;
	}

	LocalPoint local(int x, int y) {
		return new LocalPoint((x - baseX) * 128 + 64, (y - baseY) * 128 + 64, this);
	}

	void setInstance(boolean instance) {
		this.instance = instance;
	}

	@Override
	public Iterable<? extends NPC> npcs() {
		return List.copyOf(npcs.values());
	}

	@Override
	public boolean isInstance() {
		return instance;
	}

	@Override
	public Object getScene() {
		return scene;
	}

	@Override
	public int getBaseX() {
		return baseX;
	}

	@Override
	public int getBaseY() {
		return baseY;
	}

	@Override
	public int getPlane() {
		return plane;
	}

	/** The local player, standing on a world tile of this view. */
	final class Local implements Player {
		int x, y;

		@Override
		public LocalPoint getLocalLocation() {
			return local(x, y);
		}

		@Override
		public WorldView getWorldView() {
			return EngineWorld.this;
		}
	}
}
