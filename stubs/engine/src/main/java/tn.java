/* Stand-in for the game engine: holder of the login title button sprite. */
import net.runelite.api.IndexedSprite;

public final class tn {
	public static IndexedSprite cb = EngineSprite.panel(147, 41, new int[] {0, 0x0f0d0a, 0x6b5a3c, 0x3d3223, 0x372d20});

	private tn() {
	}
}
