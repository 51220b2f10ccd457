/*
 * Records which physical keys are held, keyed by code plus location so left and right variants
 * stay distinct, and whether each has been claimed through own.
 */
package net.vellabex.preview;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

final class KeyboardMovementKeys {
	record Key(int code, int location)
	{
		static Key from(KeyEvent event)
		{
			return new Key(event.getKeyCode(), event.getKeyLocation());
		}
	}

	private final Map<Key, Boolean> held = new HashMap<>();
	private boolean typedOwned;

	Boolean pressed(Key key)
	{
		// putIfAbsent returns null for a new press, or the stored flag for a repeat. typedOwned
		// then reflects whether the key was already claimed.
		var previous = held.putIfAbsent(key, false);
		typedOwned = Boolean.TRUE.equals(previous);
		return previous;
	}

	void own(Key key)
	{
		held.put(key, true);
		typedOwned = true;
	}

	boolean released(Key key)
	{
		return Boolean.TRUE.equals(held.remove(key));
	}

	boolean typedOwned()
	{
		return typedOwned;
	}
}
