/*
 * Draws a fixed 510x332 preset-management panel onto a caller's Graphics2D, scaled down to fit the
 * canvas, and records every clickable region as a Hit in panel-local coordinates. paint is the
 * single entry point. It works out scale and position and converts the raw mouse into local
 * coordinates once. It then runs the draw helpers in a fixed order: frame, preview slots, preset
 * list, action buttons, status line, and finally either a tooltip or a modal dialog. Each helper
 * appends to one shared hits list, and the returned Layout carries the same origin and scale, so
 * the caller can map later mouse events back through local and hit.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.util.AsyncBufferedImage;

final class PresetView
{
	/**
	 * Unscaled design size of the panel; every rectangle in this class is expressed in this
	 * coordinate space.
	 */
	static final int WIDTH = 510, HEIGHT = 332;
	static final Color GOLD = new Color(255, 152, 31), CREAM = new Color(238, 224, 188);
	private static final Color MUTED = new Color(169, 156, 133), WARNING = new Color(246, 164, 124);
	/**
	 * Bounds of the middle saved-preset column; paint reuses its x and width for that column's
	 * panel.
	 */
	static final Rectangle LIST = new Rectangle(168, 36, 158, 248);
	private static final Rectangle SEARCH = new Rectangle(175, 52, 144, 21);
	/**
	 * Loaded once during class initialization; if the resource cannot be read, resource throws
	 * IllegalStateException and class initialization fails.
	 */
	private static final BufferedImage TEXTURE = texture();

	/**
	 * A clickable region with an action name and an integer argument, such as a slot index, a
	 * preset slot, a scroll direction, or 0.
	 */
	record Hit(Rectangle bounds, String action, int value)
	{
	}

	/**
	 * Screen origin and scale of one painted frame, plus the hits recorded while painting it.
	 */
	record Layout(int x, int y, double scale, List<Hit> hits)
	{
		/**
		 * Inverts the translate-then-scale transform applied in paint. floor is used instead of a
		 * cast so that points just above or left of the origin stay negative. With scale 2, screen
		 * x 99 against origin 100 gives -0.5, which floors to -1 (outside), while a cast would
		 * give 0 (inside).
		 */
		Point local(Point point)
		{
			return new Point((int) Math.floor((point.x - x) / scale), (int) Math.floor((point.y - y) / scale));
		}

		boolean contains(Point point)
		{
			return new Rectangle(0, 0, WIDTH, HEIGHT).contains(local(point));
		}

		/**
		 * Returns null when no recorded region contains the point.
		 */
		Hit hit(Point point)
		{
			Point local = local(point);
			// Later hits are drawn on top, so the last match wins.
			return hits.stream().filter(hit -> hit.bounds.contains(local)).reduce((ignored, next) -> next)
				.orElse(null);
		}
	}

	/**
	 * Indices 0-27 form a 4-column inventory grid of 36x34 cells on a 40px column step; for
	 * example, index 9 is column 1, row 2, so its box starts at (379, 118). Indices 28 and up are
	 * equipment positions keyed by index-28. Keys 6, 8, 11 and anything above 13 return null, and
	 * callers skip those.
	 */
	static Rectangle slot(int index)
	{
		if (index < 28)
		{
			return new Rectangle(339 + (index % 4) * 40, 50 + (index / 4) * 34, 36, 34);
		}
		return switch (index - 28)
		{
			case 0 -> new Rectangle(69, 56, 32, 32);
			case 1 -> new Rectangle(25, 102, 32, 32);
			case 2 -> new Rectangle(69, 102, 32, 32);
			case 3 -> new Rectangle(25, 148, 32, 32);
			case 4 -> new Rectangle(69, 148, 32, 32);
			case 5 -> new Rectangle(113, 148, 32, 32);
			case 7 -> new Rectangle(69, 194, 32, 32);
			case 9 -> new Rectangle(25, 240, 32, 32);
			case 10 -> new Rectangle(69, 240, 32, 32);
			case 12 -> new Rectangle(113, 240, 32, 32);
			case 13 -> new Rectangle(113, 102, 32, 32);
			default -> null;
		};
	}

	static Rectangle spellbookSlot()
	{
		return new Rectangle(25, 56, 32, 32);
	}

	static Layout paint(Graphics2D graphics, Rectangle canvas, PresetModel model, Point rawMouse, Point origin,
		BufferedImage spellIcon, ItemManager items, String dialog, String input, boolean searchFocused,
		boolean textFocused, boolean textCursor, String progress, String error)
	{
		// Scale never exceeds 1, so the panel is only ever shrunk, and a 6px margin is kept on
		// each side. max(1, ...) keeps the ratio positive on tiny canvases. For example, a 400x600
		// canvas gives min(388/510, 588/332) = 0.761.
		double scale = Math.min(1, Math.min(Math.max(1, canvas.width - 12) / (double) WIDTH,
			Math.max(1, canvas.height - 12) / (double) HEIGHT));
		// With no origin the panel is centred on the canvas; otherwise the given origin is used.
		// The next two lines clamp the panel inside the canvas, and because max is applied last,
		// the left and top edges win if it still overflows.
		int x = origin == null ? canvas.x + (int) ((canvas.width - WIDTH * scale) / 2) : origin.x;
		int y = origin == null ? canvas.y + (int) ((canvas.height - HEIGHT * scale) / 2) : origin.y;
		x = Math.max(canvas.x, Math.min(x, canvas.x + canvas.width - (int) (WIDTH * scale)));
		y = Math.max(canvas.y, Math.min(y, canvas.y + canvas.height - (int) (HEIGHT * scale)));
		// The same mutable list is shared by every draw helper. On the early return below, the
		// layout's hit list is still empty.
		var hits = new ArrayList<Hit>();
		var layout = new Layout(x, y, scale, hits);
		// The mouse is converted to local coordinates once, so every hover test can compare
		// against design-space rectangles directly.
		Point mouse = layout.local(rawMouse);
		var snapshot = model.active;
		if (snapshot == null)
		{
			return layout;
		}

		// Clip, transform and hints are set on a copy so they never leak to the caller's graphics;
		// the copy is disposed in finally even if drawing throws.
		var canvasGraphics = (Graphics2D) graphics.create();
		try
		{
			canvasGraphics.clip(canvas);
			canvasGraphics.translate(x, y);
			canvasGraphics.scale(scale, scale);
			canvasGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			canvasGraphics.setPaint(new TexturePaint(TEXTURE, new Rectangle(0, 0, 64, 64)));
			canvasGraphics.fillRect(0, 0, WIDTH, HEIGHT);
			bevel(canvasGraphics, 0, 0, WIDTH, HEIGHT);
			bevel(canvasGraphics, 4, 4, WIDTH - 8, HEIGHT - 8);

			// A negative selected value means no saved preset is chosen, and the title falls back
			// to the current layout.
			boolean hasSelection = snapshot.selected >= 0;
			canvasGraphics.setFont(FontManager.getRunescapeBoldFont());
			center(canvasGraphics, clip(canvasGraphics, hasSelection ? "Presets - " + snapshot.name : "Presets - Current layout", 400),
				255, 24, GOLD);
			// The close button is disabled while busy, so it records no hit during that time.
			button(canvasGraphics, hits, mouse, new Rectangle(476, 8, 23, 22), "X", "close", 0, !model.busy, false);

			panel(canvasGraphics, 10, 30, 150, 259);
			panel(canvasGraphics, LIST.x, 30, LIST.width, 259);
			panel(canvasGraphics, 334, 30, 166, 259);
			canvasGraphics.setFont(FontManager.getRunescapeSmallFont());
			text(canvasGraphics, "Equipment", 18, 44, CREAM);
			text(canvasGraphics, "Saved presets", 175, 44, CREAM);
			text(canvasGraphics, snapshot.rows.size() + "/" + PresetModel.LIMIT, 292, 44, MUTED);
			text(canvasGraphics, "Inventory", 342, 44, CREAM);
			drawPreview(canvasGraphics, hits, snapshot, spellIcon, items);
			drawList(canvasGraphics, hits, model, mouse, searchFocused);
			String hint = drawActions(canvasGraphics, hits, model, mouse);
			// Status priority is the progress text while busy, then the model's status, then the
			// hover hint from drawActions, and finally a default sentence when all of these are
			// empty.
			String status = model.busy ? progress : model.status.isEmpty() ? hint : model.status;
			if (status.isEmpty())
			{
				status = hasSelection ? "Load fills your equipment and inventory with available saved items."
					: "New preset saves your current equipment, inventory and spellbook.";
			}
			drawStatus(canvasGraphics, status, model.busy ? GOLD : CREAM);
			// An empty dialog string means no modal is open, and only then is the hover tooltip
			// drawn.
			if (dialog.isEmpty())
			{
				drawPreviewTooltip(canvasGraphics, hits, snapshot, mouse, items);
			}
			else
			{
				drawDialog(canvasGraphics, hits, mouse, snapshot.name, dialog, input, textFocused, textCursor, error);
			}
		}
		finally
		{
			canvasGraphics.dispose();
		}

		// Returns a new Layout holding an immutable copy of the hits rather than the list used
		// during drawing.
		return new Layout(x, y, scale, List.copyOf(hits));
	}

	/**
	 * Draws the spellbook box and then each equipment and inventory slot. When there is no spell
	 * icon, the first three letters of the book name are shown, which requires that name to be at
	 * least three characters long.
	 */
	private static void drawPreview(Graphics2D graphics, List<Hit> hits, PresetModel.Snapshot snapshot,
		BufferedImage spellIcon, ItemManager items)
	{
		Rectangle book = spellbookSlot();
		graphics.setColor(new Color(51, 46, 36));
		graphics.fill(book);
		bevel(graphics, book.x, book.y, book.width, book.height);
		if (spellIcon != null)
		{
			graphics.drawImage(spellIcon, book.x + 4, book.y + 4, 24, 24, null);
		}
		else
		{
			center(graphics, PresetModel.BOOKS[snapshot.book].substring(0, 3), book.x + book.width / 2, book.y + 20, CREAM);
		}
		hits.add(new Hit(book, "bookPreview", snapshot.book));

		// Iterates over the snapshot's items array; indices that have no slot box are skipped
		// entirely, including their hit.
		for (int index = 0; index < snapshot.items.length; index++)
		{
			Rectangle box = slot(index);
			if (box == null)
			{
				continue;
			}
			// Inventory cells get only a faint outline, while equipment slots are filled, bevelled
			// boxes.
			if (index < 28)
			{
				graphics.setColor(new Color(119, 104, 74, 35));
				graphics.drawRect(box.x, box.y, box.width - 1, box.height - 1);
			}
			else
			{
				graphics.setColor(new Color(51, 46, 36));
				graphics.fill(box);
				bevel(graphics, box.x, box.y, box.width, box.height);
			}
			// A preview hit is added even for empty slots; the tooltip then finds the slot but
			// returns early because its item is null.
			hits.add(new Hit(box, "preview", index));
			if (snapshot.items[index] != null)
			{
				item(graphics, items, snapshot.items[index], box);
			}
		}
	}

	private static void drawList(Graphics2D graphics, List<Hit> hits, PresetModel model, Point mouse, boolean focused)
	{
		panel(graphics, SEARCH.x, SEARCH.y, SEARCH.width, SEARCH.height);
		if (focused)
		{
			graphics.setColor(GOLD);
			graphics.drawRect(SEARCH.x, SEARCH.y, SEARCH.width - 1, SEARCH.height - 1);
		}
		graphics.setFont(FontManager.getRunescapeSmallFont());
		// The placeholder appears only when the query is empty and the field is unfocused, and
		// focus appends a "|" caret. The loop drops leading characters, so the end of the text and
		// the caret stay visible within 115px.
		String shown = model.query.isEmpty() && !focused ? "Search presets..." : model.query + (focused ? "|" : "");
		while (graphics.getFontMetrics().stringWidth(shown) > 115)
		{
			shown = shown.substring(1);
		}
		text(graphics, shown, 181, 66, model.query.isEmpty() && !focused ? MUTED : CREAM);
		hits.add(new Hit(SEARCH, "search", 0));
		if (!model.query.isEmpty())
		{
			button(graphics, hits, mouse, new Rectangle(301, 53, 17, 19), "X", "clearSearch", 0, true, false);
		}

		// clampOffset runs before offset is read, so shrinking the filtered list cannot leave the
		// scroll position past the end. At most seven rows are shown, on a 29px pitch.
		var rows = model.visibleRows();
		model.clampOffset(rows.size());
		int end = Math.min(model.offset + PresetModel.PAGE_SIZE, rows.size());
		for (int index = model.offset; index < end; index++)
		{
			PresetModel.Row row = rows.get(index);
			var bounds = new Rectangle(175, 78 + (index - model.offset) * 29, 124, 27);
			// Selection is compared by preset slot rather than list position, so the highlight
			// follows the preset through filtering.
			boolean selected = row.slot() == model.active.selected;
			if (selected || (!model.busy && bounds.contains(mouse)))
			{
				graphics.setColor(new Color(91, 70, 37));
				graphics.fill(bounds);
			}
			if (selected)
			{
				graphics.setColor(GOLD);
				graphics.fillRect(bounds.x, bounds.y + 2, 2, bounds.height - 4);
			}
			graphics.setFont(FontManager.getRunescapeFont());
			text(graphics, ellipsis(graphics, row.name(), 116), bounds.x + 6, bounds.y + 18, selected ? GOLD : CREAM);
			// Row hits, like the hover highlight above, are only produced while the model is idle.
			if (!model.busy)
			{
				hits.add(new Hit(bounds, "select", row.slot()));
			}
		}
		if (rows.isEmpty())
		{
			graphics.setFont(FontManager.getRunescapeFont());
			center(graphics, model.query.isEmpty() ? "No saved presets" : "No matching presets", 247, 113, CREAM);
			graphics.setFont(FontManager.getRunescapeSmallFont());
			center(graphics, model.query.isEmpty() ? "Use New preset to start." : "Clear or change your search.",
				247, 132, MUTED);
		}

		// The thumb is sized in proportion to the seven visible rows. With 14 rows, the thumb is
		// 149*7/14 = 74px and maxOffset is 7, so offset 7 places its top at 101 + 75*7/7 = 176 and
		// its bottom at the track end, 250.
		int maxOffset = Math.max(0, rows.size() - PresetModel.PAGE_SIZE);
		if (maxOffset > 0)
		{
			button(graphics, hits, mouse, new Rectangle(303, 78, 16, 20), "^", "scroll", -1, model.offset > 0, false);
			button(graphics, hits, mouse, new Rectangle(303, 253, 16, 20), "v", "scroll", 1, model.offset < maxOffset, false);
			int trackTop = 101;
			int trackHeight = 149;
			int thumbHeight = trackHeight * PresetModel.PAGE_SIZE / rows.size();
			graphics.setColor(new Color(57, 46, 32));
			graphics.fillRect(309, trackTop, 4, trackHeight);
			graphics.setColor(MUTED);
			graphics.fillRect(309, trackTop + (trackHeight - thumbHeight) * model.offset / maxOffset, 4, thumbHeight);
		}
	}

	/**
	 * Draws the bottom action row and returns the hover hint shown in the status line, or "" when
	 * there is no hint.
	 */
	private static String drawActions(Graphics2D graphics, List<Hit> hits, PresetModel model, Point mouse)
	{
		boolean selected = model.active.selected >= 0;
		boolean canCreate = model.active.rows.size() < PresetModel.LIMIT;
		boolean idle = !model.busy;
		Rectangle create = new Rectangle(10, 289, 84, 22);
		Rectangle save = new Rectangle(98, 289, 114, 22);
		Rectangle rename = new Rectangle(216, 289, 66, 22);
		Rectangle delete = new Rectangle(286, 289, 64, 22);
		Rectangle load = new Rectangle(354, 289, 146, 22);
		// New preset is drawn as primary only when nothing is selected, while Load preset is
		// always primary.
		button(graphics, hits, mouse, create, "New preset", "new", 0, idle && canCreate, !selected);
		button(graphics, hits, mouse, save, "Update preset", "save", 0, idle && selected, false);
		button(graphics, hits, mouse, rename, "Rename", "rename", 0, idle && selected, false);
		button(graphics, hits, mouse, delete, "Delete", "delete", 0, idle && selected, false);
		button(graphics, hits, mouse, load, "Load preset", "load", 0, idle && selected, true);
		if (create.contains(mouse))
		{
			return canCreate ? "Save your current layout as a new preset." : "20 presets saved. Delete one to make room.";
		}
		if (save.contains(mouse))
		{
			return selected ? "Replace the selected preset with your current layout."
				: "Create a preset before updating it.";
		}
		if (rename.contains(mouse) || delete.contains(mouse))
		{
			return selected ? "" : "Select a saved preset first.";
		}
		if (load.contains(mouse) && selected)
		{
			return "Load available items from your bank, inventory and equipment.";
		}
		return "";
	}

	/**
	 * Wraps onto two lines at the last space whose prefix fits within 480px, and clips the second
	 * line. When the text already fits, or no such space exists, a single clipped line is drawn at
	 * baseline 324.
	 */
	private static void drawStatus(Graphics2D graphics, String text, Color color)
	{
		graphics.setFont(FontManager.getRunescapeSmallFont());
		int split = text.length();
		if (graphics.getFontMetrics().stringWidth(text) > 480)
		{
			do
			{
				// Each pass steps back one word. lastIndexOf returns -1 when no earlier space
				// exists, which ends the loop and selects the single-line branch.
				split = text.lastIndexOf(' ', split - 1);
			}
			while (split > 0 && graphics.getFontMetrics().stringWidth(text.substring(0, split)) > 480);
		}
		if (split <= 0 || split == text.length())
		{
			text(graphics, clip(graphics, text, 480), 12, 324, color);
		}
		else
		{
			text(graphics, text.substring(0, split), 12, 318, color);
			text(graphics, clip(graphics, text.substring(split + 1), 480), 12, 326, color);
		}
	}

	/**
	 * Labels the slot under the mouse using the first preview hit that contains it. An ItemManager
	 * is needed for the item name. Counts are formatted with grouping under Locale.ROOT, so 12345
	 * becomes "(12,345)".
	 */
	private static void drawPreviewTooltip(Graphics2D graphics, List<Hit> hits,
		PresetModel.Snapshot snapshot, Point mouse, ItemManager items)
	{
		String label;
		if (spellbookSlot().contains(mouse))
		{
			label = PresetModel.BOOKS[snapshot.book] + " spellbook";
		}
		else
		{
			Hit hit = hits.stream().filter(candidate ->
				candidate.action.equals("preview") && candidate.bounds.contains(mouse)).findFirst().orElse(null);
			if (hit == null || items == null || snapshot.items[hit.value] == null)
			{
				return;
			}
			PresetModel.Item item = snapshot.items[hit.value];
			label = items.getItemComposition(item.id()).getName();
			if (item.count() > 1)
			{
				label += " (" + String.format(Locale.ROOT, "%,d", item.count()) + ")";
			}
		}
		graphics.setFont(FontManager.getRunescapeSmallFont());
		// The width is capped at 300. x prefers 12px right of the cursor but stays 8px from either
		// edge, and y is capped at 266 so the 20px box stays above the action bar.
		int width = Math.min(300, graphics.getFontMetrics().stringWidth(label) + 12), x = Math.max(8,
			Math.min(mouse.x + 12, WIDTH - width - 8)), y = Math.min(266, mouse.y + 17);
		panel(graphics, x, y, width, 20);
		text(graphics, clip(graphics, label, width - 10), x + 5, y + 14, CREAM);
	}

	/**
	 * Dims the panel, then clears all earlier hits so the controls underneath cannot be clicked.
	 * Dialog "delete" and "save" are confirmations, "new" creates, and any other value is treated
	 * as rename.
	 */
	private static void drawDialog(Graphics2D graphics, List<Hit> hits, Point mouse, String name, String dialog,
		String input, boolean textFocused, boolean textCursor, String error)
	{
		graphics.setColor(new Color(0, 0, 0, 168));
		graphics.fillRect(6, 6, WIDTH - 12, HEIGHT - 12);
		hits.clear();
		int x = 75, y = 82;
		boolean deleting = "delete".equals(dialog), saving = "save".equals(dialog);
		panel(graphics, x, y, 360, 160);
		graphics.setFont(FontManager.getRunescapeBoldFont());
		center(graphics, deleting ? "Delete preset" : saving ? "Update preset" : "new".equals(dialog) ? "New preset" : "Rename preset",
			255, y + 24, deleting ? WARNING : GOLD);
		if (deleting)
		{
			graphics.setFont(FontManager.getRunescapeFont());
			center(graphics, clip(graphics, "Delete " + name + "?", 324), 255, y + 65, CREAM);
			graphics.setFont(FontManager.getRunescapeSmallFont());
			center(graphics, "You will lose this saved layout.", 255, y + 88, MUTED);
		}
		else if (saving)
		{
			graphics.setFont(FontManager.getRunescapeFont());
			center(graphics, "Are you sure you want to overwrite this preset?", 255, y + 65, CREAM);
		}
		else
		{
			Rectangle box = new Rectangle(x + 18, y + 43, 324, 27);
			panel(graphics, box.x, box.y, box.width, box.height);
			if (textFocused || !error.isEmpty())
			{
				graphics.setColor(error.isEmpty() ? GOLD : WARNING);
				graphics.drawRect(box.x, box.y, box.width - 1, box.height - 1);
			}
			graphics.setFont(FontManager.getRunescapeFont());
			// While focused, textCursor chooses between a highlight block behind the text and a
			// trailing "|" caret. The shown text is clipped to 255px.
			String shown = clip(graphics, input.isEmpty() && !textFocused ? "Preset name" : input + (textFocused && !textCursor ? "|" : ""), 255);
			if (textFocused && textCursor)
			{
				graphics.setColor(new Color(91, 70, 37));
				graphics.fillRect(box.x + 6, y + 48, graphics.getFontMetrics().stringWidth(shown) + 4, 18);
			}
			text(graphics, shown, box.x + 8, y + 62, CREAM);
			graphics.setFont(FontManager.getRunescapeSmallFont());
			// The counter shows input length against 24; nothing here enforces that limit.
			text(graphics, input.length() + "/24", box.x + 284, y + 61, MUTED);
			hits.add(new Hit(box, "input", 0));
			String hint = "new".equals(dialog) ? "Saves your current equipment, inventory and spellbook."
				: "Enter a new name for " + name + ".";
			center(graphics, clip(graphics, error.isEmpty() ? hint : error, 324), 255, y + 91,
				error.isEmpty() ? CREAM : WARNING);
		}
		// Cancel and confirm are always enabled, so the open dialog always has at least these two
		// hits.
		button(graphics, hits, mouse, new Rectangle(x + 18, y + 115, 153, 26), saving ? "No" : "Cancel", "cancel", 0, true, false);
		button(graphics, hits, mouse, new Rectangle(x + 189, y + 115, 153, 26),
			deleting ? "Delete preset" : saving ? "Yes" : "rename".equals(dialog) ? "Rename" : "Create preset", "confirm", 0, true,
			!deleting);
	}

	/**
	 * Uses a separately clipped copy so the icon and count cannot spill outside the slot. The icon
	 * is centred assuming a 32px image.
	 */
	private static void item(Graphics2D graphics, ItemManager items, PresetModel.Item item, Rectangle box)
	{
		var clipped = (Graphics2D) graphics.create();
		clipped.clip(box);
		if (items != null)
		{
			AsyncBufferedImage image = items.getImage(item.id(), item.count(), false);
			if (image != null)
			{
				clipped.drawImage(image, box.x + (box.width - 32) / 2, box.y + (box.height - 32) / 2, null);
			}
		}
		if (item.count() > 1)
		{
			clipped.setFont(FontManager.getRunescapeSmallFont());
			text(clipped, quantity(item.count()), box.x + 1, box.y + 10, Color.YELLOW);
		}
		clipped.dispose();
	}

	/**
	 * Integer division truncates: 150000 gives "150K", 12345678 gives "12M", and 99999 is shown in
	 * full.
	 */
	private static String quantity(int count)
	{
		return count >= 10_000_000 ? count / 1_000_000 + "M" : count >= 100_000 ? count / 1_000 + "K" : Integer.toString(count);
	}

	private static void button(Graphics2D graphics, List<Hit> hits, Point mouse, Rectangle box, String label,
		String action, int value, boolean enabled, boolean primary)
	{
		// Hover styling applies only to enabled buttons, and disabled buttons record no hit.
		boolean hover = enabled && box.contains(mouse);
		graphics.setColor(!enabled ? new Color(43, 38, 30)
			: hover ? new Color(107, 78, 42)
			: primary ? new Color(87, 62, 32) : new Color(67, 55, 36));
		graphics.fill(box);
		bevel(graphics, box.x, box.y, box.width, box.height);
		graphics.setFont(FontManager.getRunescapeFont());
		center(graphics, label, box.x + box.width / 2, box.y + box.height / 2 + 4,
			!enabled ? MUTED : primary || hover ? GOLD : CREAM);
		if (enabled)
		{
			hits.add(new Hit(box, action, value));
		}
	}

	private static void panel(Graphics2D graphics, int x, int y, int width, int height)
	{
		graphics.setColor(new Color(20, 18, 14, 180));
		graphics.fillRect(x, y, width, height);
		bevel(graphics, x, y, width, height);
	}

	/**
	 * Light top and left edges and dark bottom and right edges, drawn on the last pixel inside the
	 * given width and height.
	 */
	private static void bevel(Graphics2D graphics, int x, int y, int width, int height)
	{
		graphics.setColor(new Color(119, 104, 74));
		graphics.drawLine(x, y, x + width - 1, y);
		graphics.drawLine(x, y, x, y + height - 1);
		graphics.setColor(new Color(24, 21, 17));
		graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
	}

	private static void center(Graphics2D graphics, String value, int centerX, int y, Color color)
	{
		// Measures with the current font, so callers set the font before centring; centerX minus
		// half the width gives the left edge.
		text(graphics, value, centerX - graphics.getFontMetrics().stringWidth(value) / 2, y, color);
	}

	/**
	 * Draws a 1px black shadow down and right before the coloured text.
	 */
	private static void text(Graphics2D graphics, String value, int x, int y, Color color)
	{
		graphics.setColor(Color.BLACK);
		graphics.drawString(value, x + 1, y + 1);
		graphics.setColor(color);
		graphics.drawString(value, x, y);
	}

	/**
	 * Removes trailing characters until the text fits, so the result may be an empty string.
	 */
	private static String clip(Graphics2D graphics, String value, int width)
	{
		while (!value.isEmpty() && graphics.getFontMetrics().stringWidth(value) > width)
		{
			value = value.substring(0, value.length() - 1);
		}
		return value;
	}

	/**
	 * Reserves the width of "..." before clipping, so the clipped text plus the ellipsis stays
	 * within the given width.
	 */
	private static String ellipsis(Graphics2D graphics, String value, int width)
	{
		if (graphics.getFontMetrics().stringWidth(value) <= width)
		{
			return value;
		}
		return clip(graphics, value, width - graphics.getFontMetrics().stringWidth("...")) + "...";
	}

	/**
	 * A missing resource and a read failure both surface as IllegalStateException.
	 */
	private static BufferedImage resource(String path)
	{
		try (InputStream input = PresetView.class.getResourceAsStream(path))
		{
			if (input == null)
			{
				throw new IllegalStateException("Missing RuneScape resource: " + path);
			}
			return ImageIO.read(input);
		}
		catch (IOException exception)
		{
			throw new IllegalStateException(exception);
		}
	}

	private static BufferedImage texture()
	{
		// Takes the 64x64 region starting at (42, 42), matching the 64x64 anchor given to
		// TexturePaint, so the tile repeats every 64 design pixels.
		return resource("/net/runelite/client/plugins/interfacestyles/2005/1031.png").getSubimage(42, 42, 64, 64);
	}
}
