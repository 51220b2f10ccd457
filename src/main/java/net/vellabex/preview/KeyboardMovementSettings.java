/*
 * Stores keyboard movement choices in the client's config group: an enabled flag and one Keybind
 * per Direction, saved under the direction's name. read() turns the stored values into an
 * immutable Bindings snapshot, filling in defaults for missing keys. rejection checks a captured
 * key press against typing and client keys and against the other directions before it is bound.
 * Direction also maps a camera yaw to a compass sector from 0 to 7.
 */
package net.vellabex.preview;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.Keybind;

final class KeyboardMovementSettings {
	static final String GROUP = "vellabexKeyboardMovement";
	private static final int COMPASS_QUARTER_TURN = 512;
	private final ConfigManager config;

	/**
	 * Declaration order fixes the index into Bindings.keys; the constant name is the config key,
	 * so renaming a constant makes its stored binding fall back to the default.
	 */
	enum Direction {
		Forward(KeyEvent.VK_W, 0),
		Left(KeyEvent.VK_A, 2),
		Backward(KeyEvent.VK_S, 4),
		Right(KeyEvent.VK_D, 6);

		final Keybind defaultKey;
		final int sectorOffset;

		Direction(int keyCode, int sectorOffset) {
			this.defaultKey = new Keybind(keyCode, 0);
			this.sectorOffset = sectorOffset;
		}

		/**
		 * Example: yaw -300 for Forward gives floorDiv(-44, 512) = -1, times 2 is -2, and -2 &
		 * 7 = 6, so negative yaws still land in 0 to 7.
		 */
		int compassSector(int yaw) {
			// Rounds the yaw to the nearest quarter turn, then offsets it by this direction's octant.
			return (Math.floorDiv(yaw + (COMPASS_QUARTER_TURN / 2), COMPASS_QUARTER_TURN) * 2 + sectorOffset) & 7;
		}

	}

	record Bindings(boolean enabled, List<Keybind> keys) {
		Direction match(KeyEvent event) {
			for (Direction direction : Direction.values()) {
				Keybind key = keys.get(direction.ordinal());
				// The first direction in declaration order wins when two keys match; the identity
				// check works because read() always returns the shared NOT_SET constant for
				// unbound keys.
				if (key != Keybind.NOT_SET && key.matches(event)) return direction;
			}
			return null;
		}
	}

	KeyboardMovementSettings(ConfigManager config) {
		this.config = config;
	}

	Bindings read() {
		// A missing value parses as false, so movement starts disabled.
		boolean enabled = Boolean.parseBoolean(config.getConfiguration(GROUP, "enabled"));
		List<Keybind> keys = Arrays.stream(Direction.values())
			.map(direction -> {
				Keybind configured = config.getConfiguration(GROUP, direction.name(), Keybind.class);
				// Null means the key was never stored, which yields the default; a stored value
				// equal to NOT_SET is swapped for the constant itself, so identity checks against
				// NOT_SET hold.
				if (configured == null) return direction.defaultKey;
				return configured.equals(Keybind.NOT_SET) ? Keybind.NOT_SET : configured;
			})
			.toList();
		return new Bindings(enabled, keys);
	}

	void enable(boolean enabled) {
		config.setConfiguration(GROUP, "enabled", enabled);
	}

	void bind(Direction direction, Keybind key) {
		config.setConfiguration(GROUP, direction.name(), key);
	}

	void reset() {
		for (Direction direction : Direction.values()) bind(direction, direction.defaultKey);
	}

	/**
	 * Returns a message explaining why the key cannot be bound to changing, or null when it is
	 * accepted; modifier keys alone are rejected first, then keys outside letters, digits, numpad
	 * digits and printable characters, listed keys and Meta or AltGraph combinations, and finally
	 * keys used by another direction.
	 */
	static String rejection(Direction changing, KeyEvent event, Bindings current) {
		int code = event.getKeyCode();
		if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
			|| code == KeyEvent.VK_META || code == KeyEvent.VK_ALT_GRAPH) {
			return "Press a key with the modifier.";
		}
		boolean letter = code >= KeyEvent.VK_A && code <= KeyEvent.VK_Z;
		boolean number = code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9;
		boolean numpad = code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9;
		boolean character = event.getKeyChar() != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(event.getKeyChar());
		if (!(letter || number || numpad || character) || code == KeyEvent.VK_SLASH
			|| code == KeyEvent.VK_COLON || code == KeyEvent.VK_BACK_QUOTE || code == KeyEvent.VK_SPACE
			|| (event.getModifiersEx() & (KeyEvent.META_DOWN_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK)) != 0) {
			return KeyEvent.getKeyText(code) + " is reserved for typing, navigation or client controls.";
		}
		for (Direction existing : Direction.values()) {
			// Skips the direction being changed, so binding a direction to its current key is
			// accepted.
			if (existing == changing) continue;
			if (current.keys().get(existing.ordinal()).getKeyCode() == event.getExtendedKeyCode()) {
				return KeyEvent.getKeyText(code) + " is already assigned to " + existing + ".";
			}
		}
		return null;
	}
}
