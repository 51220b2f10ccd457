/* Stand-in for RuneLite's Player. */
package net.runelite.api;

import net.runelite.api.coords.LocalPoint;

/**
 * Not an Actor here, unlike RuneLite's Player.
 */
public interface Player extends CameraFocusableEntity {
	LocalPoint getLocalLocation();

	WorldView getWorldView();
}
