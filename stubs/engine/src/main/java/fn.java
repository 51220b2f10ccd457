/* Stand-in for the game engine: holder of the login title box sprite. */
import net.runelite.api.IndexedSprite;

public final class fn {
	public static IndexedSprite cc = EngineSprite.panel(360, 200, new int[] {0, 0x0f0d0a, 0x4a3b2a, 0x2b2319, 0x251e16});

	private fn() {
	}
}
