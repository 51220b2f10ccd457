/*
 * A RuneLite overlay that draws a prestige panel from a model fed by server console messages, and
 * sends the player's choices back as script-event commands. Chat lines with the prefix are passed
 * to PrestigeModel, or play a sound once the model is ready. Game ticks send a hello handshake
 * until the model is ready and retry requests that get no answer. Each render draws model.active,
 * then publishes a Layout of clickable rectangles. The mouse and key listeners map input back
 * through that Layout and queue actions onto the client thread, where send runs them.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Point;
import net.runelite.api.Skill;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.game.SkillIconManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * The panel is designed at a fixed logical size of WIDTH by HEIGHT and is only ever scaled down to
 * fit, never up.
 */
public final class RuneLitePrestigeMenu extends Overlay implements KeyListener {
	private static final int WIDTH = 506;
	private static final int HEIGHT = 330;
	private static final int DETAIL_X = 176;
	private static final int DETAIL_WIDTH = 318;
	private static final int TILE_X = 12;
	private static final int TILE_Y = 65;
	private static final int TILE_SIZE = 34;
	private static final int TILE_ICON_SIZE = 22;
	private static final int TILE_STEP = 38;
	private static final int TILE_COLUMNS = 4;
	private static final int BONUS_ROWS_PER_PAGE = 14;
	private static final Color GOLD = new Color(235, 199, 124);
	private static final Color CREAM = new Color(227, 215, 187);
	private static final Color DARK = new Color(43, 36, 27);
	private static final Color EDGE = new Color(115, 94, 59);
	private static final Color SELECTED = new Color(95, 73, 39);
	private static final Color READY = new Color(163, 189, 128);
	private static final Color MUTED = new Color(178, 160, 128);
	private static final Color STRIPE = new Color(0, 0, 0, 38);

	private final Client client;
	private final ClientThread thread;
	private final SkillIconManager icons;
	private final PrestigeModel model = new PrestigeModel();
	/**
	 * area is in unscaled panel coordinates; action and argument are dispatched by click.
	 */
	private record Hit(Rectangle area, String action, String argument) {}
	/**
	 * Holds the snapshot that was drawn, so a queued click can be dropped if the model has since
	 * replaced it.
	 */
	private record Layout(PrestigeModel.Snapshot snapshot, Rectangle bounds, double scale, List<Hit> hits) {
		Hit hit(java.awt.Point point) {
			// Undoes the render transform. For example, with bounds.x 100 and scale 0.5, a canvas
			// x of 200 becomes panel x 200. The first matching hit wins, so hits added earlier,
			// such as the close button, take precedence where areas overlap.
			var scaled = new java.awt.Point((int) ((point.x - bounds.x) / scale), (int) ((point.y - bounds.y) / scale));
			return hits.stream().filter(hit -> hit.area.contains(scaled)).findFirst().orElse(null);
		}
	}

	/**
	 * render writes this and the input listeners read it on another thread; null means no panel is
	 * on screen.
	 */
	private volatile Layout layout;
	private final BufferedImage texture = texture();
	/**
	 * Set when a press on the panel is consumed, so the matching release and click are consumed
	 * too.
	 */
	private boolean mouseHeld;
	/**
	 * Keeps key auto-repeat from queueing more than one close or cancel per press. Cleared on
	 * release, or when the canvas loses focus and the release may never come.
	 */
	private boolean escapeHeld;
	/**
	 * Counts ticks while the model is not ready; drives the hello resend interval.
	 */
	private int handshakeTicks;
	/**
	 * System.nanoTime of the last command actually sent, used for the request timeout.
	 */
	private long requestedAt;
	/**
	 * A zero-based page index; it can go past the real page count, so drawOverview clamps it.
	 */
	private int overviewPage;

