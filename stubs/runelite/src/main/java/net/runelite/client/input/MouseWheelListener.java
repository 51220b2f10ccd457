/* Stand-in for RuneLite's MouseWheelListener. */
package net.runelite.client.input;

import java.awt.event.MouseWheelEvent;

@FunctionalInterface
public interface MouseWheelListener {
	MouseWheelEvent mouseWheelMoved(MouseWheelEvent event);
}
