/* Stand-in for RuneLite's ItemManager: with no item cache, icons are blank placeholders and names are "Item <id>". */
package net.runelite.client.game;

import java.awt.image.BufferedImage;

import com.google.inject.Singleton;

import net.runelite.api.ItemComposition;
import net.runelite.client.util.AsyncBufferedImage;

@Singleton
public class ItemManager {
	public AsyncBufferedImage getImage(int itemId, int quantity, boolean stackable) {
		var image = new AsyncBufferedImage(36, 32, BufferedImage.TYPE_INT_ARGB);
		image.loaded();
		return image;
	}

	public ItemComposition getItemComposition(int itemId) {
		return () -> "Item " + itemId;
	}
}
