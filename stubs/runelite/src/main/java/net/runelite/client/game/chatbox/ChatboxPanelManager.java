/* Stand-in for RuneLite's ChatboxPanelManager: the stand-in host opens no chatbox inputs, so none is ever current. */
package net.runelite.client.game.chatbox;

import com.google.inject.Singleton;

@Singleton
public class ChatboxPanelManager {
	public Object getCurrentInput() {
		return null;
	}
}
