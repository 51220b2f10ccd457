/* Stand-in for the game engine: an ARGB sprite (login background, sprites from the cache, host images). */
import java.awt.image.BufferedImage;

import net.runelite.api.SpritePixels;

final class EnginePixels implements SpritePixels {
	private final int[] pixels;
	private final int width, height;

	EnginePixels(int[] pixels, int width, int height) {
		if (width <= 0 || height <= 0 || pixels.length < width * height) throw new IllegalArgumentException("Sprite of " + width + "x" + height + " with " + pixels.length + " pixels");
		this.pixels = pixels;
		this.width = width;
		this.height = height;
	}

	@Override
	public BufferedImage toBufferedImage() {
		var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}
}
