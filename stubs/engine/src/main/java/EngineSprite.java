/* Stand-in for the game engine: a palette-indexed sprite (palette index 0 is transparent). */
import java.awt.image.BufferedImage;

import net.runelite.api.IndexedSprite;

final class EngineSprite implements IndexedSprite {
	private final int width, height;
	private byte[] pixels;
	private int[] palette;

	private EngineSprite(int width, int height, int[] palette, byte[] pixels) {
		this.width = width;
		this.height = height;
		this.palette = palette;
		this.pixels = pixels;
	}

	/** A framed panel: a border of index 1, an inner edge of index 2 and a two-tone fill of 3 and 4. */
	static EngineSprite panel(int width, int height, int[] palette) {
		byte[] pixels = new byte[width * height];
		for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
			int edge = Math.min(Math.min(x, width - 1 - x), Math.min(y, height - 1 - y));
			pixels[y * width + x] = (byte) (edge == 0 ? 1 : edge < 3 ? 2 : (x / 6 + y / 6) % 2 == 0 ? 3 : 4);
		}
		return new EngineSprite(width, height, palette, pixels);
	}

	/** A round icon of index 1 with an index 2 ring, transparent outside. */
	static EngineSprite icon(int size, int[] palette) {
		byte[] pixels = new byte[size * size];
		double r = size / 2.0;
		for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
			double d = Math.hypot(x + 0.5 - r, y + 0.5 - r);
			pixels[y * size + x] = (byte) (d > r ? 0 : d > r - 2 ? 2 : 1);
		}
		return new EngineSprite(size, size, palette, pixels);
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public byte[] getPixels() {
		return pixels;
	}

	@Override
	public void setPixels(byte[] pixels) {
		this.pixels = pixels;
	}

	@Override
	public void setPalette(int[] palette) {
		this.palette = palette;
	}

	/** The sprite as it is drawn now: each index through the palette, index 0 (or one past the palette) transparent. */
	BufferedImage toImage() {
		var image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		byte[] indices = pixels;
		int[] colours = palette;
		for (int i = 0; i < Math.min(indices.length, width * height); i++) {
			int index = indices[i] & 0xff;
			if (index != 0 && colours != null && index < colours.length) image.setRGB(i % width, i / width, 0xff000000 | colours[index]);
		}
		return image;
	}
}
