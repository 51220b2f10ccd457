/*
 * Paints a fixed 500×320 game-mode picker, scaled down to fit the given area. It returns the
 * Layout it used, so callers can map pointer positions back into the unscaled coordinates in which
 * BACK, CONTINUE and Mode.row() are defined. Modes are listed on the left and the selection's
 * details on the right. The buttons, the hover highlight and the notice panel depend on selected,
 * chosen and the managingGroup, inDialogue and waiting flags. Frames, panels and text come from
 * TeleportMenuView helpers.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Set;

import net.runelite.client.ui.FontManager;

final class GameModeView {
	/**
	 * This is the unscaled design size; every rectangle in this class uses this coordinate space.
	 */
	static final int WIDTH = 500;
	static final int HEIGHT = 320;
	static final Rectangle BACK = new Rectangle(11, 281, 85, 28);
	static final Rectangle CONTINUE = new Rectangle(310, 281, 179, 28);

	private static final Color MUTED = new Color(155, 143, 120);

	enum Mode
	{
		NORMAL(21, "Normal", "Play with standard account rules, without Ironman trade restrictions. Base XP rates: Combat 50x, Skilling 50x.", 0xbc9a59, 1),
		IRONMAN(22, "Ironman", "Progress independently. Trading and item sharing are restricted. Base XP rates: Combat 25x, Skilling 25x.", 0xadb1b0, 1),
		HARDCORE(24, "Hardcore Ironman", "Progress under Ironman rules with one life. An unsafe death ends your Hardcore status. Base XP rates: Combat 15x, Skilling 15x.", 0xbf5342, 1),
		GROUP(25, "Group Ironman", "Form a team of 2–5 before entering the world. Share progress with your group only. Base XP rates: Combat 10x, Skilling 10x.", 0x6597b7, 2),
		HARDCORE_GROUP(26, "Hardcore Group Ironman", "Form a team of 2–5 before entering the world. Unsafe deaths can reduce your group's shared lives. Base XP rates: Combat 10x, Skilling 10x.", 0xbf5342, 2),
		ULTIMATE(23, "Ultimate Ironman", "This mode is unavailable for new accounts. Base XP rates: Combat 15x, Skilling 15x.", 0x878783, 1),
		UNRANKED(27, "Unranked Group Ironman", "This mode is unavailable for new accounts. Base XP rates: Combat 10x, Skilling 10x.", 0x878783, 2);

		final int child;
		final String label, description;
		final Color color;
		final int helmets;

		Mode(int child, String label, String description, int color, int helmets)
		{
			this.child = child;
			this.label = label;
			this.description = description;
			this.color = new Color(color);
			this.helmets = helmets;
		}

		Rectangle row()
		{
			// Rows follow declaration order, 32 px apart from y 45, so reordering the constants
			// moves the rows. HARDCORE has ordinal 2 and lands at y 109. The last row ends at 45 +
			// 6*32 + 30 = 267, inside the left panel that spans 39 to 273.
			return new Rectangle(14, 45 + ordinal() * 32, 206, 30);
		}
	}

	record Layout(int x, int y, double scale)
	{
		Point local(Point point)
		{
			// floor is used instead of an int cast, so points just above or left of the origin
			// become -1 rather than 0. For example, -0.5 gives -1 and stays outside row and button
			// hit tests.
			return new Point((int) Math.floor((point.x - x) / scale), (int) Math.floor((point.y - y) / scale));
		}
	}

	static Layout paint(Graphics2D graphics, Rectangle area, Point pointer, Mode selected, Set<Mode> chosen, String groupText, boolean managingGroup, boolean inDialogue, boolean waiting)
	{
		// The scale is capped at 1, so the picker only ever shrinks. A 250×320 area gives min(0.5,
		// 1.0) = 0.5. An empty area gives 0, and nothing is drawn.
		double scale = Math.min(1D, Math.min(area.width / (double) WIDTH, area.height / (double) HEIGHT));
		if (scale <= 0)
			return null;
		// Centers the scaled picker; for the 250-wide area above, the x offset is (250 - 250) / 2
		// = 0.
		var layout = new Layout(area.x + (int) ((area.width - WIDTH * scale) / 2), area.y + (int) ((area.height - HEIGHT * scale) / 2), scale);
		var local = layout.local(pointer);
		// Works on a copy, so the clip, transform and hints do not leak into the caller's
		// graphics; finally disposes it.
		var g = (Graphics2D) graphics.create();
		try
		{
			g.clip(area);
			g.translate(layout.x(), layout.y());
			g.scale(scale, scale);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			TeleportMenuView.frame(g, WIDTH, HEIGHT);
			g.setFont(FontManager.getRunescapeBoldFont());
			center(g, "VellaBex Game Modes", 250, 26, TeleportMenuView.GOLD);
			TeleportMenuView.panel(g, 10, 39, 214, 234);
			TeleportMenuView.panel(g, 230, 39, 260, 234);
			for (var mode : Mode.values())
			{
				var row = mode.row();
				var unlocked = chosen.contains(mode);
				// The selected row is always highlighted. Hover highlighting is suppressed while a
				// dialogue, a wait or group management is active.
				if (mode == selected || (!inDialogue && !waiting && !managingGroup && row.contains(local)))
				{
					g.setColor(new Color(91, 70, 37));
					g.fill(row);
				}
				helmet(g, mode, row.x + 5, row.y + 8);
				g.setFont(FontManager.getRunescapeFont());
				// Available labels sit at y 20; unavailable ones move up to 13 to leave room for
				// the small "Unavailable" line at 25.
				TeleportMenuView.text(g, mode.label, row.x + 34, row.y + (unlocked ? 20 : 13), unlocked ? TeleportMenuView.CREAM : MUTED);
				if (!unlocked)
				{
					g.setFont(FontManager.getRunescapeSmallFont());
					TeleportMenuView.text(g, "Unavailable", row.x + 34, row.y + 25, MUTED);
				}
			}
			g.setFont(FontManager.getRunescapeBoldFont());
			TeleportMenuView.text(g, selected == null ? "Choose your game mode" : selected.label, 242, 64, TeleportMenuView.GOLD);
			g.setFont(FontManager.getRunescapeFont());
			String text = selected == null ? "Select a mode to see its rules and XP rates." : selected.description;
			// During group management the caller's text replaces the mode description.
			if (managingGroup)
				text = groupText;
			TeleportMenuView.wrap(g, text, 242, 89, 234, TeleportMenuView.CREAM);
			if (inDialogue || waiting || (!managingGroup && selected != null && chosen.contains(selected)))
			{
				TeleportMenuView.panel(g, 240, 226, 240, 34);
				g.setFont(FontManager.getRunescapeSmallFont());
				TeleportMenuView.wrap(g, inDialogue ? "Continue in the dialogue below." : waiting ? "Waiting for the server..." : "Your choice is saved after confirmation.", 248, 246, 224, TeleportMenuView.CREAM);
			}
			// Back needs a selection and no dialogue, wait or group management. Continue needs a
			// selection that is in chosen, and is relabelled while managing a group.
			button(g, BACK, local, "Back", !inDialogue && !waiting && !managingGroup && selected != null);
			button(g, CONTINUE, local, managingGroup ? "Manage group" : "Continue", !inDialogue && !waiting && selected != null && chosen.contains(selected));
		}
		finally
		{
			g.dispose();
		}
		return layout;
	}

	private static void helmet(Graphics2D graphics, Mode mode, int x, int y)
	{
		// Helmets are drawn 11 px apart; modes with helmets set to 2 show two side by side.
		for (int i = 0; i < mode.helmets; i++)
		{
			int helmetX = x + i * 11;
			graphics.setColor(Color.BLACK);
			graphics.fillRect(helmetX + 2, y, 8, 14);
			graphics.fillRect(helmetX, y + 3, 12, 8);
			graphics.setColor(mode.color);
			graphics.fillRect(helmetX + 3, y + 1, 6, 12);
			graphics.fillRect(helmetX + 1, y + 4, 10, 6);
			graphics.setColor(Color.BLACK);
			graphics.fillRect(helmetX + 2, y + 6, 8, 2);
			graphics.fillRect(helmetX + 5, y + 8, 2, 5);
		}
	}

	private static void button(Graphics2D graphics, Rectangle area, Point local, String label, boolean active)
	{
		// The hover colour appears only on an active button under the pointer.
		graphics.setColor(active && area.contains(local) ? new Color(111, 83, 41) : new Color(67, 55, 36));
		graphics.fill(area);
		TeleportMenuView.bevel(graphics, area.x, area.y, area.width, area.height, new Color(135, 112, 69), new Color(23, 20, 14));
		graphics.setFont(FontManager.getRunescapeFont());
		center(graphics, label, area.x + area.width / 2, area.y + area.height / 2 + 4, active ? TeleportMenuView.GOLD : MUTED);
	}

	private static void center(Graphics2D g, String text, int x, int y, Color color)
	{
		// Centers using the current font's metrics, so the font must be set before calling.
		TeleportMenuView.text(g, text, x - g.getFontMetrics().stringWidth(text) / 2, y, color);
	}
}
