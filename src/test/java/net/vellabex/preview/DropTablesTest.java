/*
 * Exercises the drop tables panel: searching NPCs, opening one and paging its drops, showing
 * chances as odds or percentages, and encoding queries. The first test works through the shared
 * client, capturing commands under the osadrops 2 prefix and sending replies as console lines. The
 * others build a panel with fresh and hand payloads straight to its receive method, each led by a
 * sequence number. A reply is a begin line with a total and the count on this page, then hit or
 * drop lines, then end. Pages that fit the total are shown; mismatched or broken ones are dropped.
 */
package net.vellabex.preview;

import static net.vellabex.preview.Panels.CLIENT;
import static net.vellabex.preview.Panels.b64;
import static net.vellabex.preview.Panels.button;
import static net.vellabex.preview.Panels.edt;
import static net.vellabex.preview.Panels.find;
import static net.vellabex.preview.Panels.get;
import static net.vellabex.preview.Panels.show;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import net.runelite.client.callback.ClientThread;

class DropTablesTest {
	/**
	 * The hex form the panel sends for the typed query, as encodeQuery produces it.
	 */
	private static final String GOBLIN = "676f626c696e";

	@Test
	void panelSearchesOpensAnNpcAndPagesItsDrops() {
		CLIENT.server("state LOGIN_SCREEN");
		var panel = show("Drop Tables", RuneLiteDropTables.class);
		// Logged out, the panel only prompts to log in.
		assertTrue(texts(panel).contains("Log in to search drop tables."));
		var requests = new Panels.Requests("osadrops 2 ");
		CLIENT.server("state LOGGED_IN");
		edt(() -> search(panel).setText("goblin"));
		// Typing alone starts a search; a request carries the NPC id (0 for a search), a page
		// number and the encoded query.
		int n = requests.next("0 0 " + GOBLIN);
		reply(n, "begin search 2 2 -", "hit 3031 " + b64("Goblin (armed)") + " " + b64("drops Goblin mail"), "hit 3029 " + b64("Goblin") + " -", "end");
		assertTrue(texts(panel).containsAll(List.of("2 NPCs", "Goblin (armed)", "drops Goblin mail", "Goblin")));

		// Enter opens the first hit, NPC 3031. Its first page holds 12 of 13 drops, so page 1 is
		// asked for next.
		edt(search(panel)::postActionEvent);
		n = requests.next("3031 0 " + GOBLIN);
		reply(n, "begin detail 13 12 " + b64("Goblin (armed)|Lumbridge"), "variant 3031 1 " + b64("Armed"), "variant 3029 0 " + b64("Unarmed"),
			"drop " + b64("Goblin mail") + " " + b64("1") + " 0.004 0.005 1 - 288");
		for (int i = 1; i < 12; i++) reply(n, "drop " + b64("Rune " + i) + " " + b64("5") + " 0.05 0.05 1 - " + (554 + i));
		reply(n, "end");
		n = requests.next("3031 1 " + GOBLIN);
		reply(n, "begin detail 13 1 -", "drop " + b64("Beer") + " " + b64("1") + " 0.5 0.5 1 - 1917", "end");
		// Odds are the default form: 0.004 gives 1/250 and 0.005 gives 1/200; the two variants
		// fill a two-item choice box.
		assertTrue(texts(panel).containsAll(List.of("Goblin (armed)", "Lumbridge", "Goblin mail", "1/250", "1/200", "Rune 11", "Beer", "1/2")));
		assertEquals(2, (int) get(() -> find(panel, JComboBox.class, box -> true).getItemCount()));
		edt(() -> button(panel, "Show %").doClick());
		assertTrue(texts(panel).containsAll(List.of("0.4%", "0.5%", "50%")));
		edt(() -> button(panel, "Show 1/x").doClick());

		// Show all drops sends the query as -, and choosing the second variant requests NPC 3029.
		edt(() -> button(panel, "Show all drops").doClick());
		n = requests.next("3031 0 -");
		reply(n, "begin detail 1 1 " + b64("Goblin (armed)"), "variant 3031 1 " + b64("Armed"), "variant 3029 0 " + b64("Unarmed"),
			"drop " + b64("Bones") + " " + b64("1") + " 1 1 1 - 526", "end");
		edt(() -> find(panel, JComboBox.class, box -> true).setSelectedIndex(1));
		String[] unarmed = {"begin detail 1 1 " + b64("Goblin"), "drop " + b64("Bones") + " " + b64("1") + " 1 1 1 - 526", "end"};
		reply(requests.next("3029 0 -"), unarmed);
		edt(() -> button(panel, "Refresh").doClick());
		reply(requests.next("3029 0 -"), unarmed);
		// Back returns to the search, whose unanswered request ends in a no-reply message.
		edt(() -> button(panel, "Back").doClick());
		requests.next("0 0 " + GOBLIN);
		CLIENT.waitFor(() -> texts(panel).contains("No reply from the server."));
		// 45 bytes is one over the limit, so the panel refuses before sending, as requests.none
		// confirms.
		edt(() -> search(panel).setText("a".repeat(45)));
		assertTrue(texts(panel).contains("Search text is too long."));
		requests.none();
	}

