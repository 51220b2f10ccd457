/* Stand-in for RuneLite's Overlay: something drawn over the engine's frame. */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

public abstract class Overlay {
	/**
	 * Position and layer are not read here, while RuneLite places overlays by them.
	 */
	private OverlayPosition position = OverlayPosition.DYNAMIC;
	private OverlayLayer layer = OverlayLayer.ABOVE_WIDGETS;
	private float priority;

	public abstract Dimension render(Graphics2D graphics);

	public void setPosition(OverlayPosition position) {
		this.position = position;
	}

	public void setLayer(OverlayLayer layer) {
		this.layer = layer;
	}

	public void setPriority(float priority) {
		this.priority = priority;
	}

	public float getPriority() {
		return priority;
	}
}
