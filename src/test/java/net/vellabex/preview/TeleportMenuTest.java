/*
 * Tests the teleport menu protocol, whose lines carry the "@osatp2 " prefix, from both ends.
 * Helpers build hello, ready, begin, row, end and chunk lines, feed them one by one into a
 * TeleportMenuModel and check the reply that receive returns. The model tests cover the handshake,
 * chunk reassembly, snapshot ordering by generation and revision, row checks and numbered actions,
 * then TeleportMenuView's layout and hit areas. The other tests drive a started client: server
 * console lines reach the menu, its replies show as "server <- osatp ..." output lines, and input
 * goes through the host's key and mouse managers. A model must finish hello and then ready before
 * it takes a begin, and ready() does both steps.
 */
package net.vellabex.preview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.runelite.api.ChatMessageType;
import net.runelite.api.events.ChatMessage;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.vellabex.client.StartedClient;

class TeleportMenuTest {
	/**
	 * P is the line prefix the model expects. CAP, TOK and TOK2 are each 32 lowercase hex
	 * characters: CAP is the capability acked in the handshake, and TOK and TOK2 are snapshot
	 * tokens.
	 */
	static final String P = "@osatp2 ", CAP = "c0ffee00".repeat(4), TOK = "70c0e000".repeat(4), TOK2 = "70c0e002".repeat(4);
	/**
	 * Each row reads key, masks, favourite, available and a name that may hold spaces. Only kbd
	 * has available 0 and only varrock has favourite 1, and the filter and refusal tests below
	 * rely on both.
	 */
	static final String[] ROWS = {"varrock 4 1 1 Varrock", "lumbridge 4 0 1 Lumbridge", "kbd 33 0 0 King Black Dragon"};

	static String b64(String text) {
		// URL-safe Base64 with padding never contains a space, so an encoded name cannot split the
		// space-separated line.
		return Base64.getUrlEncoder().encodeToString(text.getBytes(UTF_8));
	}

	/** A row line from "key masks favourite available Name". */
	static String row(String token, int revision, int index, String row) {
		// The limit of 5 keeps the name whole: "kbd 33 0 0 King Black Dragon" gives f[4] = "King
		// Black Dragon".
		var f = row.split(" ", 5);
		// After the four plain fields the name is encoded twice, once bare and once followed by "
		// lies here.".
		return P + "row " + token + " " + revision + " " + index + " " + String.join(" ", f[0], f[1], f[2], f[3], b64(f[4]), b64(f[4] + " lies here."));
	}

	static List<String> snapshot(String token, int revision, int generation, String previous, String... rows) {
		var lines = new ArrayList<String>();
		// The begin line carries capability, token, revision, generation, the row count and the
		// previous destination key, or "-" for none.
		lines.add(P + "begin " + CAP + " " + token + " " + revision + " " + generation + " " + rows.length + " " + previous);
		// Rows are numbered from 0 in array order, and the end line repeats the token and
		// revision.
		for (int i = 0; i < rows.length; i++) lines.add(row(token, revision, i, rows[i]));
		lines.add(P + "end " + token + " " + revision);
		return lines;
	}

	static List<String> chunks(String id, String line, int size) {
		// The line is encoded without its prefix and without padding, so only the chunk lines
		// carry "@osatp2 ".
		var data = Base64.getUrlEncoder().withoutPadding().encodeToString(line.substring(P.length()).getBytes(UTF_8));
		// This is ceiling division: 108 characters at size 40 give (108 + 39) / 40 = 3 chunks of
		// 40, 40 and 28.
		int count = (data.length() + size - 1) / size;
		var lines = new ArrayList<String>();
		// Each chunk line names the shared id, its index from 0 and the total count, and the last
		// piece is cut at the data length.
		for (int i = 0; i < count; i++) lines.add(P + "chunk " + id + " " + i + " " + count + " " + data.substring(i * size, Math.min(data.length(), (i + 1) * size)));
		return lines;
	}

	static String feed(TeleportMenuModel model, List<String> lines) {
		String reply = null;
		// Only the last reply is kept, so a close returned for an earlier line is lost.
		for (var line : lines) reply = model.receive(line);
		return reply;
	}