	@Test
	void pagesCountTowardsTheAnnouncedTotal() {
		var panel = fresh();
		edt(() -> search(panel).setText("rat"));
		// A page that ends short of its announced 13 hits leaves the panel searching.
		receive(panel, "1 begin search 14 13 -", "1 hit 5 " + b64("Rat") + " -", "1 end");
		assertTrue(texts(panel).contains("Searching…"));
		// A fresh begin restarts the page; 13 hits against 12 announced leave 12 rows, so the
		// extra hit is not added.
		receive(panel, "1 begin search 14 12 -");
		for (int id = 1; id <= 13; id++) receive(panel, "1 hit " + id + " " + b64("Rat " + id) + " -");
		receive(panel, "1 end");
		assertTrue(texts(panel).containsAll(List.of("14 NPCs", "Rat 1", "Rat 12")));
		assertEquals(12, rows(panel));

		edt(() -> {
			var bar = find(panel, JScrollPane.class, pane -> true).getVerticalScrollBar();
			for (int move = 0; move < 2; move++) bar.setValue(bar.getMaximum()); // the first move sizes the unshown pane's bar
		});
		// A page announcing total 15 instead of 14 adds nothing, nor does an end after 1 of 2
		// hits; the missing hit then completes the page, bringing the rows to 14.
		receive(panel, "2 begin search 15 3 -");
		for (int id = 20; id < 23; id++) receive(panel, "2 hit " + id + " " + b64("Rat " + id) + " -");
		receive(panel, "2 end", "2 begin search 14 2 -", "2 hit 13 " + b64("Rat 13") + " -", "2 end");
		assertEquals(12, rows(panel));
		receive(panel, "2 hit 14 " + b64("Rat 14") + " -", "2 end");
		assertEquals(14, rows(panel));

		// A detail view asks for its next page at once; a bad line drops the partial page.
		edt(() -> button(panel, "Rat 1").doClick());
		var hides = new String[12];
		receive(panel, "3 begin detail 25 12 " + b64("Giant rat"));
		for (int i = 0; i < 12; i++) receive(panel, "3 drop " + b64("Bones") + " " + b64("1") + " 1 1 1 - 526");
		for (int i = 0; i < 12; i++) hides[i] = "4 drop " + b64("Hide") + " " + b64("1") + " 0.5 0.5 1 - 1739";
		// A chance of 2 breaks that page, and its later hides are dropped with it; a page
		// announcing 24 instead of 25 is dropped too.
		receive(panel, "3 end", "4 begin detail 25 12 -", "4 drop " + b64("Hide") + " " + b64("1") + " 2 1 1 - 1739");
		receive(panel, hides);
		receive(panel, "4 end", "4 begin detail 24 12 -");
		receive(panel, hides);
		receive(panel, "4 end");
		assertEquals(12, rows(panel));
		receive(panel, "4 begin detail 25 12 -");
		receive(panel, hides);
		// Only the matching page adds its 12 hides, making 24 rows.
		receive(panel, "4 end");
		assertEquals(24, rows(panel));
		// The next page is never answered, so the panel reports the failure; a later page under
		// sequence 5 adds no rows.
		CLIENT.waitFor(() -> texts(panel).contains("Could not load more. Refresh to retry."));
		assertEquals(24, rows(panel));
		receive(panel, "5 begin detail 25 1 -", "5 drop " + b64("Hide") + " " + b64("1") + " 0.5 0.5 1 - 1739", "5 end");
		assertEquals(24, rows(panel));
		edt(() -> panel.setLoggedIn(false));
	}

