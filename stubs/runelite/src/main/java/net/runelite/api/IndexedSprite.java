/* Stand-in for RuneLite's IndexedSprite: a palette-indexed engine sprite. */
package net.runelite.api;

public interface IndexedSprite {
	int getWidth();

	int getHeight();

	byte[] getPixels();

	void setPixels(byte[] pixels);

	void setPalette(int[] palette);
}
