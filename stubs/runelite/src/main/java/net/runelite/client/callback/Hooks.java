/* Stand-in for RuneLite's engine hooks: hands the engine's cycles, events, frames and input to the host's managers. */
package net.runelite.client.callback;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.runelite.api.hooks.Callbacks;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.overlay.OverlayManager;

@Singleton
public class Hooks implements Callbacks {
	@Inject
	private EventBus eventBus;
	@Inject
	private ClientThread clientThread;
	@Inject
	private OverlayManager overlayManager;
	@Inject
	private MouseManager mouseManager;
	@Inject
	private KeyManager keyManager;

	@Override
	public void post(Object event) {
		eventBus.post(event);
	}

	@Override
	public void tick() {
		clientThread.run();
	}

	@Override
	public void drawOverlays(Graphics2D graphics) {
		overlayManager.render(graphics);
	}

	@Override
	public MouseEvent mouse(MouseEvent event) {
		return mouseManager.process(event);
	}

	@Override
	public MouseWheelEvent mouseWheel(MouseWheelEvent event) {
		return mouseManager.process(event);
	}

	@Override
	public KeyEvent key(KeyEvent event) {
		return keyManager.process(event);
	}
}
