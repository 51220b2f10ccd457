/* Stand-in for RuneLite's MessageNode: one chat line, whose text subscribers may change. */
package net.runelite.api;

public interface MessageNode {
	String getValue();

	void setValue(String value);
}
