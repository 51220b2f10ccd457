/*
 * Tests the keyboard movement feature piece by piece. The pieces are the settings panel capturing
 * a binding, reading and validating stored keybinds, turning a direction and camera yaw into a
 * compass sector, the hold timer that decides when a walk becomes a run and carries a run across
 * keys, and per-physical-key ownership of presses. The end-to-end test drives a started client
 * through Swing and the focus manager. It then watches the osakm1/osakm2 server lines for the
 * handshake and the step and run messages. The other tests build each part directly and pass
 * nanosecond timestamps.
 */
package net.vellabex.preview;

import static java.awt.event.KeyEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.Keybind;
import net.vellabex.client.StartedClient;
import net.vellabex.preview.KeyboardMovementKeys.Key;
import net.vellabex.preview.KeyboardMovementSettings.Direction;

class KeyboardMovementTest {
	/**
	 * One millisecond in nanoseconds; every time given to KeyboardMovementHold below is a multiple
	 * of it.
	 */
	private static final long MS = 1_000_000;

	/** With the extended key code a keyboard's event carries (a made-up KeyEvent has none). */
	private static KeyEvent key(Component source, int id, int code, char typed, int modifiers) {
		return new KeyEvent(source, id, System.currentTimeMillis(), modifiers, code, typed) {
			@Override
			public int getExtendedKeyCode() {
				return getKeyCode();
			}
		};
	}

	/** Dispatched as AWT does, so the KeyEventDispatcher sees it before the component. */
	private static void press(Component source, int id, int code, char typed) throws Exception {
		SwingUtilities.invokeAndWait(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchEvent(key(source, id, code, typed, 0)));
	}

	/**
	 * Depth-first search that returns the first matching button anywhere under the container.
	 */
	private static Optional<AbstractButton> button(Container in, Predicate<AbstractButton> test) {
		for (Component child : in.getComponents()) {
			// A button that fails the test is still searched as a container, because
			// AbstractButton extends Container.
			if (child instanceof AbstractButton b && test.test(b)) return Optional.of(b);
			if (child instanceof Container c) {
				var found = button(c, test);
				if (found.isPresent()) return found;
			}
		}
		return Optional.empty();
	}

	@Test
	void panelBindsAKeyAndWalkingFollowsTheProbeCompassHoldAndChat() throws Exception {
		var started = StartedClient.get();
		var config = started.injector.getInstance(ConfigManager.class);
		var canvas = started.client.getCanvas();
		started.server("state LOGIN_SCREEN");
		// Settings are reset before the feature is enabled, and again at the end, so no binding
		// leaks between tests.
		new KeyboardMovementSettings(config).reset();
		config.setConfiguration(KeyboardMovementSettings.GROUP, "enabled", true);

		Window window = SwingUtilities.getWindowAncestor(canvas);
		// The toolbar button is added asynchronously, so the test waits for it before looking it
		// up.
		started.waitFor(() -> button(window, b -> "Keyboard Movement".equals(b.getName())).isPresent());
		var toolbar = button(window, b -> "Keyboard Movement".equals(b.getName())).orElseThrow();
		SwingUtilities.invokeAndWait(toolbar::doClick);
		var forward = button(window, b -> String.valueOf(b.getAccessibleContext().getAccessibleName()).startsWith("Forward key")).orElseThrow();
		// Clicking the Forward button starts key capture; the capture ends on the first key that
		// is accepted.
		SwingUtilities.invokeAndWait(forward::doClick);
		// A refused key (Left's A) keeps the capture open for the next one.
		press(forward, KEY_PRESSED, VK_A, 'a');
		press(forward, KEY_RELEASED, VK_A, 'a');
		press(forward, KEY_PRESSED, VK_Q, 'q');
		press(forward, KEY_RELEASED, VK_Q, 'q');
		// Clicking the toolbar button again comes before the stored binding is checked.
		SwingUtilities.invokeAndWait(toolbar::doClick);
		// Q is stored with modifier mask 0.
		assertEquals(new Keybind(VK_Q, 0), config.getConfiguration(KeyboardMovementSettings.GROUP, "Forward", Keybind.class));
		started.waitFor(() -> "Forward key, Q".equals(forward.getAccessibleContext().getAccessibleName()));

		var out = started.output();
		started.server("state LOGGED_IN");
		started.server("camera 128 1024");
		// Offset 24 skips "server <- osakm1 hello2 ", leaving the nonce the server must echo back.
		String nonce = out.await(l -> l.startsWith("server <- osakm1 hello2 ")).substring(24);
		// The reply carries the nonce and a token; the step and run lines below end with the same
		// token.
		started.server("console @osakm2 " + nonce + " 0123456789abcdef");
		// Movement is tested only once the chatbox shows it is not taking typed text.
		started.waitFor(() -> "Name: Press Enter to Chat...".equals(started.client.getWidget(WidgetInfo.CHATBOX_INPUT).getText()));

		// Half a turn of the camera turns Forward into sector 4; held past the delay it runs.
		press(canvas, KEY_PRESSED, VK_Q, 'q');
		out.await(l -> l.equals("server <- osakm1 s 4 0123456789abcdef"));
		out.await(l -> l.equals("server <- osakm1 r 4 0123456789abcdef"));
		press(canvas, KEY_RELEASED, VK_Q, 'q');

		// Enter opens chat typing, and the chatbox then shows the input prompt.
		press(canvas, KEY_PRESSED, VK_ENTER, '\n');
		press(canvas, KEY_RELEASED, VK_ENTER, '\n');
		started.waitFor(() -> "Name: *".equals(started.client.getWidget(WidgetInfo.CHATBOX_INPUT).getText()));
		new KeyboardMovementSettings(config).reset();
		config.setConfiguration(KeyboardMovementSettings.GROUP, "enabled", false);
		started.server("state LOGIN_SCREEN");
	}

