/* Stand-in for RuneLite's ImageUtil: image pixels handed to the engine as sprite pixels. */
package net.runelite.client.util;

import java.awt.image.BufferedImage;

import net.runelite.api.Client;
import net.runelite.api.SpritePixels;

public final class ImageUtil {
	private ImageUtil() {
	}

	public static SpritePixels getImageSpritePixels(BufferedImage image, Client client) {
		int width = image.getWidth(), height = image.getHeight();
		return client.createSpritePixels(image.getRGB(0, 0, width, height, null, 0, width), width, height);
	}
}
