/* Stand-in for RuneLite's CameraFocusableEntity: what the camera may follow. */
package net.runelite.api;

public interface CameraFocusableEntity {
}