	@Test
	void settingsReadDefaultsAndRejectInOrder() {
		Map<String, String> stored = new HashMap<>();
		// ConfigManager answers only from the map under "group.key", so settings.read sees exactly
		// what the test stored.
		var settings = new KeyboardMovementSettings(new ConfigManager(null) {
			@Override
			public String getConfiguration(String group, String key) {
				return stored.get(group + "." + key);
			}
		});
		var defaults = settings.read();
		assertFalse(defaults.enabled());
		// Defaults follow Direction order: Forward, Left, Backward, Right on W, A, S, D.
		assertEquals(List.of(new Keybind(VK_W, 0), new Keybind(VK_A, 0), new Keybind(VK_S, 0), new Keybind(VK_D, 0)), defaults.keys());

		stored.put("vellabexKeyboardMovement.enabled", "true");
		stored.put("vellabexKeyboardMovement.Forward", "47:0");
		// A stored "0:0" reads back as the Keybind.NOT_SET instance itself, not merely an equal
		// value.
		stored.put("vellabexKeyboardMovement.Left", "0:0");
		var read = settings.read();
		assertTrue(read.enabled());
		assertSame(Keybind.NOT_SET, read.keys().get(Direction.Left.ordinal()));
		var c = new JPanel();
		// A key event with no key code matches no direction.
		assertNull(read.match(key(c, KEY_PRESSED, VK_UNDEFINED, CHAR_UNDEFINED, 0)));
		assertEquals(Direction.Right, read.match(key(c, KEY_PRESSED, VK_D, 'd', 0)));

		// A modifier alone, then keys kept for typing and controls (even when bound elsewhere), then duplicates.
		assertEquals("Press a key with the modifier.", KeyboardMovementSettings.rejection(Direction.Left, key(c, KEY_PRESSED, VK_SHIFT, CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK), read));
		assertEquals("F1 is reserved for typing, navigation or client controls.", KeyboardMovementSettings.rejection(Direction.Left, key(c, KEY_PRESSED, VK_F1, CHAR_UNDEFINED, 0), read));
		assertEquals("Slash is reserved for typing, navigation or client controls.", KeyboardMovementSettings.rejection(Direction.Left, key(c, KEY_PRESSED, VK_SLASH, '/', 0), read));
		// Q alone is not rejected, but with Meta held it counts as a reserved client control.
		assertEquals("Q is reserved for typing, navigation or client controls.", KeyboardMovementSettings.rejection(Direction.Left, key(c, KEY_PRESSED, VK_Q, 'q', InputEvent.META_DOWN_MASK), read));
		assertEquals("S is already assigned to Backward.", KeyboardMovementSettings.rejection(Direction.Left, key(c, KEY_PRESSED, VK_S, 's', 0), read));
		// Rebinding a direction to the key it already holds is not a duplicate, so null means the
		// key is accepted.
		assertNull(KeyboardMovementSettings.rejection(Direction.Backward, key(c, KEY_PRESSED, VK_S, 's', 0), read));
		// Numpad 4 is allowed even though it types a digit.
		assertNull(KeyboardMovementSettings.rejection(Direction.Left, key(c, KEY_PRESSED, VK_NUMPAD4, '4', 0), read));
	}

