/* Stand-in for the game engine: holder of the login large button sprite. */
import net.runelite.api.IndexedSprite;

public final class abe {
	public static IndexedSprite cy = EngineSprite.panel(200, 41, new int[] {0, 0x0f0d0a, 0x6b5a3c, 0x3d3223, 0x372d20});

	private abe() {
	}
}
