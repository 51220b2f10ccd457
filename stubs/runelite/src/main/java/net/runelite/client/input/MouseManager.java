/* Stand-in for RuneLite's MouseManager: canvas mouse events pass through the listeners in order until one consumes it. */
package net.runelite.client.input;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.inject.Singleton;

@Singleton
public class MouseManager {
	private final List<MouseListener> listeners = new CopyOnWriteArrayList<>();
	private final List<MouseWheelListener> wheelListeners = new CopyOnWriteArrayList<>();

	public void registerMouseListener(MouseListener listener) {
		listeners.add(listener);
	}

	public void registerMouseWheelListener(MouseWheelListener listener) {
		wheelListeners.add(listener);
	}

	public MouseEvent process(MouseEvent event) {
		for (var listener : listeners) {
			if (event.isConsumed()) break;
			event = switch (event.getID()) {
				case MouseEvent.MOUSE_PRESSED -> listener.mousePressed(event);
				case MouseEvent.MOUSE_RELEASED -> listener.mouseReleased(event);
				case MouseEvent.MOUSE_CLICKED -> listener.mouseClicked(event);
				case MouseEvent.MOUSE_ENTERED -> listener.mouseEntered(event);
				case MouseEvent.MOUSE_EXITED -> listener.mouseExited(event);
				case MouseEvent.MOUSE_DRAGGED -> listener.mouseDragged(event);
				case MouseEvent.MOUSE_MOVED -> listener.mouseMoved(event);
				default -> event;
			};
		}
		return event;
	}

	public MouseWheelEvent process(MouseWheelEvent event) {
		for (var listener : wheelListeners) {
			if (event.isConsumed()) break;
			event = listener.mouseWheelMoved(event);
		}
		return event;
	}
}
