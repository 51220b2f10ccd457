/*
 * Paints a fixed 512×334 teleport menu from a TeleportMenuModel into any Graphics2D, scaled down
 * to fit a viewport, and records clickable regions as it paints. One paint call draws the frame,
 * search box, category list, a scrolling destination list, a details pane and the bottom buttons.
 * Each enabled control adds a Hit in menu-local coordinates. The returned Layout holds the origin
 * and scale, so a caller can map a later screen point into the same coordinates and look it up
 * among the hits. Painting also writes back to the model by clamping its scroll offset, and the
 * static drawing helpers are shared with VarrockInfoView.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.runelite.client.ui.FontManager;

final class TeleportMenuView
{
	/**
	 * Unscaled menu size; every coordinate in paint is in this space, and paint only ever shrinks
	 * it.
	 */
	static final int WIDTH = 512;
	static final int HEIGHT = 334;
	/**
	 * Row height is 21 from y 80, so nine rows end at 269, inside the 76..279 list panel.
	 */
	static final int VISIBLE_ROWS = 9;
	static final Color GOLD = new Color(255, 152, 31);
	static final Color CREAM = new Color(238, 224, 188);
	private static final String[] CATEGORIES = {"Favourites", "Bosses", "Dungeons", "Cities", "Skilling", "Monsters", "Wilderness"};
	/**
	 * Loaded in the static initialiser, so a missing or unreadable resource makes the class fail
	 * to initialise rather than paint without a background.
	 */
	private static final BufferedImage TEXTURE = loadTexture();

	/**
	 * A clickable region in menu-local coordinates. The key is "-" when the action needs no
	 * argument, the row index for "category", a signed step for "scroll", and a destination key
	 * for "select", "favorite" and "teleport".
	 */
	record Hit(Rectangle bounds, String action, String key)
	{
	}

	/**
	 * local reverses paint's translate-then-scale: with x = 100 and scale 0.5, a mouse x of 150
	 * maps to local x 100. token is the model's active entry token, or empty when there is none.
	 */
	record Layout(int x, int y, double scale, String token, List<Hit> hits)
	{
		Point local(int mx, int my)
		{
			return new Point((int) ((mx - x) / scale), (int) ((my - y) / scale));
		}
	}

	/**
	 * Overloads that fill in a full-screen viewport, no requested position and an unfocused search
	 * box.
	 */
	static Layout paint(Graphics2D g, int screenWidth, int screenHeight, TeleportMenuModel model, Point mouse)
	{
		return paint(g, new Rectangle(0, 0, screenWidth, screenHeight), model, mouse);
	}

	static Layout paint(Graphics2D g, Rectangle viewport, TeleportMenuModel model, Point mouse)
	{
		return paint(g, viewport, model, mouse, null);
	}

	static Layout paint(Graphics2D g, Rectangle viewport, TeleportMenuModel model, Point mouse, Point desiredPosition)
	{
		return paint(g, viewport, model, mouse, desiredPosition, false);
	}

	static Layout paint(Graphics2D graphics, Rectangle viewport, TeleportMenuModel model, Point mouse, Point desiredPosition, boolean searchFocused)
	{
		// Fits the menu inside the viewport but caps the scale at 1, so the menu shrinks and never
		// grows. A 256×400 viewport gives min(1, 0.5, 1.198) = 0.5.
		double scale = Math.min(1, Math.min(viewport.width / (double) WIDTH, viewport.height / (double) HEIGHT));
		// An empty viewport yields a Layout with no hits, so no click can match.
		if (scale <= 0)
		{
			return new Layout(viewport.x, viewport.y, 1, "", List.of());
		}
		// Centres the scaled menu. A requested position replaces this and is clamped so the whole
		// scaled menu stays inside the viewport.
		int x = viewport.x + (int) ((viewport.width - WIDTH * scale) / 2);
		int y = viewport.y + (int) ((viewport.height - HEIGHT * scale) / 2);
		if (desiredPosition != null)
		{
			x = Math.max(viewport.x, Math.min(desiredPosition.x, viewport.x + viewport.width - (int) (WIDTH * scale)));
			y = Math.max(viewport.y, Math.min(desiredPosition.y, viewport.y + viewport.height - (int) (HEIGHT * scale)));
		}
		// Draws on a copy so the clip, transform and hints never reach the caller's Graphics2D;
		// the copy is disposed at the end.
		Graphics2D g = (Graphics2D) graphics.create();
		g.clip(viewport);
		g.translate(x, y);
		g.scale(scale, scale);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		// Same mapping as Layout.local, so hover tests below compare against unscaled rectangles.
		Point local = new Point((int) ((mouse.x - x) / scale), (int) ((mouse.y - y) / scale));
		List<Hit> hits = new ArrayList<>();
		frame(g, WIDTH, HEIGHT);
		g.setFont(FontManager.getRunescapeBoldFont());
		String title = "VellaBex Teleports";
		text(g, title, (WIDTH - g.getFontMetrics().stringWidth(title)) / 2, 25, GOLD);
		button(g, hits, local, 478, 9, 23, 23, "X", "close", "-", true);
		button(g, hits, local, 448, 9, 23, 23, "R", "reset", "-", true);
		// The search box is always clickable, while buttons register a Hit only when enabled.
		hits.add(new Hit(new Rectangle(10, 39, 492, 29), "search", "-"));
		panel(g, 10, 39, 492, 29);
		g.setFont(FontManager.getRunescapeFont());
		if (searchFocused)
		{
			g.setColor(GOLD);
			g.drawRect(11, 40, 489, 26);
		}
		// The placeholder shows for an empty query, and the caret bar is appended only to a real
		// query while focused.
		String query = model.query.isEmpty() ? "Search destinations..." : model.query;
		if (searchFocused && !model.query.isEmpty())
		{
			query += "|";
		}
		clipped(g, query, 18, 59, 474, CREAM);
		panel(g, 10, 76, 103, 203);
		panel(g, 119, 76, 220, 203);
		panel(g, 345, 76, 157, 203);
		for (int index = 0; index < CATEGORIES.length; index++)
		{
			// Rows step by 24 from y 81, so the seventh ends at 81 + 6*24 + 23 = 248, inside the
			// left panel.
			int rowY = 81 + index * 24;
			Rectangle bounds = new Rectangle(14, rowY, 95, 23);
			if (model.category == index || bounds.contains(local))
			{
				g.setColor(new Color(92, 71, 37));
				g.fill(bounds);
			}
			hits.add(new Hit(bounds, "category", Integer.toString(index)));
			g.setFont(FontManager.getRunescapeFont());
			text(g, CATEGORIES[index], 20, rowY + 17, model.category == index ? GOLD : CREAM);
		}
		List<TeleportMenuModel.Destination> visible = model.visible();
		TeleportMenuModel.Destination selected = model.selection();
		// Writes back to the model so the last page stays full when the list shrinks. Twelve
		// visible destinations allow offsets 0 to 3; nine or fewer force 0.
		model.offset = Math.min(model.offset, Math.max(0, visible.size() - VISIBLE_ROWS));
		for (int row = 0; row < VISIBLE_ROWS && model.offset + row < visible.size(); row++)
		{
			TeleportMenuModel.Destination destination = visible.get(model.offset + row);
			int rowY = 80 + row * 21;
			Rectangle bounds = new Rectangle(123, rowY, 198, 21);
			// A row is highlighted when it is the selection or when it is hovered.
			if (destination.key().equals(model.selected) || bounds.contains(local))
			{
				g.setColor(new Color(91, 70, 37));
				g.fill(bounds);
			}
			g.setFont(FontManager.getRunescapeFont());
			clipped(g, destination.name(), 128, rowY + 15, 164, destination.available() ? CREAM : new Color(147, 139, 121));
			star(g, 309, rowY + 11, destination.favorite());
			// The 23-pixel star strip and the 175-pixel select strip meet at x 298 without
			// overlapping, so one click maps to only one of them.
			hits.add(new Hit(new Rectangle(298, rowY, 23, 21), "favorite", destination.key()));
			hits.add(new Hit(new Rectangle(123, rowY, 175, 21), "select", destination.key()));
		}
		if (visible.isEmpty())
		{
			g.setFont(FontManager.getRunescapeSmallFont());
			text(g, "No destinations found.", 128, 103, CREAM);
		}
		// The scroll buttons carry their step as the key and are always enabled.
		button(g, hits, local, 323, 80, 12, 16, "^", "scroll", "-1", true);
		button(g, hits, local, 323, 258, 12, 16, "v", "scroll", "1", true);
		// The thumb is the visible fraction of a 158-pixel track, at least 16 high. With 18
		// destinations it is 158*9/18 = 79, and offset 9 puts its top at 98 + 79*9/9 = 177. With
		// nine or fewer, the divisor becomes 1 and the offset is 0, so the thumb sits at 98.
		int thumbHeight = Math.max(16, 158 * Math.min(VISIBLE_ROWS, visible.size()) / Math.max(1, visible.size()));
		int thumbY = 98 + (158 - thumbHeight) * model.offset / Math.max(1, visible.size() - VISIBLE_ROWS);
		g.setColor(new Color(112, 94, 55));
		g.fillRect(325, thumbY, 8, thumbHeight);
		if (selected != null)
		{
			// Clips the wrapped name and description to the details box so they cannot run into
			// the availability lines; the clip is restored afterwards.
			Shape previousClip = g.getClip();
			g.clipRect(353, 84, 141, 145);
			g.setFont(FontManager.getRunescapeBoldFont());
			wrap(g, selected.name(), 353, 99, 141, GOLD);
			g.setFont(FontManager.getRunescapeSmallFont());
			wrap(g, selected.description(), 353, 143, 141, CREAM);
			g.setClip(previousClip);
			text(g, selected.available() ? "Available" : "Unavailable", 353, 250, selected.available() ? new Color(130, 200, 87) : new Color(215, 130, 96));
			// Wilderness category flag
			if ((selected.categories() & 0x20) != 0)
			{
				text(g, "Wilderness destination", 353, 268, new Color(238, 131, 91));
			}
		}
		String previous = model.previousName();
		// Drawn with an empty label; its two text lines are painted on top. It registers only with
		// a previous name and while not busy.
		button(g, hits, local, 182, 286, 157, 35, "", "previous", "-", !previous.isEmpty() && !model.busy);
		g.setFont(FontManager.getRunescapeSmallFont());
		text(g, "Previous teleport", 190, 299, GOLD);
		clipped(g, previous.isEmpty() ? "None yet" : previous, 190, 314, 141, CREAM);
		// With no selection the key is "-", but the button is then disabled and adds no Hit.
		button(g, hits, local, 345, 286, 157, 35, model.busy ? "Please wait..." : "Teleport", "teleport", selected == null ? "-" : selected.key(), selected != null && selected.available() && !model.busy);
		if (!model.status.isBlank())
		{
			g.setFont(FontManager.getRunescapeSmallFont());
			clipped(g, model.status, 14, 332, 484, CREAM);
		}
		// Tooltips come last so they overlay everything. The reset tooltip depends only on hover,
		// not on the button's Hit.
		if (new Rectangle(448, 9, 23, 23).contains(local))
		{
			panel(g, 368, 34, 130, 24);
			g.setFont(FontManager.getRunescapeSmallFont());
			text(g, "Reset position", 376, 51, CREAM);
		}
		if (!previous.isEmpty() && new Rectangle(182, 286, 157, 35).contains(local))
		{
			panel(g, 179, 225, 320, 54);
			g.setFont(FontManager.getRunescapeSmallFont());
			Shape previousClip = g.getClip();
			g.clipRect(185, 230, 308, 44);
			wrap(g, previous, 185, 244, 308, CREAM);
			g.setClip(previousClip);
		}
		g.dispose();
		// Hits are frozen into an unmodifiable copy before being handed out.
		return new Layout(x, y, scale, model.active == null ? "" : model.active.token(), List.copyOf(hits));
	}

	/**
	 * Drops trailing characters one at a time until the text fits, with no ellipsis; if nothing
	 * fits, it draws an empty string.
	 */
	private static void clipped(Graphics2D g, String label, int x, int y, int width, Color color)
	{
		String output = label;
		while (!output.isEmpty() && g.getFontMetrics().stringWidth(output) > width)
		{
			output = output.substring(0, output.length() - 1);
		}
		text(g, output, x, y, color);
	}

	static void frame(Graphics2D g, int width, int height)
	{
		// TexturePaint tiles from the current origin, which after paint's translate is the menu's
		// top-left corner.
		g.setPaint(new TexturePaint(TEXTURE, new Rectangle(0, 0, TEXTURE.getWidth(), TEXTURE.getHeight())));
		g.fillRect(0, 0, width, height);
		bevel(g, 0, 0, width, height, new Color(115, 104, 78), new Color(24, 21, 17));
		// The outer bevel is light on top and the inner one dark on top, giving a raised rim
		// around a sunken edge.
		bevel(g, 4, 4, width - 8, height - 8, new Color(62, 56, 43), new Color(119, 104, 74));
	}

	/**
	 * Translucent dark fill at alpha 205 of 255 with a sunken two-pixel edge.
	 */
	static void panel(Graphics2D g, int x, int y, int width, int height)
	{
		g.setColor(new Color(20, 18, 14, 205));
		g.fillRect(x, y, width, height);
		bevel(g, x, y, width, height, new Color(20, 18, 13), new Color(116, 101, 69));
	}

	/**
	 * Greyed when disabled, hover colour only when enabled, and a Hit only when enabled. The label
	 * baseline assumes a font about 12 pixels tall.
	 */
	private static void button(Graphics2D g, List<Hit> hits, Point local, int x, int y, int width, int height, String label, String action, String key, boolean enabled)
	{
		Rectangle bounds = new Rectangle(x, y, width, height);
		g.setColor(enabled && bounds.contains(local) ? new Color(111, 83, 41) : new Color(67, 55, 36));
		g.fillRect(x, y, width, height);
		bevel(g, x, y, width, height, new Color(135, 112, 69), new Color(23, 20, 14));
		g.setFont(FontManager.getRunescapeFont());
		text(g, label, x + (width - g.getFontMetrics().stringWidth(label)) / 2, y + (height + 12) / 2 - 2, enabled ? GOLD : new Color(139, 128, 106));
		if (enabled)
		{
			hits.add(new Hit(bounds, action, key));
		}
	}

	/**
	 * Two one-pixel passes, each one pixel further in, with light on the top and left and dark on
	 * the bottom and right. The -1 keeps the lines within width and height.
	 */
	static void bevel(Graphics2D g, int x, int y, int width, int height, Color light, Color dark)
	{
		for (int index = 0; index < 2; index++)
		{
			g.setColor(light);
			g.drawLine(x + index, y + index, x + width - index - 1, y + index);
			g.drawLine(x + index, y + index, x + index, y + height - index - 1);
			g.setColor(dark);
			g.drawLine(x + index, y + height - index - 1, x + width - index - 1, y + height - index - 1);
			g.drawLine(x + width - index - 1, y + index, x + width - index - 1, y + height - index - 1);
		}
	}

	/**
	 * One-pixel black drop shadow down and to the right, under the coloured text.
	 */
	static void text(Graphics2D g, String value, int x, int y, Color color)
	{
		g.setColor(Color.BLACK);
		g.drawString(value, x + 1, y + 1);
		g.setColor(color);
		g.drawString(value, x, y);
	}

	/**
	 * Greedy wrap on single spaces with a 17-pixel line step. A word wider than the width still
	 * gets its own line unbroken, and an empty value draws one empty line. The line count is
	 * unbounded, so callers clip.
	 */
	static void wrap(Graphics2D g, String value, int x, int y, int width, Color color)
	{
		String line = "";
		for (String word : value.split(" "))
		{
			if (!line.isEmpty() && g.getFontMetrics().stringWidth(line + " " + word) > width)
			{
				text(g, line, x, y, color);
				y += 17;
				line = "";
			}
			line += (line.isEmpty() ? "" : " ") + word;
		}
		text(g, line, x, y, color);
	}

	private static void star(Graphics2D g, int cx, int cy, boolean fill)
	{
		// Ten offsets around the centre trace a five-pointed star about 20 pixels across. The
		// arrays are fresh each call, so shifting them in place stays local.
		int[] px = {0, 3, 10, 5, 6, 0, -6, -5, -10, -3};
		int[] py = {-10, -3, -3, 2, 9, 5, 9, 2, -3, -3};
		for (int index = 0; index < px.length; index++)
		{
			px[index] += cx;
			py[index] += cy;
		}
		g.setColor(fill ? new Color(255, 192, 53) : new Color(119, 107, 79));
		if (fill)
		{
			g.fillPolygon(px, py, px.length);
		}
		else
		{
			g.drawPolygon(px, py, px.length);
		}
	}

	/**
	 * Cuts a 64×64 tile from the bundled interface image; a missing resource or a read failure
	 * becomes IllegalStateException.
	 */
	private static BufferedImage loadTexture()
	{
		String path = "/net/runelite/client/plugins/interfacestyles/2005/1031.png";
		try (InputStream input = TeleportMenuView.class.getResourceAsStream(path))
		{
			if (input == null)
			{
				throw new IllegalStateException("Missing bundled RuneScape interface texture");
			}
			return ImageIO.read(input).getSubimage(42, 42, 64, 64);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
