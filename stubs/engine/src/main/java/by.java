/* Stand-in for the game engine: holder of the stored login index (the index times 2070204491; read back times -1968146077). */
public final class by {
	public static int cg;

	private by() {
	}
}
