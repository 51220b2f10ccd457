/* Stand-in for RuneLite's WorldResult: a world list. */
package net.runelite.http.api.worlds;

import java.util.List;

public class WorldResult {
	private List<World> worlds;

	public List<World> getWorlds() {
		return worlds;
	}

	public void setWorlds(List<World> worlds) {
		this.worlds = worlds;
	}
}
