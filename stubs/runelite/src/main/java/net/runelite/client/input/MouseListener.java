/* Stand-in for RuneLite's MouseListener: each method may consume the event it returns. */
package net.runelite.client.input;

import java.awt.event.MouseEvent;

public interface MouseListener {
	MouseEvent mouseClicked(MouseEvent event);

	MouseEvent mousePressed(MouseEvent event);

	MouseEvent mouseReleased(MouseEvent event);

	MouseEvent mouseEntered(MouseEvent event);

	MouseEvent mouseExited(MouseEvent event);

	MouseEvent mouseDragged(MouseEvent event);

	MouseEvent mouseMoved(MouseEvent event);
}
