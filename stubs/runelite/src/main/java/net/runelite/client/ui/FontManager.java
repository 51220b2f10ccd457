/* Stand-in for RuneLite's FontManager: three fonts made from Java's logical fonts. */
package net.runelite.client.ui;

import java.awt.Font;

public final class FontManager {
	private static final Font REGULAR = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private static final Font BOLD = REGULAR.deriveFont(Font.BOLD);
	private static final Font SMALL = REGULAR.deriveFont(10f);

	private FontManager() {
	}

	public static Font getRunescapeFont() {
		return REGULAR;
	}

	public static Font getRunescapeBoldFont() {
		return BOLD;
	}

	public static Font getRunescapeSmallFont() {
		return SMALL;
	}
}
