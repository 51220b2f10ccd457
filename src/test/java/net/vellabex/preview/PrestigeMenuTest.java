/*
 * Tests the prestige panel from raw console rows to sent commands. Snapshots are accepted only
 * after a hello echoing the model's nonce, only whole and well-formed, and only at a new revision.
 * Actions are numbered by revision and refused while one is pending. The tests also cover the
 * on-screen flow with clicks and Escape, and how bonus text compares between tiers.
 */
package net.vellabex.preview;

import static net.vellabex.preview.Overlays.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;

import net.runelite.client.input.KeyManager;
import net.vellabex.preview.PrestigeModel.BonusComparison;

class PrestigeMenuTest {
	/**
	 * P and Q are two panel ids, so a new panel can be told apart from a closed one; CONFIRM is
	 * the token that an end row carries to demand confirmation.
	 */
	static final String P = "a".repeat(32), Q = "c".repeat(32), CONFIRM = "b".repeat(32);

	/** A snapshot of a Mining panel at the given prestige of 5, one bonus a tier; end holds the end row's fields. */
	static List<String> rows(String nonce, String panel, int revision, int current, String end) {
		// Every row begins with the prefix, panel id and revision. Rows 0 to 4 are begin,
		// category, skill and two meta rows, 5 to 9 are levels 1.0 to 5.0, and 10 is end; the
		// corruption tests edit by these indexes.
		var head = PrestigeModel.PREFIX + panel + " " + revision + " ";
		var rows = new ArrayList<>(List.of(head + "begin 1 5 mining " + current + " 99 " + nonce,
				head + "category mining " + b64("Mining|Level 99|" + current + "|Ready"), head + "skill pick " + b64("Mining 99"),
				head + "meta mode " + b64("mining|7"), head + "meta requirement " + b64("Reach level 99")));
		for (int level = 1; level <= 5; level++) rows.add(head + "level " + level + ".0 " + b64("XP rate " + level + "x"));
		rows.add(head + "end " + end);
		return rows;
	}

	static String b64(String text) {
		// Unlike Panels.b64, the text is encoded without padding.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static void show(List<String> rows) {
		rows.forEach(row -> CLIENT.server("console " + row));
		CLIENT.cycles(2);
	}

	/** Clicks the panel-local point, placed as the overlay fits its 506x330 panel into the canvas less the chatbox. */
	static boolean clickPanel(int x, int y) {
		var c = CLIENT.client;
		var area = CLIENT.onClientThread(() -> RuneLiteTeleportMenu.freeViewport(c, new Rectangle(0, 0, c.getCanvasWidth(), c.getCanvasHeight())));
		// The scale leaves a 4-pixel margin on each side and never enlarges. For example, a
		// 400x600 area gives min(1, 392/506, 592/330) ≈ 0.775, with the panel centred in whatever
		// space remains.
		double scale = Math.min(1, Math.min((area.width - 8d) / 506, (area.height - 8d) / 330));
		return Overlays.click(Overlays.at(area.x + (int) ((area.width - 506 * scale) / 2), area.y + (int) ((area.height - 330 * scale) / 2),
				scale, new Rectangle(x, y, 0, 0)));
	}

