/* Stand-in for the game engine: holder of the login screen's two music icons. */
import net.runelite.api.IndexedSprite;

public final class bp {
	public static IndexedSprite[] cs = {EngineSprite.icon(32, new int[] {0, 0x3d3223, 0xd9a520}), EngineSprite.icon(32, new int[] {0, 0x3d3223, 0x8c8c8c})};

	private bp() {
	}
}
