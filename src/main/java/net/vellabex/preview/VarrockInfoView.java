/*
 * Paints a fixed 528×368 Varrock guide dialog with a map of pulsing shop markers and hover labels,
 * a help column, a "Do not show again" checkbox, a status line and close buttons. It borrows
 * TeleportMenuView's frame, panel, bevel, text and wrap helpers and fits the dialog into the
 * viewport the same way, scaled down and centred. There is no hit list: callers map a screen point
 * with the returned Layout, then test it against the fixed rectangles or pass it to shopAt. The
 * time passed to paint drives the marker pulse.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.imageio.ImageIO;

import net.runelite.client.ui.FontManager;

final class VarrockInfoView
{
	static final int WIDTH = 528;
	static final int HEIGHT = 368;
	/**
	 * Dialog-local rectangles that callers test after Layout.local; the map image is stretched
	 * into MAP.
	 */
	static final Rectangle MAP = new Rectangle(12, 43, 308, 275);
	static final Rectangle CHECK = new Rectangle(13, 329, 174, 29);
	static final Rectangle CLOSE = new Rectangle(431, 331, 83, 26);
	static final Rectangle X = new Rectangle(493, 9, 24, 23);
	/**
	 * One full marker pulse lasts 1.6 seconds.
	 */
	static final long MARKER_PULSE_NANOS = 1_600_000_000L;
	private static final BufferedImage MAP_IMAGE = loadMap();
	/**
	 * Positions are in the map image's own pixels and are converted to dialog coordinates by
	 * Shop.marker.
	 */
	private static final List<Shop> SHOPS = List.of(
		new Shop("Range shop", 865, 494),
		new Shop("Melee Store", 808, 257),
		new Shop("Magic Store", 1148, 777),
		new Shop("Tool Store", 442, 595),
		new Shop("Supply Store", 442, 300));

	private record Shop(String label, int x, int y)
	{
		Point marker()
		{
			// Scales image pixels in proportion into MAP using integer division, which truncates
			// toward MAP's top-left.
			return new Point(MAP.x + x * MAP.width / MAP_IMAGE.getWidth(),
				MAP.y + y * MAP.height / MAP_IMAGE.getHeight());
		}
	}

	record Layout(int x, int y, double scale)
	{
		Point local(Point point)
		{
			// Math.floor keeps points left of or above the dialog negative; a plain cast would
			// turn -0.5 into 0 and count it as inside.
			return new Point((int) Math.floor((point.x - x) / scale), (int) Math.floor((point.y - y) / scale));
		}

		boolean contains(Point point)
		{
			// Expects a point already converted by local and tests it against the unscaled dialog
			// size.
			return point.x >= 0 && point.y >= 0 && point.x < WIDTH && point.y < HEIGHT;
		}
	}

	static Layout paint(Graphics2D graphics, Rectangle viewport, Point mouse, boolean checked, boolean saving, String status, long animationNanos)
	{
		// Uses the teleport menu's fit, capped at 1 and centred, but returns null for an empty
		// viewport, so callers must check for null.
		double scale = Math.min(1, Math.min(viewport.width / (double) WIDTH, viewport.height / (double) HEIGHT));
		if (scale <= 0)
		{
			return null;
		}
		Layout layout = new Layout(viewport.x + (int) ((viewport.width - WIDTH * scale) / 2),
			viewport.y + (int) ((viewport.height - HEIGHT * scale) / 2), scale);
		Point local = layout.local(mouse);
		Graphics2D g = (Graphics2D) graphics.create();
		// finally disposes the graphics copy even if painting throws.
		try
		{
			g.clip(viewport);
			g.translate(layout.x(), layout.y());
			g.scale(scale, scale);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			TeleportMenuView.frame(g, WIDTH, HEIGHT);
			g.setFont(FontManager.getRunescapeBoldFont());
			center(g, "VellaBex Info", WIDTH / 2, 26, TeleportMenuView.GOLD);
			button(g, X, local, "X");
			drawGuide(g, local, animationNanos);
			// The checkbox sits 6 pixels below CHECK's top, and the tick's two strokes are placed
			// relative to CHECK too.
			TeleportMenuView.panel(g, CHECK.x, CHECK.y + 6, 16, 16);
			g.setFont(FontManager.getRunescapeFont());
			if (checked)
			{
				g.setColor(TeleportMenuView.GOLD);
				g.drawLine(CHECK.x + 3, CHECK.y + 14, CHECK.x + 7, CHECK.y + 18);
				g.drawLine(CHECK.x + 7, CHECK.y + 18, CHECK.x + 13, CHECK.y + 9);
			}
			TeleportMenuView.text(g, "Do not show again", CHECK.x + 22, CHECK.y + 18, TeleportMenuView.CREAM);
			g.setFont(FontManager.getRunescapeSmallFont());
			// "Saving..." replaces the status text while a save is in progress.
			TeleportMenuView.text(g, saving ? "Saving..." : status, 173, 347, TeleportMenuView.GOLD);
			button(g, CLOSE, local, "Close");
		}
		finally
		{
			g.dispose();
		}
		return layout;
	}

	private static void drawGuide(Graphics2D g, Point local, long animationNanos)
	{
		TeleportMenuView.panel(g, 10, 41, 312, 279);
		g.drawImage(MAP_IMAGE, MAP.x, MAP.y, MAP.width, MAP.height, null);
		// 1 - cos of the cycle phase runs from 0 to 2, so alpha goes from 24 at the start of a
		// cycle to 24 + 86*2 = 196 at 0.8 s. floorMod keeps the phase non-negative for negative
		// times.
		double pulse = 1 - Math.cos(Math.PI * 2 * (Math.floorMod(animationNanos, MARKER_PULSE_NANOS) / (double) MARKER_PULSE_NANOS));
		Color ring = new Color(TeleportMenuView.GOLD.getRed(), TeleportMenuView.GOLD.getGreen(), TeleportMenuView.GOLD.getBlue(), 24 + (int) (86 * pulse));
		for (Shop shop : SHOPS)
		{
			Point marker = shop.marker();
			g.setColor(ring);
			// A fading ring of radius 8 drawn around a solid ring of radius 7.
			g.drawOval(marker.x - 8, marker.y - 8, 16, 16);
			g.setColor(TeleportMenuView.GOLD);
			g.drawOval(marker.x - 7, marker.y - 7, 14, 14);
		}
		TeleportMenuView.panel(g, 329, 41, 189, 279);
		g.setFont(FontManager.getRunescapeBoldFont());
		TeleportMenuView.text(g, "Welcome to Varrock", 339, 63, TeleportMenuView.GOLD);
		g.setFont(FontManager.getRunescapeFont());
		TeleportMenuView.wrap(g, "Hover over the highlighted icons to find the shops.", 339, 90, 167, TeleportMenuView.CREAM);
		g.setFont(FontManager.getRunescapeBoldFont());
		TeleportMenuView.text(g, "Spellbook:", 339, 133, TeleportMenuView.GOLD);
		g.setFont(FontManager.getRunescapeFont());
		TeleportMenuView.text(g, "Home = Varrock", 339, 153, TeleportMenuView.CREAM);
		TeleportMenuView.wrap(g, "Minigame teleport = teleport menu", 339, 172, 167, TeleportMenuView.CREAM);
		g.setFont(FontManager.getRunescapeBoldFont());
		TeleportMenuView.text(g, "Commands", 339, 209, TeleportMenuView.GOLD);
		g.setFont(FontManager.getRunescapeFont());
		TeleportMenuView.text(g, "::info", 339, 231, TeleportMenuView.CREAM);
		TeleportMenuView.text(g, "::presets", 339, 249, TeleportMenuView.CREAM);
		TeleportMenuView.text(g, "::prestige", 339, 267, TeleportMenuView.CREAM);
		g.setFont(FontManager.getRunescapeSmallFont());
		TeleportMenuView.wrap(g, "More commands will be added soon.", 339, 294, 167, TeleportMenuView.CREAM);
		String label = shopAt(local);
		if (label != null)
		{
			g.setFont(FontManager.getRunescapeFont());
			int width = g.getFontMetrics().stringWidth(label) + 12;
			// Placed 10 pixels below and right of the mouse, pulled left so the right edge stays 8
			// pixels inside the dialog. y is capped at 292, so the 22-pixel box ends by 314,
			// inside the map panel.
			int x = Math.min(local.x + 10, WIDTH - width - 8);
			int y = Math.min(local.y + 10, 292);
			TeleportMenuView.panel(g, x, y, width, 22);
			TeleportMenuView.text(g, label, x + 6, y + 15, TeleportMenuView.CREAM);
		}
	}

	/**
	 * Takes a dialog-local point and returns null outside MAP. Otherwise it returns the first shop
	 * in SHOPS order whose marker lies within 8 pixels (squared distance 64), matching the outer
	 * ring.
	 */
	static String shopAt(Point map)
	{
		if (!MAP.contains(map))
		{
			return null;
		}
		return SHOPS.stream()
			.filter(shop -> shop.marker().distanceSq(map) <= 64)
			.findFirst()
			.map(Shop::label)
			.orElse(null);
	}

	/**
	 * Highlights on hover only and records nothing; callers test the same fixed rectangle.
	 */
	private static void button(Graphics2D g, Rectangle bounds, Point mouse, String label)
	{
		g.setColor(bounds.contains(mouse) ? new Color(111, 83, 41) : new Color(67, 55, 36));
		g.fill(bounds);
		TeleportMenuView.bevel(g, bounds.x, bounds.y, bounds.width, bounds.height, new Color(135, 112, 69), new Color(23, 20, 14));
		g.setFont(FontManager.getRunescapeFont());
		center(g, label, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2 + 4, TeleportMenuView.GOLD);
	}

	private static void center(Graphics2D g, String label, int x, int y, Color color)
	{
		TeleportMenuView.text(g, label, x - g.getFontMetrics().stringWidth(label) / 2, y, color);
	}

	/**
	 * Loaded once in the static initialiser. A missing or unreadable image becomes
	 * IllegalStateException and stops the class from initialising.
	 */
	private static BufferedImage loadMap()
	{
		try (InputStream stream = VarrockInfoView.class.getResourceAsStream("/varrock-info-map.png"))
		{
			if (stream == null)
			{
				throw new IllegalStateException("Missing Varrock guide map");
			}
			return ImageIO.read(stream);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot read Varrock guide map", e);
		}
	}
}
