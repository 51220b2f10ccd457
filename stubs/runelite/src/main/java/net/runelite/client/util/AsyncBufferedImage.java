/* Stand-in for RuneLite's AsyncBufferedImage: an image that may load later; the stand-in's images load at once. */
package net.runelite.client.util;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class AsyncBufferedImage extends BufferedImage {
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean loaded;

	public AsyncBufferedImage(int width, int height, int type) {
		super(width, height, type);
	}

	/** Marks the image loaded and runs the waiting listeners. */
	public void loaded() {
		loaded = true;
		listeners.forEach(Runnable::run);
		listeners.clear();
	}

	public void onLoaded(Runnable listener) {
		if (loaded) listener.run();
		else listeners.add(listener);
	}

	public void addTo(JLabel label) {
		label.setIcon(new ImageIcon(this));
		onLoaded(label::repaint);
	}
}
