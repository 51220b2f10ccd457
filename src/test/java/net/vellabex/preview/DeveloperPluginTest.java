/*
 * Drives the developer panel against the shared client, with the test acting as the server.
 * Commands the panel sends under the osadev 1 prefix are captured by Panels.Requests; the number
 * next returns is the sequence a reply must carry. reply feeds a frame back as a console line with
 * that number. A state frame holds the token and six numbers, which the panel shows as damage, XP,
 * prayer and run toggles, and pack availability. Each finished command is followed by a status
 * poll, which the test answers before going on.
 */
package net.vellabex.preview;

import static net.vellabex.preview.Panels.CLIENT;
import static net.vellabex.preview.Panels.b64;
import static net.vellabex.preview.Panels.button;
import static net.vellabex.preview.Panels.edt;
import static net.vellabex.preview.Panels.find;
import static net.vellabex.preview.Panels.get;
import static net.vellabex.preview.Panels.show;
import static net.vellabex.preview.Panels.toolbar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.vellabex.preview.Panels.Requests;

class DeveloperPluginTest {
	/**
	 * State frames must carry this exact token; a copy one character short or in upper case is
	 * rejected.
	 */
	private static final String TOKEN = "0123456789abcdef0123456789abcdef-abc";
	private Requests requests;
	private RuneLiteDeveloperPlugin panel;

	@Test
	void panelSendsItsCommandsAndShowsTheReplies() {
		// Traced from the assertions: 15 shows as 1.5× damage, XP 0 as Standard, and flags 1 and 0
		// as prayer on and run off. 5 enables Supply and Skilling, and 6 later enables Combat and
		// Skilling, which fits values of 1, 2 and 4 for the three packs.
		login("15 0 1 0 5 0");
		assertTrue(texts().containsAll(List.of("Active for this session", "Active damage: 1.5×", "Active XP: Standard",
			"Unlimited Prayer · ON", "Unlimited Run Energy · OFF")));
		assertEquals(List.of(true, false, true), get(() -> List.of(packEnabled("Supply"), packEnabled("Combat"), packEnabled("Skilling"))));

		edt(() -> input("Item name or ID", JTextField.class).setText("axe"));
		int n = requests.next("search " + TOKEN + " 617865");
		var names = List.of("Bronze axe", "Iron axe", "Steel axe", "Black axe", "Mithril axe");
		// Five hits, with ids 1351 to 1359, are sent, yet the list must hold four; selecting index
		// 1 spawns 1353, the second hit.
		for (int i = 0; i < names.size(); i++) reply(n, "item " + (1351 + 2 * i) + " " + b64(names.get(i)));
		reply(n, "end");
		JList<?> results = find(panel, JList.class, list -> true);
		assertEquals(4, (int) get(() -> results.getModel().getSize()));
		edt(() -> results.setSelectedIndex(1));
		edt(() -> button(panel, "Send to Inventory").doClick());
		reply(requests.next("spawn " + TOKEN + " 1353 1"), "ok Added 1 x Iron axe.");
		assertTrue(texts().contains("Added 1 x Iron axe."));
		reply(requests.next("status"), "state " + TOKEN + " 15 0 1 0 5 0");

		// invokeLater, because the click opens a modal confirm dialog that blocks until it is
		// closed, so the test must not wait for the click.
		SwingUtilities.invokeLater(() -> button(panel, "Load Supply Pack").doClick());
		var confirm = new JDialog[1];
		// Polls the windows on the event thread until a showing JDialog appears.
		CLIENT.waitFor(() -> get(() -> {
			for (var window : Window.getWindows()) if (window instanceof JDialog dialog && dialog.isShowing()) confirm[0] = dialog;
			return confirm[0] != null;
		}));
		edt(() -> button(confirm[0], "Load Supply Pack").doClick());
		// Confirming sends the pack command with confirm. The error text is shown, and a status
		// poll still follows.
		reply(requests.next("pack " + TOKEN + " supply confirm"), "error Your bank is full.");
		assertTrue(texts().contains("Your bank is full."));
		reply(requests.next("status"), "state " + TOKEN + " 15 0 1 0 5 0");

		edt(() -> input("Damage (PvM) max 2x", JComboBox.class).setSelectedIndex(3));
		reply(requests.next("damage " + TOKEN + " 13"), "ok Damage set.");
		reply(requests.next("status"), "state " + TOKEN + " 15 0 1 0 5 0");
		edt(() -> {
			// Enter in the XP field sends the typed rate.
			var xp = input("XP base rate (max 100×)", JTextField.class);
			xp.setText("7");
			xp.postActionEvent();
		});
		reply(requests.next("xp " + TOKEN + " 7"), "ok XP set.");
		reply(requests.next("status"), "state " + TOKEN + " 15 0 1 0 5 0");
		for (var control : List.of(List.of("Use standard XP", "xp"), List.of("Unlimited Prayer", "prayer"), List.of("Unlimited Run Energy", "run"))) {
			edt(() -> button(panel, control.get(0)).doClick());
			// Prayer, shown on, is sent 0 and run, shown off, is sent 1, so each toggle sends the
			// opposite of what is shown; standard XP sends 0.
			reply(requests.next(control.get(1) + " " + TOKEN + (control.get(1).equals("run") ? " 1" : " 0")), "ok Done.");
			reply(requests.next("status"), "state " + TOKEN + " 15 0 1 0 5 0");
		}

		edt(() -> button(panel, "Reset settings").doClick());
		// The reset is left unanswered, so the panel gives up, warns to check items, and polls
		// status again.
		requests.next("reset " + TOKEN);
		CLIENT.waitFor(() -> texts().contains("No reply. Check your items before retrying."));
		requests.next("status");
		CLIENT.server("state LOGIN_SCREEN");
		assertTrue(texts().contains("Log in to use developer tools."));
	}

