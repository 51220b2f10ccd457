/* Stand-in for RuneLite's Widget: one interface component. */
package net.runelite.api.widgets;

import java.awt.Rectangle;

public interface Widget {
	int getId();

	int getType();

	int getParentId();

	String getName();

	void setName(String name);

	String getText();

	void setText(String text);

	String[] getActions();

	void setAction(int index, String action);

	boolean isHidden();

	boolean isSelfHidden();

	void setHidden(boolean hidden);

	int getSpriteId();

	void setSpriteId(int spriteId);

	int getOpacity();

	void setOpacity(int opacity);

	Widget[] getChildren();

	Widget getChild(int index);

	Rectangle getBounds();

	Object[] getOnKeyListener();
}
