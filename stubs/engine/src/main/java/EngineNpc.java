/* Stand-in for the game engine: an NPC in the top-level world view; it is also its own composition (id, models, configs). */
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;

final class EngineNpc implements NPC, NPCComposition {
	final int index;
	private final EngineWorld world;
	int id, x, y, plane, walk = -1, idle = -1, pose = -1;
	int[] models = {}, configs = {};

	EngineNpc(int index, EngineWorld world) {
		this.index = index;
		this.world = world;
	}

	@Override
	public int getId() {
		return id;
	}

	/**
	 * In this stub the NPC is returned as its own composition, unlike RuneLite, where the
	 * composition is a separate definition object.
	 */
	@Override
	public NPCComposition getComposition() {
		return this;
	}

	@Override
	public int[] getModels() {
		return models.clone();
	}

	@Override
	public int[] getConfigs() {
		return configs.clone();
	}

	@Override
	public WorldView getWorldView() {
		return world;
	}

	@Override
	public WorldPoint getWorldLocation() {
		return new WorldPoint(x, y, plane);
	}

	@Override
	public LocalPoint getLocalLocation() {
		return world.local(x, y);
	}

	@Override
	public int getIdlePoseAnimation() {
		return idle;
	}

	@Override
	public void setIdlePoseAnimation(int animation) {
		idle = animation;
		System.out.println("engine: npc " + index + " idle " + animation);
	}

	@Override
	public int getPoseAnimation() {
		return pose;
	}

	@Override
	public void setPoseAnimation(int animation) {
		pose = animation;
		System.out.println("engine: npc " + index + " pose " + animation);
	}

	@Override
	public int getWalkAnimation() {
		return walk;
	}

	@Override
	public void setWalkAnimation(int animation) {
		walk = animation;
		System.out.println("engine: npc " + index + " walk " + animation);
	}
}
