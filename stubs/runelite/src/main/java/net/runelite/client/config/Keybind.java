/* Stand-in for RuneLite's Keybind: a key code with modifiers. */
package net.runelite.client.config;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class Keybind {
	public static final Keybind NOT_SET = new Keybind(KeyEvent.VK_UNDEFINED, 0);
	private static final int MODIFIERS = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK;

	private final int keyCode, modifiers;

	public Keybind(int keyCode, int modifiers) {
		this.keyCode = keyCode;
		this.modifiers = modifiers & MODIFIERS;
	}

	/**
	 * RuneLite's Keybind turns a pressed modifier key such as Shift into a modifier-only binding,
	 * whereas this stub keeps it as the key code.
	 */
	public Keybind(KeyEvent event) {
		this(event.getExtendedKeyCode() != KeyEvent.VK_UNDEFINED ? event.getExtendedKeyCode() : event.getKeyCode(), event.getModifiersEx());
	}

	public boolean matches(KeyEvent event) {
		return equals(new Keybind(event));
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getModifiers() {
		return modifiers;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Keybind key && key.keyCode == keyCode && key.modifiers == modifiers;
	}

	@Override
	public int hashCode() {
		return keyCode * 31 + modifiers;
	}

	@Override
	public String toString() {
		if (keyCode == KeyEvent.VK_UNDEFINED) return "Not set";
		var modifierText = InputEvent.getModifiersExText(modifiers);
		return (modifierText.isEmpty() ? "" : modifierText + "+") + KeyEvent.getKeyText(keyCode);
	}
}
