/* Stand-in for RuneLite's WidgetNode: an open interface, by its group id. */
package net.runelite.api;

public interface WidgetNode {
	int getId();
}