	@Test
	void chancesShowAsOddsOrPercentages() {
		var panel = fresh();
		edt(() -> search(panel).setText("cow"));
		edt(search(panel)::postActionEvent);
		receive(panel, "1 begin search 1 1 -", "1 hit 81 " + b64("Cow") + " -", "1 end");
		// A chance above 1, a negative one, NaN, infinity or a non-number keeps the detail
		// loading.
		for (var bad : List.of("1.5", "-0.1", "NaN", "Infinity", "x")) {
			receive(panel, "2 begin detail 1 1 " + b64("Cow"), "2 drop " + b64("Hide") + " " + b64("1") + " " + bad + " 1 1 - 1739", "2 end");
			assertTrue(texts(panel).contains("Loading drop rates…"), bad);
		}
		// Each row is the chance sent, its odds and its percentage. 1 / 0.00012345 is about
		// 8,100.45, and 1e-9 is below the smallest percentage shown. Each chance goes in both
		// chance fields, so each form appears twice.
		String[][] chances = {{"1", "1/1", "100%"}, {"0.004", "1/250", "0.4%"}, {"0", "Never", "0%"}, {"-", "Varies", "Varies"},
			{"0.00002", "1/50,000", "0.002%"}, {"0.333333", "1/3", "33.33%"}, {"0.00012345", "1/8,100.45", "0.0123%"},
			{"0.0000001", "1/10,000,000", "0.00001%"}, {"1e-9", "1/1,000,000,000", "<0.000001%"}};
		// This line's chances 0.125 and 0.1 show as 1/8 and 1/10, its 1.25 as +25% avg., and its
		// note with an odds-per-roll suffix.
		receive(panel, "2 begin detail 10 10 " + b64("Cow"), "2 drop " + b64("Coins") + " " + b64("5-25") + " 0.125 0.1 1.25 " + b64("2 main rolls per kill") + " 995");
		for (var chance : chances) receive(panel, "2 drop " + b64("Item " + chance[1]) + " " + b64("1") + " " + chance[0] + " " + chance[0] + " 1 " + b64("On task") + " 1");
		receive(panel, "2 end");
		var shown = texts(panel);
		assertTrue(shown.containsAll(List.of("2 main rolls per kill · odds per roll", "Uniques can displace common drops.", "Qty 5-25  ·  +25% avg.", "1/8", "1/10", "On task")));
		// The note never shows without its suffix.
		assertTrue(shown.stream().noneMatch("2 main rolls per kill"::equals));
		for (var chance : chances) assertEquals(2, shown.stream().filter(chance[1]::equals).count(), chance[1]);
		// The tooltip on an odds label gives both forms, percentage first.
		assertEquals("0.4% · 1/250", get(() -> find(panel, JLabel.class, label -> "1/250".equals(label.getText())).getToolTipText()));
		edt(() -> button(panel, "Show %").doClick());
		shown = texts(panel);
		assertTrue(shown.containsAll(List.of("12.5%", "10%")));
		for (var chance : chances) assertEquals(2, shown.stream().filter(chance[2]::equals).count(), chance[2]);
		edt(() -> panel.setLoggedIn(false));
	}

	@Test
	void queriesAreSentAsHexOfAtMost44Bytes() {
		// Queries go out as lowercase hex of their UTF-8 bytes, - when empty, and null past 44
		// bytes: 22 é take 44 bytes and pass, 23 take 46 and fail.
		assertEquals("-", RuneLiteDropTables.encodeQuery(""));
		assertEquals("6162", RuneLiteDropTables.encodeQuery("ab"));
		assertEquals("61".repeat(44), RuneLiteDropTables.encodeQuery("a".repeat(44)));
		assertEquals("c3a9".repeat(22), RuneLiteDropTables.encodeQuery("é".repeat(22)));
		assertNull(RuneLiteDropTables.encodeQuery("a".repeat(45)));
		assertNull(RuneLiteDropTables.encodeQuery("é".repeat(23)));
		var panel = fresh();
		// Surrounding spaces are trimmed before the limit check, so 44 letters between spaces
		// still search, and spaces alone bring the prompt.
		for (var typed : List.of(List.of(" " + "a".repeat(44) + " ", "Searching…"), List.of("a".repeat(45), "Search text is too long."),
			List.of("é".repeat(23), "Search text is too long."), List.of("  ", "Search by NPC or item name."))) {
			edt(() -> search(panel).setText(typed.get(0)));
			assertTrue(texts(panel).contains(typed.get(1)), typed.get(0));
		}
		edt(() -> panel.setLoggedIn(false));
	}

	/** A panel of its own, logged in, whose commands never leave its client thread. */
	private static RuneLiteDropTables fresh() {
		return get(() -> {
			var panel = new RuneLiteDropTables(CLIENT.client, new ClientThread(), (item, label) -> {
			});
			panel.setLoggedIn(true);
			return panel;
		});
	}

	private static void reply(int sequence, String... frames) {
		// Each frame becomes one console line under the osadrops 2 prefix with the given sequence;
		// the empty task after it lets the panel's updates finish.
		for (var frame : frames) CLIENT.server("console @osadrops 2 " + sequence + " " + frame);
		edt(() -> {
		});
	}

	private static void receive(RuneLiteDropTables panel, String... payloads) {
		// Skips the console: payloads go straight to receive on the event thread, in order.
		edt(() -> List.of(payloads).forEach(panel::receive));
	}

	private static JTextField search(RuneLiteDropTables panel) {
		return get(() -> find(panel, JTextField.class, field -> true));
	}

	private static List<String> texts(RuneLiteDropTables panel) {
		return get(() -> Panels.texts(panel));
	}

	private static int rows(RuneLiteDropTables panel) {
		// Counts the children of the scroll pane's view, one per shown row.
		return get(() -> ((Container) find(panel, JScrollPane.class, pane -> true).getViewport().getView()).getComponentCount());
	}
}
