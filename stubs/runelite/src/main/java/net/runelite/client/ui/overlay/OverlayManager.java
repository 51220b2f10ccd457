/* Stand-in for RuneLite's OverlayManager: renders the overlays after the engine drew a frame, lowest priority first. */
package net.runelite.client.ui.overlay;

import java.awt.Graphics2D;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.inject.Singleton;

@Singleton
public class OverlayManager {
	private final List<Overlay> overlays = new CopyOnWriteArrayList<>();

	public synchronized boolean add(Overlay overlay) {
		if (overlays.contains(overlay)) return false;
		overlays.add(overlay);
		overlays.sort(Comparator.comparingDouble(Overlay::getPriority));
		return true;
	}

	public void render(Graphics2D graphics) {
		for (var overlay : overlays) {
			var state = (Graphics2D) graphics.create();
			try {
				overlay.render(state);
			} finally {
				state.dispose();
			}
		}
	}
}