	@Test
	void compassSectorsRoundTheYawToQuarterTurns() {
		// The pairs show eight sectors, with a quarter turn (512 yaw units) worth two of them. 256
		// is half a quarter and rounds up to 2, 2047 rounds to a full turn and wraps to 0, and
		// -300 rounds to minus one quarter, which is 6.
		int[][] forward = {{0, 0}, {255, 0}, {256, 2}, {1024, 4}, {2047, 0}, {-300, 6}};
		for (int[] pair : forward) assertEquals(pair[1], Direction.Forward.compassSector(pair[0]), "yaw " + pair[0]);
		// Left, Backward and Right sit 2, 4 and 6 sectors past Forward. So Right at yaw 512 is 2 +
		// 6 = 8, which wraps to 0.
		assertEquals(2, Direction.Left.compassSector(0));
		assertEquals(0, Direction.Backward.compassSector(1024));
		assertEquals(0, Direction.Right.compassSector(512));
	}

	@Test
	void holdWaitsThenCarriesRunningOverWithinTheGrace() {
		var hold = new KeyboardMovementHold();
		Key w = new Key(VK_W, KEY_LOCATION_STANDARD), d = new Key(VK_D, KEY_LOCATION_STANDARD);

		// A tap released before running clears; a press is ready only after 250 ms and in its generation.
		assertFalse(hold.start(w, Direction.Forward, 1, 0).continuesRun());
		hold.release(w, 100 * MS);
		assertNull(hold.ready(1, 400 * MS));
		var first = hold.start(w, Direction.Forward, 1, 1000 * MS);
		assertNull(hold.ready(1, 1249 * MS));
		// A stamp is ready only when asked with its own generation, even once the delay has
		// passed.
		assertNull(hold.ready(2, 1250 * MS));
		assertSame(first, hold.ready(1, 1250 * MS));
		assertTrue(hold.markRunning(first));

		// Another key while running carries over and is ready at once; a stale stamp is refused.
		var second = hold.start(d, Direction.Right, 1, 1300 * MS);
		assertTrue(second.continuesRun());
		assertSame(second, hold.ready(1, 1300 * MS));
		assertFalse(hold.markRunning(first));
		// Releasing W, which no longer owns the stamp, leaves Right's stamp ready.
		hold.release(w, 1310 * MS);
		assertSame(second, hold.ready(1, 1310 * MS));
		assertTrue(hold.markRunning(second));

		// Released, it waits 100 ms for a switch: 99 ms carries, 100 ms does not.
		hold.release(d, 1400 * MS);
		assertNull(hold.ready(1, 1400 * MS));
		// After its key is released, a stamp can no longer be marked running.
		assertFalse(hold.markRunning(second));
		// 1499 ms is 99 ms after D's release, inside the grace.
		var third = hold.start(w, Direction.Forward, 1, 1499 * MS);
		assertTrue(third.continuesRun());
		assertTrue(hold.markRunning(third));
		hold.release(w, 1500 * MS);
		// At 1600 ms, 100 ms after W's release, the grace has expired, so this press has to wait
		// the full delay.
		assertFalse(hold.start(d, Direction.Right, 1, 1600 * MS).continuesRun());

		// Neither the same key again nor another generation carries a run.
		assertTrue(hold.markRunning(hold.ready(1, 1850 * MS)));
		assertFalse(hold.start(d, Direction.Right, 1, 1900 * MS).continuesRun());
		assertTrue(hold.markRunning(hold.ready(1, 2150 * MS)));
		assertFalse(hold.start(w, Direction.Forward, 2, 2200 * MS).continuesRun());
	}

	@Test
	void keysOwnRepeatsAndReleasesPerPhysicalKey() {
		var keys = new KeyboardMovementKeys();
		Key left = new Key(VK_SHIFT, KEY_LOCATION_LEFT), right = new Key(VK_SHIFT, KEY_LOCATION_RIGHT);
		// pressed returns null for a fresh press, FALSE for a repeat of a press nobody owns, and
		// TRUE for a repeat of an owned press.
		assertNull(keys.pressed(left));
		assertEquals(Boolean.FALSE, keys.pressed(left));
		assertFalse(keys.typedOwned());
		keys.own(left);
		assertTrue(keys.typedOwned());
		assertEquals(Boolean.TRUE, keys.pressed(left));
		assertTrue(keys.typedOwned());
		// Right Shift shares Left Shift's key code but is a separate physical key. Pressing it is
		// fresh and makes typedOwned false, since that follows the latest press.
		assertNull(keys.pressed(right));
		assertFalse(keys.typedOwned());
		assertFalse(keys.released(right));
		// Only the owned key reports a release, and only once; afterwards its next press counts as
		// fresh again.
		assertTrue(keys.released(left));
		assertFalse(keys.released(left));
		assertNull(keys.pressed(left));
	}
}
