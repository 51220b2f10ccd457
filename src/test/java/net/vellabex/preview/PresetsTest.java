/*
 * Drives the preset feature at three depths: the protocol model fed raw console lines, the manager
 * fed synthetic mouse and key events, and the started client through server commands and the
 * output log. Helpers build a well-formed snapshot batch and the exact command a numbered action
 * should produce. Tests then corrupt batches, order clicks and keys, and assert which commands
 * reach the command sink or the log. Each test that uses the shared client starts by setting a
 * logged-in state.
 */
package net.vellabex.preview;

import static net.vellabex.preview.TeleportMenuTest.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.runelite.api.MenuAction;
import net.runelite.api.events.MenuOptionClicked;
import net.vellabex.client.StartedClient;

class PresetsTest {
	/**
	 * P prefixes every server-to-client preset line. CAP is the capability the handshake expects,
	 * and TOK and TOK2 are two distinct session tokens.
	 */
	static final String P = "__OSAPRESET__ ", CAP = "ca9ab111".repeat(4), TOK = "9e5e7000".repeat(4), TOK2 = "9e5e7002".repeat(4);
	/**
	 * There are ten names, enough that a panel needs scrolling and that queries such as "A", "ET"
	 * or "k" match 9, 4 and 1 of them.
	 */
	static final String[] NAMES = {"Alpha", "Beta", "Gamma", "Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota", "Kappa"};
	static final String NOT_READY = "Presets require the updated VellaBex client. Please update your client.";

	/** begin, a row per name, a worn and a carried item, end. */
	static List<String> snapshot(String token, int revision, int selected, String... names) {
		var lines = new ArrayList<String>();
		// The begin line carries token, revision, the selected index, the row count names.length
		// and the selected name, or "Current" when nothing is selected (selected < 0).
		lines.add(P + "begin " + token + " " + revision + " " + selected + " 0 1 0 " + names.length + " 2 " + PresetModel.encode(selected < 0 ? "Current" : names[selected]));
		// Each row carries its index, i % 8 and the encoded name; the tests later edit or drop one
		// of these rows to break the batch.
		for (int i = 0; i < names.length; i++) lines.add(P + "row " + token + " " + revision + " " + i + " " + i % 8 + " " + PresetModel.encode(names[i]));
		lines.add(P + "item " + token + " " + revision + " 28 1163 1");
		lines.add(P + "item " + token + " " + revision + " 5 995 150000");
		lines.add(P + "end " + token + " " + revision);
		return lines;
	}

	/**
	 * Completes the handshake with the model's own nonce and then marks it ready with the same
	 * capability, so snapshots are accepted afterwards.
	 */
	static PresetModel ready() {
		var model = new PresetModel();
		model.receive(P + "hello " + model.nonce + " " + CAP);
		model.receive(P + "ready " + CAP);
		return model;
	}

	static RuneLitePresetManager manager(StartedClient started, List<String> sent) {
		started.server("state LOGGED_IN");
		// Runnable::run makes any task the manager hands off run at once on the calling thread,
		// and commandSink gathers every outgoing command in the list for exact comparison.
		var manager = new RuneLitePresetManager(started.client, Runnable::run, null);
		manager.commandSink(sent::add);
		return manager;
	}

	static String action(String token, int sequence, int revision, String operation) {
		return "osapreset a " + token + " " + sequence + " " + revision + " " + operation;
	}

