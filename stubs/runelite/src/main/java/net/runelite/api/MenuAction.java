/* Stand-in for RuneLite's MenuAction: the menu actions the client sends or reads. */
package net.runelite.api;

public enum MenuAction {
	CC_OP, CC_OP_LOW_PRIORITY, WALK
}
