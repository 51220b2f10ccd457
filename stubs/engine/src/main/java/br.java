/* Stand-in for the game engine: holder of the login title logo sprite. */
import net.runelite.api.IndexedSprite;

public final class br {
	public static IndexedSprite ct = EngineSprite.panel(120, 60, new int[] {0, 0x3a1d05, 0xd9a520, 0x8c5a12, 0x7a4e10});

	private br() {
	}
}
