/* Stand-in for RuneLite's WidgetConfigNode: a component's server-set options. */
package net.runelite.api.widgets;

public interface WidgetConfigNode {
	int getOpMask();
}