	/** Paints the panel, then presses at one panel point and releases at another. */
	static void drag(StartedClient started, RuneLitePresetManager manager, int x, int y, int dx, int dy, int button) {
		// Rendering first puts the panel on screen so that currentLayout holds its placement.
		// Panel points are then mapped to the canvas with ceil; for example x 237 at scale 0.5
		// becomes layout.x + 119.
		var graphics = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics();
		started.onClientThread(() -> manager.render(graphics));
		var layout = manager.currentLayout();
		int px = layout.x() + (int) Math.ceil(x * layout.scale()), py = layout.y() + (int) Math.ceil(y * layout.scale());
		var canvas = started.client.getCanvas();
		var input = manager.mouseInput();
		// The press must be consumed, so every helper tap proves it landed on the panel. The drag
		// and release go to the offset point, so dx or dy of zero is a plain click.
		assertTrue(input.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, px, py, 1, false, button)).isConsumed());
		input.mouseDragged(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, px + dx, py + dy, 1, false, 0));
		input.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, px + dx, py + dy, 1, false, button));
	}

	static void tap(StartedClient started, RuneLitePresetManager manager, int x, int y) {
		drag(started, manager, x, y, 0, 0, MouseEvent.BUTTON1);
	}

	static void keys(StartedClient started, RuneLitePresetManager manager, int modifiers, Object... keys) {
		var canvas = started.client.getCanvas();
		for (var key : keys) {
			boolean text = key instanceof String;
			for (char c : (text ? (String) key : " ").toCharArray()) {
				int code = text ? KeyEvent.getExtendedKeyCodeForChar(c) : (Integer) key;
				char character = text ? c : code == KeyEvent.VK_ENTER ? '\n' : code == KeyEvent.VK_BACK_SPACE ? '\b' : code == KeyEvent.VK_ESCAPE ? (char) 27 : KeyEvent.CHAR_UNDEFINED;
				manager.keyPressed(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, modifiers, code, character));
				if (text) manager.keyTyped(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, modifiers, KeyEvent.VK_UNDEFINED, c));
				manager.keyReleased(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, modifiers, code, character));
			}
		}
	}

	@Test
	void presetShortcutsOpenThePanelAndItsButtonsReachTheServer() {
		var started = StartedClient.get();
		started.server("state LOGIN_SCREEN");
		var out = started.output();
		started.server("state LOGGED_IN");
		// 38862896 is 593<<16|48, the widget set up here as Combat Options; after two cycles the
		// client has turned it into the Presets button and relabelled the worn-items shortcut
		// 12,114.
		for (var widget : new String[] {"593 48 name Combat Options", "593 48[0] sprite 7067", "12 114 action0 Show worn items"}) started.server("widget " + widget);
		started.cycles(2);
		var button = started.client.getWidget(38862896);
		assertEquals(List.of("Presets", "Open", 901, "Open presets"), List.of(button.getName(), button.getActions()[0], button.getChild(0).getSpriteId(), started.client.getWidget(12, 114).getActions()[0]));
		started.server("menu Open 1 38862896 CC_OP");
		// substring(26) drops "server <- osapreset hello " (10+10+6 characters), leaving the nonce
		// to echo back.
		var nonce = out.await(line -> line.startsWith("server <- osapreset hello ")).substring(26);
		started.server("console " + P + "hello " + nonce + " " + CAP);
		out.await(("server <- osapreset ack " + CAP)::equals);
		started.server("console " + P + "ready " + CAP);
		out.await("server <- presets"::equals);
		snapshot(TOK, 1, 0, NAMES).forEach(line -> started.server("console " + line));
		started.cycles(3);
		assertEquals(0x77684a, pixel(started, 12, 10));
		// Clicking the painted panel sends a load numbered with sequence 1 and revision 1, taken
		// from the snapshot shown.
		assertTrue(TeleportMenuTest.click(started, 426, 300));
		out.await(("server <- " + action(TOK, 1, 1, "load -"))::equals);
		snapshot(TOK, 2, 0, NAMES).forEach(line -> started.server("console " + line));
		// Choosing the button again while the panel is open asks the server to close rather than
		// to reopen.
		started.server("menu Open 1 38862896 CC_OP");
		out.await(("server <- " + action(TOK, 2, 2, "close -"))::equals);
		started.server("console " + P + "close " + TOK);
		started.cycles(3);
		assertNotEquals(0x77684a, pixel(started, 12, 10));
		// 786546 is 12<<16|114, the worn-items shortcut, which also requests presets; the counts
		// of "presets" lines show each open reached the server.
		started.server("menu Show worn items 1 786546 CC_OP");
		started.waitFor(() -> out.lines().stream().filter("server <- presets"::equals).count() == 2);
		started.server("game Move within 2 tiles of a usable bank or enter a bank to use presets.");
		started.server("menu Open 1 38862896 CC_OP");
		started.waitFor(() -> out.lines().stream().filter("server <- presets"::equals).count() == 3);
		started.server("game " + NOT_READY);
		// The not-ready message starts a fresh handshake under a new nonce instead of reaching
		// chat.
		out.await(line -> line.startsWith("server <- osapreset hello ") && !line.endsWith(nonce));
		started.server("game Move within 2 tiles of a usable bank or enter a bank to use presets.");
		var lines = out.lines();
		assertTrue(lines.contains("chat: Move within 2 tiles of a usable bank or enter a bank to use presets."));
		// Bank messages reach chat, but menu clicks are kept from the engine and protocol lines
		// and the not-ready message are kept out of chat.
		assertTrue(lines.stream().noneMatch(line -> line.startsWith("engine: menuAction") || line.startsWith("chat: " + P) || line.equals("chat: " + NOT_READY)), lines::toString);
	}

	@Test
	void handshakeAndSnapshotRulesKeepTheShownSnapshotOnABadBatch() {
		var model = new PresetModel();
		// A hello under a foreign nonce gets no ack, and a ready under the wrong capability leaves
		// the model unready, so the next snapshot is dropped.
		assertNull(model.receive(P + "hello " + "0".repeat(32) + " " + CAP));
		assertEquals("osapreset ack " + CAP, model.receive(P + "hello " + model.nonce + " " + CAP));
		model.receive(P + "ready " + TOK);
		snapshot(TOK, 1, 0, "A").forEach(model::receive);
		assertFalse(model.ready || model.active != null);
		model.receive(P + "ready " + CAP);
		// Once ready, a repeated hello with a different capability is ignored.
		assertNull(model.receive(P + "hello " + model.nonce + " " + TOK));
		snapshot(TOK, 2, 0, "A", "B").forEach(model::receive);
		var active = model.active;
		assertEquals(List.of(CAP, 2, 2), List.of(model.capability, active.revision, active.rows.size()));
		// The bad batches below are: a stale revision 2, a row reused with row 1's i % 8 value and
		// name, a duplicated item line, a zero item count, and a row missing against the announced
		// row count.
		var slot = snapshot(TOK, 3, 1, "A", "B");
		slot.set(2, P + "row " + TOK + " 3 0 1 " + PresetModel.encode("B"));
		var item = snapshot(TOK, 4, 1, "A", "B");
		item.add(4, item.get(3));
		var count = snapshot(TOK, 5, 1, "A", "B");
		count.set(4, P + "item " + TOK + " 5 5 995 0");
		var rows = snapshot(TOK, 6, 1, "A", "B", "C");
		rows.remove(3);
		model.busy = true;
		// busy is set first to show that a rejected batch still clears it and reports the
		// incomplete-update status, while the snapshot on screen stays the same object.
		for (var lines : List.of(snapshot(TOK, 2, 1, "A", "B"), slot, item, count, rows)) {
			lines.forEach(model::receive);
			assertSame(active, model.active, lines::toString);
		}
		assertEquals("Incomplete update. Reopen with ::presets.", model.status);
		assertFalse(model.busy);
		// A close or status under another token is ignored; a status under the live token changes
		// only the status text.
		model.receive(P + "close " + TOK2);
		model.receive(P + "status " + TOK + " " + PresetModel.encode("Saved."));
		assertSame(active, model.active);
		assertEquals("Saved.", model.status);
		model.receive(P + "close " + TOK);
		assertNull(model.active);
	}

	@Test
	void actionsGoOneAtATimeAndANewTokenRestartsNumberingAndPaging() {
		var model = ready();
		// No action is allowed before any snapshot, and a second action is refused until the next
		// snapshot arrives.
		assertNull(model.action("load", "-"));
		snapshot(TOK, 1, 0, NAMES).forEach(model::receive);
		assertEquals(action(TOK, 1, 1, "load -"), model.action("load", "-"));
		assertNull(model.action("select", "2"));
		model.query = "A";
		model.offset = 9;
		snapshot(TOK, 2, 0, NAMES).forEach(model::receive);
		// A new revision under the same token keeps the query and clamps the offset from 9 to 2.
		// Nine names contain an 'a' in any case (all but Epsilon), so query "A" shows 9 rows.
		assertEquals(List.of(false, "A", 2, 9), List.of(model.busy, model.query, model.offset, model.visibleRows().size()));
		assertEquals(action(TOK, 2, 2, "select 2"), model.action("select", "2"));
		// A new token restarts sequence numbering at 1 and clears the query and offset; the name
		// is sent as hex, so "A" goes out as 41.
		snapshot(TOK2, 1, 0, NAMES).forEach(model::receive);
		assertEquals(List.of("", 0), List.of(model.query, model.offset));
		assertEquals(action(TOK2, 1, 1, "new 0,41"), model.action("new", "0," + PresetModel.encodeName("A")));
	}

	@Test
	void dialogsCheckTheNameRulesAndSendTheirPayloads() {
		var started = StartedClient.get();
		var sent = new ArrayList<String>();
		var manager = manager(started, sent);
		manager.receive(P + "hello " + manager.model.nonce + " " + CAP);
		manager.receive(P + "ready " + CAP);
		String[] names = {"Bandos", "Zulrah (range)"};
		snapshot(TOK, 1, -1, names).forEach(manager::receive);
		// With nothing selected (-1), tapping the second row sends select 1.
		tap(started, manager, 237, 120);
		snapshot(TOK, 2, 1, names).forEach(manager::receive);
		tap(started, manager, 52, 300);
		// A leading Enter does not submit the dialog; after Ctrl+A and typing "Ok" the name sent
		// is Ok, encoded 4f6b.
		keys(started, manager, 0, KeyEvent.VK_ENTER, "Ok!");
		keys(started, manager, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_A);
		keys(started, manager, 0, "Ok", KeyEvent.VK_ENTER);
		snapshot(TOK, 3, 1, names).forEach(manager::receive);
		tap(started, manager, 249, 300);
		// The rename dialog sends metadata with "Zul" encoded as 5a756c.
		keys(started, manager, 0, KeyEvent.VK_ENTER, KeyEvent.VK_BACK_SPACE, "Zul", KeyEvent.VK_ENTER);
		snapshot(TOK, 4, 1, names).forEach(manager::receive);
		tap(started, manager, 155, 300);
		tap(started, manager, 340, 210);
		snapshot(TOK, 5, 1, names).forEach(manager::receive);
		// The first delete is cancelled at (169,210) and sends nothing; the second is confirmed at
		// (340,210).
		tap(started, manager, 318, 300);
		tap(started, manager, 169, 210);
		tap(started, manager, 318, 300);
		tap(started, manager, 340, 210);
		snapshot(TOK, 6, 1, names).forEach(manager::receive);
		tap(started, manager, 318, 300);
		// With a delete dialog open, Escape only dismisses it; the next Escape closes the panel
		// and sends close.
		keys(started, manager, 0, KeyEvent.VK_ESCAPE);
		assertEquals(List.of("osapreset ack " + CAP, action(TOK, 1, 1, "select 1"), action(TOK, 2, 2, "new 0,4f6b"), action(TOK, 3, 3, "metadata 0,5a756c"),
			action(TOK, 4, 4, "save -"), action(TOK, 5, 5, "delete -")), sent);
		keys(started, manager, 0, KeyEvent.VK_ESCAPE);
		assertEquals(action(TOK, 6, 6, "close -"), sent.get(6));
	}

	@Test
	void searchScrollAndDragStayLocalAndAMovedPressIsNoClick() {
		var started = StartedClient.get();
		var sent = new ArrayList<String>();
		var manager = manager(started, sent);
		var model = manager.model;
		manager.receive(P + "hello " + model.nonce + " " + CAP);
		manager.receive(P + "ready " + CAP);
		snapshot(TOK, 1, -1, NAMES).forEach(manager::receive);
		// Two taps on the scroll control move the offset by one each, to 2.
		tap(started, manager, 311, 263);
		tap(started, manager, 311, 263);
		assertEquals(2, model.offset);
		tap(started, manager, 247, 62);
		// Typing "ETX" and backspacing leaves "ET", which resets the offset and matches Beta,
		// Zeta, Eta and Theta.
		keys(started, manager, 0, "ETX", KeyEvent.VK_BACK_SPACE);
		assertEquals(List.of("ET", 0, 4), List.of(model.query, model.offset, model.visibleRows().size()));
		// (309,62) is the clear-search control, and focus stays in the field, so "k" starts a new
		// query matching only Kappa.
		tap(started, manager, 309, 62);
		keys(started, manager, 0, "k");
		assertEquals("k", model.query);
		// A 6-pixel move or a right-button press sends nothing, yet a (3,4) move still counts as a
		// click and selects Kappa, index 9.
		drag(started, manager, 237, 92, 0, 6, MouseEvent.BUTTON1);
		drag(started, manager, 237, 92, 0, 0, MouseEvent.BUTTON3);
		assertEquals(1, sent.size());
		drag(started, manager, 237, 92, 3, 4, MouseEvent.BUTTON1);
		assertEquals(List.of("osapreset ack " + CAP, action(TOK, 1, 1, "select 9")), sent);
		// A press away from the panel is left unconsumed for the game.
		var outside = new MouseEvent(started.client.getCanvas(), MouseEvent.MOUSE_PRESSED, 0, 0, 600, 400, 1, false, MouseEvent.BUTTON1);
		assertFalse(manager.mouseInput().mousePressed(outside).isConsumed());
		// Dragging the top area moves the panel itself, leaving it at x 4; the later tap there
		// does not move it again.
		drag(started, manager, 100, 20, -30, 0, MouseEvent.BUTTON1);
		drag(started, manager, 100, 20, 0, 0, MouseEvent.BUTTON1);
		assertEquals(4, manager.currentLayout().x());
	}

	@Test
	void openWaitsForTheHandshakeAndTheNotReadyMessageRestartsItOnce() {
		var started = StartedClient.get();
		var sent = new ArrayList<String>();
		var manager = manager(started, sent);
		var nonce = manager.model.nonce;
		// Two open requests made before the handshake collapse into a single presets request once
		// it is ready.
		manager.requestOpen();
		manager.tick();
		manager.requestOpen();
		manager.tick();
		manager.receive(P + "hello " + nonce + " " + CAP);
		manager.receive(P + "ready " + CAP);
		manager.tick();
		manager.tick();
		assertEquals(List.of("osapreset hello " + nonce, "osapreset ack " + CAP, "presets"), sent);
		// Only the not-ready text triggers recovery. The first recovery issues a new nonce, and a
		// second one within the same attempt keeps it.
		assertFalse(manager.recoverOpen("Something else."));
		assertTrue(manager.recoverOpen(NOT_READY));
		var second = manager.model.nonce;
		assertTrue(manager.recoverOpen(NOT_READY));
		assertEquals(second, manager.model.nonce);
		assertNotEquals(nonce, second);
		var out = started.output();
		started.onClientThread(() -> {
			// Ticks 4 to 24 resend the hello under the new nonce and, once the handshake does not
			// finish, report failure in chat.
			for (int tick = 4; tick < 25; tick++) manager.tick();
			return null;
		});
		assertEquals("osapreset hello " + second, sent.get(3));
		out.await("chat: Could not open Presets. Finish what you're doing and try again."::equals);
	}

	@Test
	void panelShrinksWithAMarginAndOnlyEnabledControlsAreHit() {
		var model = ready();
		snapshot(TOK, 1, -1, "Alpha", "Beta").forEach(model::receive);
		var graphics = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
		var layout = PresetView.paint(graphics, new Rectangle(0, 0, 400, 600), model, new Point(), null, null, null, "", "", false, false, false, "", "");
		// The 510-wide panel shrinks to fit 400 less a 6-pixel margin on each side: scale 388/510
		// and x 6. The points checked lie one pixel left of and above it.
		assertEquals(List.of(388 / 510.0, 6, 173), List.of(layout.scale(), layout.x(), layout.y()));
		assertFalse(layout.contains(new Point(5, 300)) || layout.contains(new Point(200, 172)));
		// hit takes canvas points, so offset (40,230) is about panel point (53,302), the new
		// button that the dialog test taps at (52,300).
		assertEquals("new", layout.hit(new Point(6 + 40, 173 + 230)).action());
		var actions = layout.hits().stream().map(PresetView.Hit::action).distinct().toList();
		assertEquals(List.of("close", "bookPreview", "preview", "search", "select", "new"), actions);
		model.busy = true;
		// While busy, only the preview and search hits remain; close, select and new are
		// withdrawn.
		actions = PresetView.paint(graphics, new Rectangle(0, 0, 400, 600), model, new Point(), null, null, null, "", "", false, false, false, "", "").hits().stream().map(PresetView.Hit::action).distinct().toList();
		assertEquals(List.of("bookPreview", "preview", "search"), actions);
		model.busy = false;
		model.query = "a";
		layout = PresetView.paint(graphics, new Rectangle(0, 0, 800, 600), model, new Point(), new Point(1000, 1000), null, null, "", "", false, false, false, "", "");
		assertEquals(List.of(1.0, 290, 268), List.of(layout.scale(), layout.x(), layout.y()));
		// With a query set, the clear-search hit appears at panel (309,62) at scale 1.
		assertEquals("clearSearch", layout.hit(new Point(290 + 309, 268 + 62)).action());
		for (var dialog : new String[] {"rename", "delete"}) {
			layout = PresetView.paint(graphics, new Rectangle(0, 0, 800, 600), model, new Point(), null, null, null, dialog, "", false, false, false, "", "");
			// An open dialog replaces the panel's hits; only rename adds an input hit.
			assertEquals(dialog.equals("rename") ? List.of("input", "cancel", "confirm") : List.of("cancel", "confirm"), layout.hits().stream().map(PresetView.Hit::action).toList());
		}
	}

	@Test
	void gameframeConsumesThePresetButtonAndRoutesOnlyOpOneAndTheWornItemsShortcut() {
		var started = StartedClient.get();
		started.server("state LOGIN_SCREEN");
		started.server("state LOGGED_IN");
		started.server("widget 593 48 name Combat Options");
		started.server("widget 12 114 action0 Show worn items");
		// Each row lists option, op, packed widget id, action type, whether it is routed and
		// whether it is consumed when logged in with the widgets shown.
		Object[][] clicks = {{"Open", 1, 38862896, MenuAction.CC_OP, true, true}, {"Other", 2, 38862896, MenuAction.CC_OP, false, true},
			{"Show worn items", 1, 786546, MenuAction.CC_OP_LOW_PRIORITY, true, true}, {"Open presets", 1, 786546, MenuAction.CC_OP, true, true},
			{"Hide worn items", 1, 786546, MenuAction.CC_OP, false, false}, {"Open", 1, 38862896, MenuAction.WALK, false, false},
			{"Account", 1, 548 << 16 | 49, MenuAction.CC_OP, false, true}};
		for (var state : new String[] {"", "hidden", "LOGIN_SCREEN"}) {
			if (state.equals("hidden")) {
				started.server("widget 593 48 hidden true");
				started.server("widget 12 114 hidden true");
			} else if (!state.isEmpty()) started.server("state " + state);
			for (var c : clicks) {
				var click = new MenuOptionClicked((String) c[0], (Integer) c[1], (Integer) c[2], (MenuAction) c[3]);
				boolean routed = RuneLiteGameframeControls.handleClick(started.client, click);
				// Hidden widgets stop routing but not consuming, and the login screen stops both;
				// the loop passes "", then hidden, then LOGIN_SCREEN.
				assertEquals(List.of(state.isEmpty() && (Boolean) c[4], !state.startsWith("L") && (Boolean) c[5]), List.of(routed, click.isConsumed()), state + " " + c[0]);
			}
		}
		// Restores the logged-in state that the other tests expect from the shared client.
		started.server("state LOGGED_IN");
	}
}
