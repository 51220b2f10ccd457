/* Stand-in for RuneLite's SpritePixels: an engine ARGB sprite. */
package net.runelite.api;

import java.awt.image.BufferedImage;

public interface SpritePixels {
	BufferedImage toBufferedImage();
}