	@Test
	void repliesCountForTheOutstandingRequestOfTheSameLoginOnly() {
		login("10 0 0 0 7 0");
		edt(() -> button(panel, "Reset settings").doClick());
		int n = requests.next("reset " + TOKEN);
		// Replies numbered one below or one above the outstanding request are ignored, and the
		// panel keeps showing Applying….
		reply(n - 1, "ok stale");
		reply(n + 1, "ok early");
		assertTrue(texts().contains("Applying…"));
		reply(n, "ok Reset.");
		int poll = requests.next("status");
		// The poll takes the next sequence number, and a late reply to the finished reset changes
		// nothing.
		assertEquals(n + 1, poll);
		reply(n, "error late");
		assertTrue(texts().contains("Reset."));
		// An off frame disables the tools, and a state frame after it does not enable them again.
		reply(poll, "off");
		reply(poll, "state " + TOKEN + " 10 0 0 0 7 0");
		assertTrue(texts().contains("Disabled by the world owner."));
		assertFalse(get(() -> button(panel, "Reset settings").isEnabled()));

		// A reply that arrived before a new login is dropped, so its ok asks for no status.
		login("10 0 0 0 7 0");
		edt(() -> button(panel, "Reset settings").doClick());
		n = requests.next("reset " + TOKEN);
		// The latch blocks the event thread until the reply, the logout and the new login have all
		// arrived; once released, the stale ok must bring no status request.
		var held = new CountDownLatch(1);
		SwingUtilities.invokeLater(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		CLIENT.server("console @osadev 1 " + n + " ok Reset.");
		CLIENT.server("state LOGIN_SCREEN");
		CLIENT.server("state LOGGED_IN");
		held.countDown();
		requests.none();

		// A command queued before a new login is not sent.
		login("10 0 0 0 7 0");
		// On the client thread, the click and both state changes happen before that thread can
		// send the queued reset, so the reset never goes out.
		CLIENT.onClientThread(() -> {
			edt(() -> button(panel, "Reset settings").doClick());
			CLIENT.server("state LOGIN_SCREEN");
			CLIENT.server("state LOGGED_IN");
			return null;
		});
		requests.none();
	}

	@Test
	void stateFramesAreCheckedAndStandardXpIsWorded() {
		login("10 0 0 0 0 0");
		edt(() -> button(panel, "Use standard XP").doClick());
		int n = requests.next("xp " + TOKEN + " 0");
		// Each frame breaks one rule: a token one character short or in upper case, damage 9 or
		// 21, XP -1 or 101, a flag of 2 or x, a pack value of 8 or -1, a non-number last field, or
		// five or seven numbers.
		for (var bad : List.of(TOKEN.substring(1) + " 12 0 0 0 0 0", TOKEN.toUpperCase() + " 12 0 0 0 0 0", TOKEN + " 9 0 0 0 0 0",
			TOKEN + " 21 0 0 0 0 0", TOKEN + " 12 -1 0 0 0 0", TOKEN + " 12 101 0 0 0 0", TOKEN + " 12 0 2 0 0 0", TOKEN + " 12 0 0 x 0 0",
			TOKEN + " 12 0 0 0 8 0", TOKEN + " 12 0 0 0 -1 0", TOKEN + " 12 0 0 0 0 x", TOKEN + " 12 0 0 0 0", TOKEN + " 12 0 0 0 0 0 0")) {
			reply(n, "state " + bad);
		}
		// No bad frame was taken: the request is still pending and damage still shows the 1.0× of
		// the login state.
		assertTrue(texts().containsAll(List.of("Applying…", "Active damage: 1.0×")), texts().toString());
		// An xp-base frame before the state frame gives the combat and skill rates that standard
		// XP shows, here C 5× / S 2.5×.
		reply(n, "xp-base 5.0 2.5");
		reply(n, "state " + TOKEN + " 20 0 0 1 6 0");
		assertTrue(texts().containsAll(List.of("Settings updated.", "Active damage: 2.0×", "Active XP: C 5× / S 2.5×",
			"Unlimited Prayer · OFF", "Unlimited Run Energy · ON")));
		assertEquals(List.of(false, true, true), get(() -> List.of(packEnabled("Supply"), packEnabled("Combat"), packEnabled("Skilling"))));

		for (var rates : List.of("1.0 1.0", "1 1.5", "0 1", "-1 1", "NaN 1", "1 Infinity", "1", "1 2 3", "a 1")) {
			edt(() -> button(panel, "Use standard XP").doClick());
			n = requests.next("xp " + TOKEN + " 0");
			reply(n, "xp-base " + rates);
			reply(n, "state " + TOKEN + " 12 0 0 0 0 4");
			// Rates of 1 and 1 show as 1× (Standard) and other valid pairs as C and S rates. Zero,
			// negative, NaN, infinite, miscounted or non-numeric rates show as plain Standard. A
			// last state field of 4 shows as 4× (owner) damage.
			var expected = rates.equals("1.0 1.0") ? "1× (Standard)" : rates.equals("1 1.5") ? "C 1× / S 1.5×" : "Standard";
			assertTrue(texts().containsAll(List.of("Active XP: " + expected, "Active damage: 4× (owner)")), rates);
		}
		// Rates of an unfinished request are dropped; a set rate shows as such.
		edt(() -> button(panel, "Use standard XP").doClick());
		n = requests.next("xp " + TOKEN + " 0");
		reply(n, "xp-base 2 3");
		reply(n, "error Not now.");
		reply(requests.next("status"), "state " + TOKEN + " 12 0 0 0 0 0");
		// After the error, the status shows Standard, not the dropped rates; the next round's
		// state with XP 40 shows 40× over the rates.
		assertTrue(texts().containsAll(List.of("Not now.", "Active XP: Standard", "Active damage: 1.2×")));
		edt(() -> button(panel, "Use standard XP").doClick());
		n = requests.next("xp " + TOKEN + " 0");
		reply(n, "xp-base 2 3");
		reply(n, "state " + TOKEN + " 12 40 0 0 0 0");
		assertTrue(texts().contains("Active XP: 40×"));

		// Rates outside 1 to 100, non-numbers and empty text are refused in the panel, and
		// requests.none confirms nothing was sent.
		for (var typed : List.of("0", "101", "x", "")) {
			edt(() -> {
				var xp = input("XP base rate (max 100×)", JTextField.class);
				xp.setText(typed);
				xp.postActionEvent();
			});
			assertTrue(texts().contains("Enter an XP base rate from 1 to 100."), typed);
		}
		requests.none();
	}

	/** Logs in anew and has the panel ask for status while shown, then hides it (no more polls) and answers. */
	private void login(String fields) {
		CLIENT.server("state LOGIN_SCREEN");
		requests = new Requests("osadev 1 ");
		CLIENT.server("state LOGGED_IN");
		panel = show("Developer Plugin", RuneLiteDeveloperPlugin.class);
		edt(toolbar("Developer Plugin")::doClick);
		// The panel's first command is a status request; the reply, built from the token and the
		// given fields, sets the starting state.
		reply(requests.next("status"), "state " + TOKEN + " " + fields);
	}

	private void reply(int sequence, String frame) {
		// The empty event-thread task after the console line lets the panel updates that the frame
		// queued finish before the caller asserts.
		CLIENT.server("console @osadev 1 " + sequence + " " + frame);
		edt(() -> {
		});
	}

	private List<String> texts() {
		return get(() -> Panels.texts(panel));
	}

	private boolean packEnabled(String name) {
		return button(panel, "Load " + name).isEnabled();
	}

	private <T> T input(String label, Class<T> type) {
		// Finds the label by its exact text and returns the component it labels, cast to the
		// wanted type.
		return type.cast(find(panel, JLabel.class, l -> label.equals(l.getText())).getLabelFor());
	}
}