	@Test
	void panelShowsFromItsSnapshotAndSendsTheChoices() {
		var out = Overlays.login();
		var hello = "server <- osaprestige hello ";
		var nonce = out.await(line -> line.startsWith(hello)).substring(hello.length());
		CLIENT.server("console @osaprestige hello " + nonce);
		show(rows(nonce, P, 1, 2, "- 0"));
		// A snapshot whose end row has no token offers begin, sent at revision 1.
		assertTrue(clickPanel(238, 313));
		out.await(line -> line.equals("server <- osaprestige " + P + " 1 begin -"));
		show(rows(nonce, P, 2, 2, CONFIRM + " 0"));
		var keys = CLIENT.injector.getInstance(KeyManager.class);
		// Escape through the key manager cancels a pending confirmation.
		for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED})
			keys.process(new KeyEvent(CLIENT.client.getCanvas(), id, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
		out.await(line -> line.equals("server <- osaprestige " + P + " 2 cancel -"));
		show(rows(nonce, P, 3, 2, "- 0"));
		clickPanel(238, 313);
		out.await(line -> line.equals("server <- osaprestige " + P + " 3 begin -"));
		show(rows(nonce, P, 4, 2, CONFIRM + " 0"));
		clickPanel(91, 303);
		out.await(line -> line.equals("server <- osaprestige " + P + " 4 confirm " + CONFIRM));
		show(rows(nonce, P, 5, 3, "- 0"));
		// Raising the current prestige from 2 to 3 closes the panel, so the click is no longer
		// consumed.
		assertFalse(clickPanel(253, 165), "the advanced claim closed the panel");
		CLIENT.server("console @osaprestige sound 2115 100");
		out.await(line -> line.equals("engine: sound 2115 100"));
		// Neither the sound row nor any other row may echo into chat.
		assertTrue(out.lines().stream().noneMatch(line -> line.startsWith("chat:")), out.lines()::toString);
	}

	static PrestigeModel ready() {
		var model = new PrestigeModel();
		model.receive(PrestigeModel.PREFIX + "hello " + model.nonce);
		return model;
	}

	static List<String> edit(List<String> rows, int index, UnaryOperator<String> change) {
		var copy = new ArrayList<>(rows);
		// A null change duplicates the row at index in place of editing it.
		if (change == null) copy.add(index, copy.get(index));
		else copy.set(index, change.apply(copy.get(index)));
		return copy;
	}

	@Test
	void onlyWholeFreshSnapshotsUnderTheNonceAreShown() {
		var model = new PrestigeModel();
		var good = rows(model.nonce, P, 1, 2, "- 0");
		good.forEach(model::receive);
		// Rows before any hello, and a hello under another token, leave nothing shown.
		model.receive(PrestigeModel.PREFIX + "hello " + PrestigeModel.token());
		good.forEach(model::receive);
		assertNull(model.active, "no hello with the nonce yet");
		model.receive(PrestigeModel.PREFIX + "hello " + model.nonce);
		var bonus = PrestigeModel.PREFIX + P + " 1 bonus mining.0 " + b64("XP rate 2x");
		// The broken cases are: a wrong nonce, a capitalised category, an invalid base64 field, a
		// duplicate category row, an overlong requirement, an unknown meta key, level 2.1, a row
		// of another revision, level 6 of 5 tiers, an extra end field, and a bonus row before the
		// skill row.
		for (var broken : List.of(edit(good, 0, row -> row.replace(model.nonce, PrestigeModel.token())),
				edit(good, 0, row -> row.replace(" mining 2 ", " Mining 2 ")),
				edit(good, 2, row -> row.substring(0, row.lastIndexOf(' ')) + " ~~~~"),
				edit(good, 1, null),
				edit(good, 4, row -> row.substring(0, row.lastIndexOf(' ') + 1) + b64("Reach level 99" + ".".repeat(150))),
				edit(good, 4, row -> row.replace("requirement", "reward")),
				edit(good, 6, row -> row.replace(" 2.0 ", " 2.1 ")),
				edit(good, 7, row -> row.replace(" 1 level", " 2 level")),
				edit(good, 9, row -> row.replace(" 5.0 ", " 6.0 ")),
				edit(good, 10, row -> row + " 1"),
				edit(edit(good, 2, null), 2, row -> bonus))) {
			broken.forEach(model::receive);
			assertNull(model.active, broken::toString);
		}
		good.forEach(model::receive);
		// The preview tier begins at 3, one past the current prestige of 2.
		assertEquals(3, model.preview);
		rows(model.nonce, P, 1, 3, "- 0").forEach(model::receive);
		assertEquals(2, model.active.current, "a repeated revision is stale");
		// A third end field, 2, with bonus rows inserted before end gives an overview that groups
		// bonuses by category.
		var overview = rows(model.nonce, P, 2, 2, "- 0 2");
		var next = bonus.replace(" 1 bonus", " 2 bonus");
		overview.addAll(10, List.of(next, next.replace("mining.0", "mining.1")));
		overview.forEach(model::receive);
		assertTrue(model.active.overview);
		assertEquals(List.of("XP rate 2x", "XP rate 2x"), model.active.overviewBonuses.get("mining"));
	}

	@Test
	void actionsAreNumberedOneAtATimeAndAnAdvancedClaimCloses() {
		var model = ready();
		assertNull(model.action("refresh", "-"));
		rows(model.nonce, P, 1, 2, "- 0").forEach(model::receive);
		assertEquals("osaprestige " + P + " 1 begin -", model.action("begin", "-"));
		// A begin leaves the model busy, so only the next snapshot allows another action.
		assertNull(model.action("refresh", "-"), "busy until the next snapshot");
		rows(model.nonce, P, 2, 2, CONFIRM + " 0").forEach(model::receive);
		assertEquals("osaprestige " + P + " 2 confirm " + CONFIRM, model.action("confirm", CONFIRM));
		rows(model.nonce, P, 3, 3, "- 0").forEach(model::receive);
		assertNull(model.active);
		rows(model.nonce, P, 4, 3, "- 0").forEach(model::receive);
		assertNull(model.active, "a closed panel stays closed");
		// A new panel id opens again, and an end flag of 1 offers a claim.
		rows(model.nonce, Q, 1, 4, "- 1").forEach(model::receive);
		assertTrue(model.active.claim);
		assertEquals("osaprestige " + Q + " 1 claim -", model.action("claim", "-"));
		// Close is accepted straight after claim, without waiting for a snapshot, and hides the
		// panel.
		assertEquals("osaprestige " + Q + " 2 close -", model.action("close", "-"));
		assertNull(model.active);
		model.reset();
		rows(model.nonce, Q, 2, 4, "- 0").forEach(model::receive);
		assertNull(model.active, "a reset needs a new hello");
	}

	@Test
	void bonusesCompareByUnitAndDirection() {
		// Better means a higher multiplier or percentage, or a more negative pp or percentage
		// figure for drain-like values, or any value over None except 1x.
		for (var better : new String[][] {{"XP rate", "None", "5%"}, {"XP rate", "2x", "3x"}, {"XP rate", "None", "1.5x"},
				{"Prayer drain", "-2 pp", "-3 pp"}, {"Unique denominator", "None", "-1%"}})
			assertTrue(new BonusComparison(better[0], better[1], better[2]).improves(), String.join(" ", better));
		// Mixed units, equal values, unparsable text and a change to None never count as better.
		for (var not : new String[][] {{"XP rate", "2x", "10%"}, {"XP rate", "5%", "5%"}, {"XP rate", "None", "1x"},
				{"Prayer drain", "1 pp", "2 pp"}, {"XP rate", "fast", "faster"}, {"XP rate", "3x", "None"}, {"XP rate", "", "None"}})
			assertFalse(new BonusComparison(not[0], not[1], not[2]).improves(), String.join(" ", not));
		var snapshot = new PrestigeModel.Snapshot((P + " 1 begin 1 3 mining 1 99 -").split(" "));
		snapshot.levels.put(1, List.of("XP rate 2x", "Ore yield +5%", "Lucky"));
		snapshot.levels.put(2, List.of("XP rate 3x", "Gem find 1 pp"));
		// Bonuses are paired by name across tiers: a name missing on one side reads None, and a
		// bonus with no value ("Lucky") has an empty value.
		assertEquals(List.of(new BonusComparison("XP rate", "2x", "3x"), new BonusComparison("Ore yield", "+5%", "None"),
				new BonusComparison("Lucky", "", "None"), new BonusComparison("Gem find", "None", "1 pp")), snapshot.compare(2));
		// A tier with no levels compares every bonus against None.
		assertEquals(new BonusComparison("XP rate", "2x", "None"), snapshot.compare(3).get(0));
	}
}