	public RuneLitePrestigeMenu(
			Client client,
			ClientThread thread,
			EventBus bus,
			OverlayManager overlayManager,
			MouseManager mouseManager,
			KeyManager keyManager,
			SkillIconManager icons) {
		// The package-private constructor only sets fields and overlay placement; this one also
		// registers with the overlay, event, key and mouse managers.
		this(client, thread, icons);
		overlayManager.add(this);
		registerProtocolEvents(bus);
		keyManager.registerKeyListener(this);
		// Losing canvas focus can hide the Escape release, so a held Escape is forgotten.
		client.getCanvas().addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent event) {
				escapeHeld = false;
			}
		});
		mouseManager.registerMouseListener(new MouseAdapter() {
			@Override public MouseEvent mousePressed(MouseEvent event) {
				// Read the volatile field once, so the bounds check and the hit lookup use the
				// same layout.
				var shown = layout;
				// A press whose click never came, because the pointer moved before the release,
				// leaves the flag set; each new press starts clear.
				mouseHeld = false;
				// Only left presses inside the panel are taken; everything else passes through to
				// the game.
				if (shown == null || !shown.bounds.contains(event.getPoint()) || event.getButton() != MouseEvent.BUTTON1) {
					return event;
				}
				mouseHeld = true;
				var hit = shown.hit(event.getPoint());
				if (hit != null) {
					// The click runs on the client thread, and only if the drawn snapshot is still
					// the active one by identity.
					thread.invokeLater(() -> {
						if (shown.snapshot == model.active) {
							click(hit);
						}
					});
				}
				// Consumed even when no button was hit, so presses on the panel background never
				// reach the game.
				event.consume();
				return event;
			}

			@Override public MouseEvent mouseReleased(MouseEvent event) {
				// The flag is kept until the click event, so both the release and the click are
				// swallowed.
				if (mouseHeld && event.getButton() == MouseEvent.BUTTON1) {
					event.consume();
				}
				return event;
			}

			@Override public MouseEvent mouseClicked(MouseEvent event) {
				if (mouseHeld && event.getButton() == MouseEvent.BUTTON1) {
					mouseHeld = false;
					event.consume();
				}
				return event;
			}
		});
	}

	RuneLitePrestigeMenu(Client client, ClientThread thread, SkillIconManager icons) {
		this.client = client;
		this.thread = thread;
		this.icons = icons;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(1.0f);
	}

	void registerProtocolEvents(EventBus bus) {
		// Registered at a high priority, so protocol lines are handled and blanked before
		// subscribers at lower priority see them.
		bus.register(ChatMessage.class, this::chat, 1000f);
		bus.register(GameTick.class, event -> tick(), 0f);
		bus.register(GameStateChanged.class, event -> {
			// Leaving the logged-in states clears the model and the panel, and restarts the
			// handshake so hello is sent on the first tick after the next login.
			if (event.getGameState() != GameState.LOGGED_IN && event.getGameState() != GameState.LOADING) {
				model.reset();
				layout = null;
				handshakeTicks = 0;
			}
		}, 0f);
	}

	private void chat(ChatMessage event) {
		if (event.getType() != ChatMessageType.CONSOLE || !event.getMessage().startsWith(PrestigeModel.PREFIX)) return;
		var message = event.getMessage();
		// Sound commands are honoured only after the handshake. split with limit -1 keeps empty
		// trailing parts, so "12 " gives two parts and fails the digit check.
		if (model.ready && message.startsWith(PrestigeModel.PREFIX + "sound ")) {
			var parts = message.substring((PrestigeModel.PREFIX + "sound ").length()).split(" ", -1);
			if (parts.length == 2 && parts[0].matches("[0-9]{1,5}") && parts[1].matches("[0-9]{1,3}")) {
				int sound = Integer.parseInt(parts[0]), volume = Integer.parseInt(parts[1]);
				// The digit limits keep parseInt from overflowing; sound ids must be below 65535
				// and volume at most 255.
				if (sound < 65535 && volume <= 255) client.playSoundEffect(sound, volume);
			}
		} else model.receive(message);
		// Blanks the chat line so protocol text does not show in the chatbox.
		if (event.getMessageNode() != null) event.getMessageNode().setValue("");
	}

	private void tick() {
		if (client.getGameState() != GameState.LOGGED_IN) return;
		// The post-increment tests the old value, so hello goes out on ticks 0, 5, 10 and so on
		// until the model is ready.
		if (!model.ready && handshakeTicks++ % 5 == 0) send("osaprestige hello " + model.nonce);
		// Give up on an unanswered request after eight seconds and ask for a fresh state.
		if (model.pending && System.nanoTime() - requestedAt > 8_000_000_000L) {
			model.pending = false;
			// Drops whatever partial reply the model was holding before asking again.
			model.incoming = null;
			action("refresh", "-");
		}
	}

	private void send(String command) {
		// Callers reach this from game ticks or through invokeLater, so it always runs on the
		// client thread.
		client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
	}

	/**
	 * preview and overviewPage change only local view state; every other action goes through the
	 * model and may send a command.
	 */
	private void click(Hit hit) {
		if (model.active == null) return;
		switch (hit.action) {
			case "preview" -> model.preview = Integer.parseInt(hit.argument);
			case "overviewPage" -> overviewPage = Integer.parseInt(hit.argument);
			default -> {
				// Opening the overview always starts at its first page.
				if (hit.action.equals("overview")) overviewPage = 0;
				action(hit.action, hit.argument);
			}
		}
	}

	private void action(String action, String argument) {
		// A null command means there is nothing to send, so requestedAt is left unchanged.
		var command = model.action(action, argument);
		if (command != null) {
			requestedAt = System.nanoTime();
			send(command);
		}
	}

	@Override public void keyPressed(KeyEvent event) {
		// Escape is handled only while a panel is shown.
		if (event.getKeyCode() != KeyEvent.VK_ESCAPE || layout == null) return;
		if (!escapeHeld) {
			escapeHeld = true;
			thread.invokeLater(() -> {
				// While a confirmation is open, escape cancels it instead of closing the whole
				// panel.
				if (model.active != null) action(model.active.confirmation == null ? "close" : "cancel", "-");
			});
		}
		// Repeated presses are consumed too, so the game never sees escape while the panel is
		// open.
		event.consume();
	}

	@Override public void keyReleased(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE && escapeHeld) {
			escapeHeld = false;
			event.consume();
		}
	}

	@Override public void keyTyped(KeyEvent event) { }

	@Override public Dimension render(Graphics2D graphics) {
		// Read once, so the drawing and the published Layout refer to exactly the same snapshot.
		var snapshot = model.active;
		if (snapshot == null) {
			layout = null;
			return null;
		}
		var canvas = RuneLiteTeleportMenu.freeViewport(client, new Rectangle(
				0, 0, client.getCanvasWidth(), client.getCanvasHeight()));
		// Fits the panel with a 4 px margin on each side and caps the scale at 1. For example, a
		// 400 by 600 area gives min(392/506, 592/330) ≈ 0.775, so the panel is about 392 px wide
		// and sits 3 px in from the left.
		double scale = Math.min(1d, Math.min(
				(canvas.width - 8d) / WIDTH,
				(canvas.height - 8d) / HEIGHT));
		// On a degenerate area nothing is drawn and the previous layout is left in place.
		if (scale <= 0) return null;
		int x = canvas.x + (int) ((canvas.width - WIDTH * scale) / 2);
		int y = canvas.y + (int) ((canvas.height - HEIGHT * scale) / 2);
		// Drawing on a copy keeps the clip, transform, paint and fonts from leaking into other
		// overlays; the finally block disposes of it.
		var panel = (Graphics2D) graphics.create();
		panel.clip(canvas);
		panel.translate(x, y);
		panel.scale(scale, scale);
		var hits = new ArrayList<Hit>();
		try {
			// Tiles the 64 px texture across the panel as the background.
			panel.setPaint(new TexturePaint(texture, new Rectangle(0, 0, 64, 64)));
			panel.fillRect(0, 0, WIDTH, HEIGHT);
			panel.setColor(EDGE);
			panel.drawRect(1, 1, WIDTH - 3, HEIGHT - 3);
			panel.setFont(FontManager.getRunescapeBoldFont());
			text(panel, "Prestige System", 13, 21, GOLD);
			// Splits on the first '|' into a scope key and a total; if there is no second part,
			// the total is shown empty.
			var skillScope = snapshot.meta.get("mode").split("\\|", 2);
			text(panel, label(skillScope[0]) + "  |  Total prestige " + (skillScope.length > 1 ? skillScope[1] : ""), 132, 21, CREAM);
			button(panel, hits, WIDTH - 33, 7, 23, 21, "X", "close", "-");
			if (snapshot.confirmation == null) {
				// Converts the mouse to panel coordinates, in the same way as Layout.hit, for
				// hover highlighting.
				var mouse = client.getMouseCanvasPosition();
				drawNavigation(panel, snapshot, hits, mouse == null ? null : new java.awt.Point(
						(int) ((mouse.getX() - x) / scale),
						(int) ((mouse.getY() - y) / scale)));
				if (snapshot.overview) {
					drawOverview(panel, snapshot, hits);
				} else {
					drawDetails(panel, snapshot, hits);
				}
			} else drawConfirmation(panel, snapshot, hits);
		} finally {
			panel.dispose();
		}
		// bounds are in canvas pixels while hits stay unscaled. Publishing only after drawing
		// means listeners never see a half-built hit list.
		layout = new Layout(snapshot, new Rectangle(
				x, y,
				(int) (WIDTH * scale),
				(int) (HEIGHT * scale)), scale, List.copyOf(hits));
		return null;
	}

	private void drawNavigation(
			Graphics2D g, PrestigeModel.Snapshot snapshot, List<Hit> hits, java.awt.Point mouse) {
		g.setColor(EDGE);
		// Vertical divider at x 163 (12 + 4·38 − 1) that separates the tiles from the detail area
		// at DETAIL_X.
		g.drawLine(TILE_X + TILE_COLUMNS * TILE_STEP - 1, 34, TILE_X + TILE_COLUMNS * TILE_STEP - 1, 320);
		g.setFont(FontManager.getRunescapeBoldFont());
		button(g, hits, TILE_X, 35, TILE_COLUMNS * TILE_STEP - 4, 23, "Overview", "overview", "-");
		if (snapshot.overview) {
			g.setColor(GOLD);
			g.drawRect(TILE_X, 35, TILE_COLUMNS * TILE_STEP - 4, 23);
		}
		g.setFont(FontManager.getRunescapeSmallFont());
		int index = 0;
		// The caption defaults to the selected category in the detail view, and to none in the
		// overview; hovering a tile overrides it.
		String hovered = snapshot.overview ? null : snapshot.selected;
		for (var entry : snapshot.categories.entrySet()) {
			var key = entry.getKey();
			var category = entry.getValue();
			// Fills the grid row by row; for example, index 5 is column 1, row 1, at (50, 103).
			int tileX = TILE_X + (index % TILE_COLUMNS) * TILE_STEP;
			int tileY = TILE_Y + (index / TILE_COLUMNS) * TILE_STEP;
			index++;
			var tile = new Rectangle(tileX, tileY, TILE_SIZE, TILE_SIZE);
			boolean over = mouse != null && tile.contains(mouse);
			boolean active = !snapshot.overview && key.equals(snapshot.selected);
			if (over) hovered = key;
			// Statuses that are not listed fall back to the plain edge colour.
			var border = switch (category.status()) {
				case "Ready" -> READY;
				case "Maximum" -> GOLD;
				case "Disabled" -> MUTED;
				default -> EDGE;
			};
			g.setColor(active || over ? SELECTED : DARK);
			g.fill(tile);
			g.setColor(active || over ? GOLD : border);
			g.draw(tile);
			// Maps the category key to a Skill for its icon: combat uses the attack icon and
			// runecrafting maps to RUNECRAFT. A key with no matching constant makes valueOf throw.
			var skill = Skill.valueOf(key.equals("combat") ? "ATTACK"
					: key.equals("runecrafting") ? "RUNECRAFT" : key.toUpperCase(Locale.ROOT));
			// Centres a 22 px icon in the 34 px tile, leaving a 6 px margin.
			g.drawImage(icons.getSkillImage(skill), tileX + (TILE_SIZE - TILE_ICON_SIZE) / 2,
					tileY + (TILE_SIZE - TILE_ICON_SIZE) / 2, TILE_ICON_SIZE, TILE_ICON_SIZE, null);
			hits.add(new Hit(tile, "select", key));
		}
		if (hovered != null) {
			var category = snapshot.categories.get(hovered);
			text(g, category.name(), TILE_X, 303, GOLD);
			// No level line is shown for combat.
			if (!hovered.equals("combat")) text(g, category.level(), TILE_X, 316, CREAM);
		}
	}

	private void drawDetails(Graphics2D g, PrestigeModel.Snapshot snapshot, List<Hit> hits) {
		var category = snapshot.categories.get(snapshot.selected);
		g.setFont(FontManager.getRunescapeBoldFont());
		text(g, category.name() + " Prestige", DETAIL_X, 51, GOLD);
		g.setFont(FontManager.getRunescapeSmallFont());
		text(g, "Prestige: " + snapshot.current + " / " + snapshot.maximum, DETAIL_X, 67, CREAM);
		int tileWidth = 29;
		int tileHeight = 20;
		int gap = 3;
		int tileY = 75;
		for (int tier = 1; tier <= snapshot.milestoneCount(); tier++) {
			// The tiles are 32 px apart; for example, tier 3 starts at 176 + 64 = 240.
			int tileX = DETAIL_X + (tier - 1) * (tileWidth + gap);
			// The highlight follows model.preview, which the tier tiles set locally, not the
			// snapshot.
			var previewed = tier == model.preview;
			var current = tier == snapshot.current;
			g.setColor(previewed ? SELECTED : DARK);
			g.fillRect(tileX, tileY, tileWidth, tileHeight);
			g.setColor(previewed || current ? GOLD : EDGE);
			g.drawRect(tileX, tileY, tileWidth, tileHeight);
			centered(g, Integer.toString(tier), tileX, tileWidth, tileY + 14,
					previewed || current ? GOLD : (tier < snapshot.current ? CREAM : MUTED));
			hits.add(new Hit(new Rectangle(tileX, tileY, tileWidth, tileHeight), "preview", Integer.toString(tier)));
		}
		int y = 112;
		int currentX = 339;
		int nextX = 420;
		int preview = model.preview;
		// The comparison column is hidden only when previewing the current tier and that tier is
		// already the maximum.
		boolean compareNext = preview != snapshot.current || snapshot.current < snapshot.maximum;
		if (compareNext) {
			text(g, "Current", currentX, y, GOLD);
			text(g, preview == snapshot.current + 1 ? "Next" : "Preview " + preview, nextX, y, GOLD);
		}
		g.setFont(FontManager.getRunescapeFont());
		int row = 0;
		for (var data : snapshot.compare(preview)) {
			y += 15;
			if (row++ % 2 == 0) stripe(g, y);
			text(g, data.name(), 180, y, CREAM);
			text(g, displayBonus(data.current()), currentX, y, Color.WHITE);
			if (compareNext) {
				// The arrow marks only values that change; values the model flags as improved are
				// drawn in the ready colour.
				if (!data.current().equals(data.compared())) {
					text(g, ">", nextX - 15, y, GOLD);
				}
				text(g, displayBonus(data.compared()), nextX, y, data.improves() ? READY : Color.WHITE);
			}
		}
		// The text block starts one row below the table, but never above y 232.
		y = Math.max(y + 15, 232);
		g.setFont(FontManager.getRunescapeSmallFont());
		var message = snapshot.meta.get("message");
		if (message == null) {
			var requirement = snapshot.meta.getOrDefault("requirement", "");
			// Requirements starting with "Reach level " are suppressed; any other requirement is
			// shown in place of a missing message.
			message = requirement.startsWith("Reach level ") ? "" : requirement;
		}
		// The reward goes below however many message lines were drawn, at 12 px each; an empty
		// message draws 0 lines.
		y += multiline(g, message, DETAIL_X, y, DETAIL_WIDTH, 2) * 12;
		multiline(g, snapshot.meta.getOrDefault("reward", ""), DETAIL_X, y + 1, DETAIL_WIDTH, 2);
		if (category.status().equals("Ready")) {
			button(g, hits, DETAIL_X, 303, 125, 20, "Prestige " + category.name(), "begin", "-");
		}
		// Claim reward takes the place of Refresh while a reward is claimable.
		if (snapshot.claim) {
			button(g, hits, WIDTH - 124, 303, 113, 20, "Claim reward", "claim", "-");
		} else {
			button(g, hits, WIDTH - 101, 303, 90, 20, "Refresh", "refresh", "-");
		}
	}

	private void drawOverview(Graphics2D g, PrestigeModel.Snapshot snapshot, List<Hit> hits) {
		g.setFont(FontManager.getRunescapeBoldFont());
		text(g, "All active prestige bonuses", DETAIL_X, 51, GOLD);
		g.setFont(FontManager.getRunescapeSmallFont());
		if (snapshot.overviewRows == 0) {
			text(g, "No active prestige bonuses yet.", DETAIL_X, 77, CREAM);
		} else {
			// Ceiling division: 14 rows give 1 page, 15 give 2 and 29 give 3.
			int pages = (snapshot.overviewRows - 1) / BONUS_ROWS_PER_PAGE + 1;
			// Clamps a stale page index, for example after the row count shrinks, to the last
			// page.
			int page = Math.min(overviewPage, pages - 1);
			int first = page * BONUS_ROWS_PER_PAGE;
			int row = 0;
			text(g, "Category", DETAIL_X + 4, 74, GOLD);
			text(g, "Active bonus", DETAIL_X + 113, 74, GOLD);
			g.setFont(FontManager.getRunescapeFont());
			// row counts across every category, so pages can split a category. The name is printed
			// on the first visible row of each group, so a group that continues onto the next page
			// repeats its name.
			for (var entry : snapshot.overviewBonuses.entrySet()) {
				var category = snapshot.categories.get(entry.getKey());
				boolean categoryVisible = true;
				for (var bonus : entry.getValue()) {
					int visibleRow = row++ - first;
					if (visibleRow < 0 || visibleRow >= BONUS_ROWS_PER_PAGE) continue;
					int y = 92 + visibleRow * 15;
					if (visibleRow % 2 == 0) stripe(g, y);
					if (categoryVisible) {
						text(g, category.name(), DETAIL_X + 4, y, GOLD);
						categoryVisible = false;
					}
					text(g, displayBonus(bonus), DETAIL_X + 113, y, Color.WHITE);
				}
			}
			if (pages > 1) {
				if (page > 0) button(g, hits, DETAIL_X, 303, 58, 20, "Previous", "overviewPage",
						Integer.toString(page - 1));
				text(g, (page + 1) + " / " + pages, DETAIL_X + 67, 317, CREAM);
				if (page < pages - 1) button(g, hits, DETAIL_X + 96, 303, 58, 20, "Next", "overviewPage",
						Integer.toString(page + 1));
			}
		}
		button(g, hits, WIDTH - 101, 303, 90, 20, "Refresh", "refresh", "-");
	}

	private static String displayBonus(String value) {
		var units = " pp";
		// Turns a " pp" suffix into a percent sign: "1.5 pp" becomes "1.5%"; other values are
		// unchanged.
		return value.endsWith(units) ? value.substring(0, value.length() - units.length()) + "%" : value;
	}

	private static void stripe(Graphics2D g, int y) {
		g.setColor(STRIPE);
		// Covers 12 px above the text baseline to 3 px below it, across the full detail width.
		g.fillRect(DETAIL_X, y - 12, DETAIL_WIDTH, 15);
	}

	private void drawConfirmation(Graphics2D g, PrestigeModel.Snapshot snapshot, List<Hit> hits) {
		var name = snapshot.categories.get(snapshot.selected).name();
		g.setFont(FontManager.getRunescapeBoldFont());
		text(g, "Confirm " + name + " Prestige", 23, 63, GOLD);
		g.setFont(FontManager.getRunescapeFont());
		text(g, "Current prestige " + snapshot.current + "  |  New prestige " + (snapshot.current + 1), 23, 87, CREAM);
		int y = 111;
		// Lists each skill line from the snapshot, one per 17 px.
		for (var requirement : snapshot.skills.values()) {
			text(g, requirement, 23, y, CREAM);
			y += 17;
		}
		// Takes the first comparison row for the next tier and labels it as the XP rate.
		var preview = snapshot.compare(snapshot.current + 1).get(0);
		text(g, "XP rate: " + preview.current() + " > " + preview.compared(), 23, y + 8, CREAM);
		text(g, "Your existing prestige bonuses will be retained.", 23, y + 29, CREAM);
		text(g, "Are you sure you want to continue?", 23, y + 50, CREAM);
		// The confirmation value from the snapshot becomes the argument sent with the confirm
		// action.
		button(g, hits, 23, 290, 136, 26, "Confirm Prestige", "confirm", snapshot.confirmation);
		button(g, hits, 168, 290, 98, 26, "Cancel", "cancel", "-");
	}

	private static void button(Graphics2D g, List<Hit> hits, int x, int y, int width, int height,
			String label, String action, String argument) {
		g.setColor(DARK);
		g.fillRect(x, y, width, height);
		g.setColor(EDGE);
		g.drawRect(x, y, width, height);
		// The baseline is set 4 px below the vertical middle to centre the text roughly.
		centered(g, label, x, width, y + height / 2 + 4, GOLD);
		hits.add(new Hit(new Rectangle(x, y, width, height), action, argument));
	}

	private static void centered(Graphics2D g, String value, int x, int width, int baseline, Color color) {
		// Centred on the width of the current font; text wider than the box starts left of x.
		text(g, value, x + (width - g.getFontMetrics().stringWidth(value)) / 2, baseline, color);
	}

	private static void text(Graphics2D g, String value, int x, int y, Color color) {
		// Draws a black copy 1 px down and right as a drop shadow.
		g.setColor(Color.BLACK);
		g.drawString(value, x + 1, y + 1);
		g.setColor(color);
		g.drawString(value, x, y);
	}

	/**
	 * A greedy word wrap that returns the number of lines drawn. A word wider than the width still
	 * gets its own line, and any text past maximumLines is dropped without an ellipsis.
	 */
	private static int multiline(Graphics2D g, String value, int x, int y,
			int width, int maximumLines) {
		int lines = 0;
		String line = "";
		for (var word : value.split(" ")) {
			var candidate = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && g.getFontMetrics().stringWidth(candidate) > width) {
				text(g, line, x, y, CREAM);
				lines++;
				if (lines == maximumLines) return lines;
				line = word;
				y += 12;
			} else line = candidate;
		}
		if (!line.isEmpty()) {
			text(g, line, x, y, CREAM);
			lines++;
		}
		return lines;
	}

	private static String label(String key) {
		var result = new StringBuilder();
		// For example, "abc__def" becomes "Abc Def": empty segments are skipped and only the first
		// letter of each word is changed.
		for (var word : key.split("_")) {
			if (word.isEmpty()) continue;
			if (!result.isEmpty()) result.append(' ');
			result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
		}
		return result.toString();
	}

	private static BufferedImage texture() {
		// Runs once per instance as a field initialiser and crops a 64 px square at (42, 42). An
		// IOException becomes an IllegalStateException, which fails construction.
		try (var input = RuneLitePrestigeMenu.class
				.getResourceAsStream("/net/runelite/client/plugins/interfacestyles/2005/1031.png")) {
			return ImageIO.read(input).getSubimage(42, 42, 64, 64);
		} catch (IOException exception) {
			throw new IllegalStateException("Prestige interface texture is unavailable", exception);
		}
	}

}
