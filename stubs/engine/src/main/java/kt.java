/* Stand-in for the game engine: holder of the login screen's greeting and help texts. */
public final class kt {
	public static String jl = "Welcome to RuneScape";
	public static String ky = "If you have upgraded to a Jagex Account, you";
	public static String kj = "need to log in using the <u=ffd200><col=ffd200>Jagex Launcher</col></u> instead.";

	private kt() {
	}
}
