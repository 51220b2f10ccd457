/* Stand-in for RuneLite's engine callbacks: how the engine stand-in hands cycles, events, drawing and input to the host. */
package net.runelite.api.hooks;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

public interface Callbacks {
	/** Posts an event to the host's subscribers, on the client thread. */
	void post(Object event);

	/** Runs the host's client-thread tasks; called once a cycle. */
	void tick();

	/** Draws the host's overlays over the engine's finished frame. */
	void drawOverlays(Graphics2D graphics);

	/** Passes a canvas mouse event through the host's listeners; a consumed event is the host's. */
	MouseEvent mouse(MouseEvent event);

	MouseWheelEvent mouseWheel(MouseWheelEvent event);

	/** Passes a canvas key event through the host's listeners; a consumed event is the host's. */
	KeyEvent key(KeyEvent event);
}
