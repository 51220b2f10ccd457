/* Stand-in for RuneLite's KeyManager: canvas key events pass through the listeners in order until one consumes it. */
package net.runelite.client.input;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.inject.Singleton;

@Singleton
public class KeyManager {
	private final List<KeyListener> listeners = new CopyOnWriteArrayList<>();

	public void registerKeyListener(KeyListener listener) {
		listeners.add(listener);
	}

	public KeyEvent process(KeyEvent event) {
		for (var listener : listeners) {
			if (event.isConsumed()) break;
			switch (event.getID()) {
				case KeyEvent.KEY_PRESSED -> listener.keyPressed(event);
				case KeyEvent.KEY_RELEASED -> listener.keyReleased(event);
				case KeyEvent.KEY_TYPED -> listener.keyTyped(event);
				default -> { }
			}
		}
		return event;
	}
}
