package net.vellabex.preview;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import net.runelite.client.input.MouseListener;
import net.runelite.client.input.MouseManager;
import net.vellabex.client.StartedClient;

/** Input and drawing helpers for the overlay tests. */
final class Overlays {
	static final StartedClient CLIENT = StartedClient.get();

	private Overlays() {
	}

	/** Logs in afresh: every part resets on the login screen. */
	static StartedClient.Output login() {
		CLIENT.server("state LOGIN_SCREEN");
		var output = CLIENT.output();
		CLIENT.server("state LOGGED_IN");
		return output;
	}

	/** A left click through the host's mouse manager; returns whether its press was consumed. */
	static boolean click(Point at) {
		int x = at.x, y = at.y;
		var mouse = CLIENT.injector.getInstance(MouseManager.class);
		boolean consumed = mouse.process(event(MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1)).isConsumed();
		mouse.process(event(MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1));
		mouse.process(event(MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON1));
		return consumed;
	}

	/** A press straight to one listener; returns whether it was consumed. */
	static boolean press(MouseListener listener, Point at, int button) {
		return listener.mousePressed(event(MouseEvent.MOUSE_PRESSED, at.x, at.y, button)).isConsumed();
	}

	static MouseEvent event(int id, int x, int y, int button) {
		return new MouseEvent(CLIENT.client.getCanvas(), id, System.currentTimeMillis(), 0, x, y, 1, false, button);
	}

	/** The canvas point over the middle of a panel-local rectangle. */
	static Point at(int x, int y, double scale, Rectangle area) {
		return new Point(x + (int) (area.getCenterX() * scale), y + (int) (area.getCenterY() * scale));
	}

	static Graphics2D scratch() {
		return new BufferedImage(800, 600, BufferedImage.TYPE_INT_ARGB).createGraphics();
	}

	/** The game view less the chatbox, where the Varrock and game mode overlays fit themselves. */
	static Rectangle freeViewport() {
		var c = CLIENT.client;
		return CLIENT.onClientThread(() -> RuneLiteTeleportMenu.freeViewport(c, new Rectangle(
				c.getViewportXOffset(), c.getViewportYOffset(), c.getViewportWidth(), c.getViewportHeight())));
	}
}