	static TeleportMenuModel ready() {
		var model = new TeleportMenuModel();
		// Both handshake steps use the model's own nonce and the right capability, and the ack
		// reply is dropped.
		model.receive(P + "hello " + model.nonce + " " + CAP);
		model.receive(P + "ready " + CAP);
		return model;
	}

	static int pixel(StartedClient started, int x, int y) {
		var image = new BufferedImage(765, 503, BufferedImage.TYPE_INT_RGB);
		var graphics = image.createGraphics();
		started.client.getCanvas().paint(graphics);
		graphics.dispose();
		// Masking drops the alpha byte so the result compares with 24-bit RGB constants.
		return image.getRGB(x, y) & 0xffffff;
	}

	/** A press, release and click through the host's mouse manager; true when the press was consumed. */
	static boolean click(StartedClient started, int x, int y) {
		var mouse = started.injector.getInstance(MouseManager.class);
		boolean consumed = false;
		for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
			var event = mouse.process(new MouseEvent(started.client.getCanvas(), id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
			// Only the press decides the result; whether the release and click are consumed is
			// ignored.
			consumed |= id == MouseEvent.MOUSE_PRESSED && event.isConsumed();
		}
		// Two client cycles let the click take effect before the caller checks output or pixels.
		started.cycles(2);
		return consumed;
	}

	static void key(StartedClient started, int code, char character) {
		var keys = started.injector.getInstance(KeyManager.class);
		var canvas = started.client.getCanvas();
		keys.process(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, character));
		// A typed event is sent only for printable ASCII, so Enter and Escape send just a press
		// and a release.
		if (character >= ' ' && character <= '~') keys.process(new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, character));
		keys.process(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, 0, code, character));
		started.cycles(2);
	}

	@Test
	void serverOpensTheMenuAndItsClicksAndKeysSendNumberedActions() {
		var started = StartedClient.get();
		started.server("state LOGIN_SCREEN");
		// Output is captured between the two states, so the awaited hello is looked for only in
		// lines after the login screen.
		var out = started.output();
		started.server("state LOGGED_IN");
		// The awaited prefix is exactly 24 characters, so substring(24) leaves the nonce.
		var nonce = out.await(line -> line.startsWith("server <- osatp hello 2 ")).substring(24);
		started.server("console " + P + "hello " + nonce + " " + CAP);
		out.await(("server <- osatp ack " + CAP)::equals);
		started.server("console " + P + "ready " + CAP);
		var lines = snapshot(TOK, 1, 1, "varrock", ROWS);
		// Only the begin line is split, into 3 chunks of 40, while the rows and end go plain, so
		// one snapshot mixes both forms.
		chunks("ab".repeat(16), lines.get(0), 40).forEach(line -> started.server("console " + line));
		lines.subList(1, lines.size()).forEach(line -> started.server("console " + line));
		started.cycles(3);
		// This colour at (4, 4) is taken as the sign that the menu is drawn; the check after
		// Escape expects it gone.
		assertEquals(0x73684e, pixel(started, 4, 4));
		// Typing "lu" leaves Lumbridge the only match, and Enter sends it as action 1 of this
		// token.
		key(started, KeyEvent.VK_L, 'l');
		key(started, KeyEvent.VK_U, 'u');
		key(started, KeyEvent.VK_ENTER, '\n');
		out.await(("server <- osatp action " + TOK + " 1 teleport lumbridge")::equals);
		// An error for the same token clears the busy state the teleport set, so the favourite
		// click is accepted as action 2.
		started.server("console " + P + "error " + TOK + " " + b64("Not here."));
		assertTrue(click(started, 312, 94));
		out.await(("server <- osatp action " + TOK + " 2 favorite lumbridge")::equals);
		// Revision 2 answers the favourite, and numbering goes on to 3 because the token is
		// unchanged.
		snapshot(TOK, 2, 1, "varrock", ROWS).forEach(line -> started.server("console " + line));
		key(started, KeyEvent.VK_ESCAPE, (char) 27);
		out.await(("server <- osatp action " + TOK + " 3 close -")::equals);
		started.cycles(3);
		// After close the menu is no longer drawn, and a click at the same spot is not consumed.
		assertNotEquals(0x73684e, pixel(started, 4, 4));
		assertFalse(click(started, 312, 94));
		// No protocol line may leak into chat output.
		assertTrue(out.lines().stream().noneMatch(line -> line.startsWith("chat: @osatp2")), out.lines()::toString);
	}

	@Test
	void handshakeNeedsTheNonceThenTheAckedCapability() {
		var model = new TeleportMenuModel();
		var begin = snapshot(TOK, 1, 1, "-", ROWS).get(0);
		// A wrong nonce and an uppercase capability both go unanswered, so the match is exact and
		// case-sensitive.
		assertNull(model.receive(P + "hello " + "0".repeat(32) + " " + CAP));
		assertNull(model.receive(P + "hello " + model.nonce + " " + CAP.toUpperCase()));
		assertEquals("osatp ack " + CAP, model.receive(P + "hello " + model.nonce + " " + CAP));
		// A ready carrying the token instead of the capability is refused, and a begin in either
		// form, chunked or plain, is then ignored.
		model.receive(P + "ready " + TOK);
		chunks("ab".repeat(16), begin, 40).forEach(model::receive);
		model.receive(begin);
		assertFalse(model.ready || model.receivingSnapshot());
		model.receive(P + "ready " + CAP);
		// Even once the model is ready, a begin whose capability differs starts nothing.
		model.receive(begin.replace(CAP, TOK2));
		assertFalse(model.receivingSnapshot());
		model.receive(begin);
		assertTrue(model.ready && model.receivingSnapshot());
		var nonce = model.nonce;
		// reset drops readiness and any snapshot in progress, and draws a new nonce.
		model.reset();
		assertFalse(model.ready || model.receivingSnapshot() || nonce.equals(model.nonce));
	}

	@Test
	void chunksReassembleOnlyInOrderUnderOneIdWithinTheirLimits() {
		var begin = snapshot(TOK, 1, 1, "-", ROWS).get(0);
		var id = "ab".repeat(16);
		var parts = chunks(id, begin, 40);
		// The begin line encodes to 106 to 110 characters, the only lengths that give 3 chunks at
		// 40, 1 at 120 and 22 at 5.
		assertEquals(List.of(3, 1, 22), List.of(parts.size(), chunks(id, begin, 120).size(), chunks(id, begin, 5).size()));
		// Each of these sequences must fail: pieces out of order, another line between pieces, a
		// piece under a different id, a single-piece chunk, and 22 pieces.
		for (var lines : List.of(List.of(parts.get(0), parts.get(2), parts.get(1)), List.of(parts.get(0), P + "close " + TOK, parts.get(1), parts.get(2)),
				List.of(parts.get(0), parts.get(1).replace(id, "cd".repeat(16)), parts.get(2)), chunks(id, begin, 120), chunks(id, begin, 5))) {
			var model = ready();
			feed(model, lines);
			assertFalse(model.receivingSnapshot(), lines::toString);
		}
		var model = ready();
		// Repeating pieces 0 and 1 before piece 2 still yields a begun snapshot.
		feed(model, List.of(parts.get(0), parts.get(1), parts.get(0), parts.get(1), parts.get(2)));
		assertTrue(model.receivingSnapshot());
		// Eight copies of "Long name ", trimmed, give a 79-character name; encoded twice, it
		// pushes the row line past 240 characters.
		var lines = snapshot(TOK, 1, 1, "-", "long 4 0 1 " + "Long name ".repeat(8).trim());
		assertTrue(lines.get(1).length() > 240);
		// Size 0 sends the row plain. Only pieces of 160 let the end line return null with an
		// active snapshot, so the plain long row and 161-character pieces are refused.
		for (int size : new int[] {0, 161, 160}) {
			model = ready();
			model.receive(lines.get(0));
			(size == 0 ? List.of(lines.get(1)) : chunks(id, lines.get(1), size)).forEach(model::receive);
			assertEquals(size == 160, model.receive(lines.get(2)) == null && model.active != null);
		}
	}

	@Test
	void olderGenerationsAndRevisionsAreRefusedAndANewGenerationRestartsNumbering() {
		var model = ready();
		feed(model, snapshot(TOK, 2, 5, "-", ROWS));
		model.query = "lu";
		// The favourite is action 1 although the revision is 2, since numbering counts per token.
		assertEquals("osatp action " + TOK + " 1 favorite lumbridge", model.action("favorite", "lumbridge"));
		// Refused in turn are an older generation, the same revision again, and another token
		// within generation 5 despite its higher revision. The favourite stays pending, so busy
		// holds.
		feed(model, snapshot(TOK2, 1, 4, "-", ROWS));
		feed(model, snapshot(TOK, 2, 5, "-", ROWS));
		feed(model, snapshot(TOK2, 3, 5, "-", ROWS));
		assertEquals(2, model.active.revision());
		assertTrue(model.busy);
		var newer = snapshot(TOK, 4, 5, "-", ROWS);
		model.receive(newer.get(0));
		// A begin for revision 3 that arrives while revision 4 is incomplete is ignored, and the
		// rows of revision 4 still complete it.
		model.receive(snapshot(TOK, 3, 5, "-", ROWS).get(0));
		feed(model, newer.subList(1, newer.size()));
		assertEquals(4, model.active.revision());
		// The newer revision clears busy but keeps the search query.
		assertFalse(model.busy);
		assertEquals("lu", model.query);
		assertEquals("osatp action " + TOK + " 2 teleport lumbridge", model.action("teleport", "lumbridge"));
		// A higher generation under TOK2 replaces the token, clears the query and restarts
		// numbering at 1.
		feed(model, snapshot(TOK2, 1, 6, "-", ROWS));
		assertEquals(TOK2, model.active.token());
		assertEquals("", model.query);
		assertEquals("osatp action " + TOK2 + " 1 close -", model.action("close", "-"));
	}

	@Test
	void missingDuplicateOrMalformedRowsCloseTheSnapshot() {
		var model = ready();
		var lines = snapshot(TOK, 1, 1, "-", ROWS[0], ROWS[1]);
		// Two rows are announced, but a kbd row with masks 64 comes at index 1 and another row at
		// index 2, so end answers with a close, action 1, and no snapshot stays active.
		feed(model, List.of(lines.get(0), lines.get(1), row(TOK, 1, 1, "kbd 64 0 1 Kbd"), row(TOK, 1, 2, ROWS[2])));
		assertEquals("osatp action " + TOK + " 1 close -", model.receive(lines.get(3)));
		assertNull(model.active);
		lines = snapshot(TOK2, 1, 2, "-", ROWS[0], ROWS[1]);
		// A repeat of index 0 carrying Lumbridge after both rows changes nothing: end returns null
		// and the order stays varrock, lumbridge.
		assertNull(feed(model, List.of(lines.get(0), lines.get(1), lines.get(2), row(TOK2, 1, 0, ROWS[1]), lines.get(3))));
		assertEquals(List.of("varrock", "lumbridge"), model.active.destinations().stream().map(TeleportMenuModel.Destination::key).toList());
		// Two rows with the same key are refused, and the close goes out under the refused
		// snapshot's token.
		assertEquals("osatp action " + TOK + " 1 close -", feed(model, snapshot(TOK, 1, 3, "-", ROWS[0], ROWS[0])));
		feed(model, snapshot(TOK, 1, 4, "-", ROWS));
		// Favourite is allowed for kbd although its available field is 0, which teleport refuses
		// in the next test.
		assertEquals("osatp action " + TOK + " 1 favorite kbd", model.action("favorite", "kbd"));
		var next = snapshot(TOK, 2, 4, "-", ROWS);
		model.receive(next.get(0));
		// A name that is not Base64 closes the snapshot at once on its row line, as action 2 after
		// the favourite, and leaves nothing to recover.
		assertEquals("osatp action " + TOK + " 2 close -", model.receive(next.get(1).replace(b64("Varrock"), "!!")));
		assertFalse(model.receivingSnapshot() || model.busy);
		assertNull(model.active);
		assertNull(model.recoverIncomplete());
	}

	@Test
	void actionsNeedAnIdleSnapshotAndAKnownRowWhileFiltersStayLocal() {
		var model = ready();
		// No action is built before a snapshot is active.
		assertNull(model.action("close", "-"));
		feed(model, snapshot(TOK, 1, 1, "varrock", ROWS));
		// Refused here are a teleport to an unavailable row, an unknown key, previous with a key
		// instead of "-", and an unknown verb.
		for (var refused : new String[][] {{"teleport", "kbd"}, {"favorite", "nowhere"}, {"previous", "varrock"}, {"walk", "-"}})
			assertNull(model.action(refused[0], refused[1]));
		// Category 0 shows only varrock, the one row with favourite 1.
		model.category = 0;
		assertEquals(List.of("varrock"), model.visible().stream().map(TeleportMenuModel.Destination::key).toList());
		model.category = 6;
		assertEquals("kbd", model.selection().key());
		// " LUM " still selects Lumbridge, so the query's spaces and case do not block the match.
		model.query = " LUM ";
		assertEquals("lumbridge", model.selection().key());
		assertEquals("osatp action " + TOK + " 1 teleport lumbridge", model.action("teleport", "lumbridge"));
		assertEquals("Checking teleport...", model.status);
		// While the teleport is pending, previous is refused, and an error under another token
		// leaves busy set.
		assertNull(model.action("previous", "-"));
		model.receive(P + "error " + TOK2 + " " + b64("Elsewhere."));
		assertTrue(model.busy);
		model.receive(P + "error " + TOK + " " + b64("Not in combat."));
		assertEquals("Not in combat.", model.status);
		// The previous name comes from the begin line's "varrock" key and is shown by its row
		// name.
		assertEquals("Varrock", model.previousName());
		assertEquals("osatp action " + TOK + " 2 previous -", model.action("previous", "-"));
		// Close is accepted straight after previous, and it drops the active snapshot.
		assertEquals("osatp action " + TOK + " 3 close -", model.action("close", "-"));
		assertNull(model.active);
	}

	@Test
	void viewShrinksIntoTheViewportAndRegistersOnlyEnabledControls() {
		var model = ready();
		feed(model, snapshot(TOK, 1, 1, "-", ROWS));
		model.category = 6;
		var graphics = new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
		var layout = TeleportMenuView.paint(graphics, new Rectangle(10, 20, 256, 400), model, new Point());
		// At scale 0.5 the 256-wide area holds a 512 by 336 panel centred vertically: 20 + (400 -
		// 168) / 2 = 136.
		assertEquals(List.of(0.5, 10, 136), List.of(layout.scale(), layout.x(), layout.y()));
		// local undoes the placement: (60 - 10) / 0.5 = 100 and (161 - 136) / 0.5 = 50.
		assertEquals(new Point(100, 50), layout.local(60, 161));
		var actions = layout.hits().stream().map(TeleportMenuView.Hit::action).toList();
		assertTrue(actions.containsAll(List.of("close", "reset", "search", "category", "favorite", "select", "scroll")));
		// Category 6 selects kbd, whose available field is 0, and the previous key is "-", so
		// neither teleport nor previous gets a hit.
		assertFalse(actions.contains("teleport") || actions.contains("previous"));
		model.category = 3;
		// The extra point asks for (700, -5), and the full-size 512 by 336 panel is clamped inside
		// 800 by 600 to x = 800 - 512 = 288 and y = 0.
		layout = TeleportMenuView.paint(graphics, new Rectangle(0, 0, 800, 600), model, new Point(), new Point(700, -5));
		assertEquals(List.of(1.0, 288, 0), List.of(layout.scale(), layout.x(), layout.y()));
		var at = new Point(300, 85);
		assertEquals(List.of("favorite"), layout.hits().stream().filter(hit -> hit.bounds().contains(at)).map(TeleportMenuView.Hit::action).toList());
		assertTrue(layout.hits().stream().anyMatch(hit -> hit.action().equals("teleport") && hit.key().equals("varrock")));
		model.busy = true;
		// Busy removes the teleport hit, and an empty area registers no hits at all.
		assertTrue(TeleportMenuView.paint(graphics, 800, 600, model, new Point()).hits().stream().noneMatch(hit -> hit.action().equals("teleport")));
		assertTrue(TeleportMenuView.paint(graphics, new Rectangle(5, 5, 0, 0), model, new Point()).hits().isEmpty());
	}

	@Test
	void menuCapturesInputOnlyOverItselfItsPopupAndItsSearch() {
		var started = StartedClient.get();
		started.server("state LOGGED_IN");
		var sent = new ArrayList<String>();
		// Runnable::run makes the menu's executor run tasks at once, and the sink collects every
		// reply, starting with the ack.
		var menu = new RuneLiteTeleportMenu(started.client, Runnable::run);
		menu.commandSink(sent::add);
		var model = menu.menuModel();
		for (var line : List.of(P + "hello " + model.nonce + " " + CAP, P + "ready " + CAP)) menu.message(new ChatMessage(null, ChatMessageType.CONSOLE, line));
		snapshot(TOK, 1, 1, "-", ROWS).forEach(line -> menu.message(new ChatMessage(null, ChatMessageType.CONSOLE, line)));
		model.category = 3;
		var graphics = new BufferedImage(765, 503, BufferedImage.TYPE_INT_ARGB).createGraphics();
		// Rendering on the client thread sets the layout that the mouse presses below are tested
		// against.
		started.onClientThread(() -> menu.render(graphics));
		var input = menu.mouseInput();
		var canvas = started.client.getCanvas();
		var ctrl = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_L, 'l');
		var back = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b');
		var letter = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_V, 'v');
		var escape = new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, (char) 27);
		for (var key : List.of(ctrl, back)) {
			menu.keyPressed(key);
			menu.keyReleased(key);
		}
		// Ctrl+L passes through while Backspace is consumed.
		assertEquals(List.of(false, true), List.of(ctrl.isConsumed(), back.isConsumed()));
		assertFalse(input.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 600, 400, 1, false, MouseEvent.BUTTON1)).isConsumed());
		// A right press with the popup trigger set is consumed on both press and release, and a
		// fresh render lays out the popup that the next left press hits.
		assertTrue(input.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 200, 115, 1, true, MouseEvent.BUTTON3)).isConsumed());
		assertTrue(input.mouseReleased(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 200, 115, 1, false, MouseEvent.BUTTON3)).isConsumed());
		started.onClientThread(() -> menu.render(graphics));
		assertTrue(input.mousePressed(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 250, 140, 1, false, MouseEvent.BUTTON1)).isConsumed());
		// The popup entry sends teleport lumbridge as action 1, after the ack.
		assertEquals(List.of("osatp ack " + CAP, "osatp action " + TOK + " 1 teleport lumbridge"), sent);
		menu.keyPressed(letter);
		menu.keyReleased(letter);
		menu.keyPressed(escape);
		// Afterwards a letter passes through, while Escape is consumed and sends close as action
		// 2.
		assertEquals(List.of(false, true), List.of(letter.isConsumed(), escape.isConsumed()));
		assertEquals("osatp action " + TOK + " 2 close -", sent.get(2));
		assertFalse(menu.keyboardMovementBlocked());
	}

	@Test
	void freeViewportAvoidsAVisibleInventoryAndChatbox() {
		var started = StartedClient.get();
		started.server("state LOGGED_IN");
		started.server("widget 548 97 bounds 550,170,190,261");
		started.server("widget 548 97 hidden false");
		// With widget 548 97 shown at x 550 the free width ends there. The height of 338, 165
		// short of 503, stays the same in both cases.
		assertEquals(new Rectangle(0, 0, 550, 338), RuneLiteTeleportMenu.freeViewport(started.client, new Rectangle(0, 0, 765, 503)));
		started.server("widget 548 97 hidden true");
		assertEquals(new Rectangle(0, 0, 765, 338), RuneLiteTeleportMenu.freeViewport(started.client, new Rectangle(0, 0, 765, 503)));
	}
}
