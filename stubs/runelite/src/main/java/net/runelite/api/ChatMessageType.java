/* Stand-in for RuneLite's ChatMessageType: the two types the client reads. */
package net.runelite.api;

public enum ChatMessageType {
	CONSOLE, GAMEMESSAGE
}
