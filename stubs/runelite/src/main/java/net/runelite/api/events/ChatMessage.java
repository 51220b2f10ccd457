/* Stand-in for RuneLite's ChatMessage event: a chat line the engine adds, with its node. */
package net.runelite.api.events;

import net.runelite.api.ChatMessageType;
import net.runelite.api.MessageNode;

public final class ChatMessage {
	private final MessageNode messageNode;
	private final ChatMessageType type;
	private final String message;

	public ChatMessage(MessageNode messageNode, ChatMessageType type, String message) {
		this.messageNode = messageNode;
		this.type = type;
		this.message = message;
	}

	public MessageNode getMessageNode() {
		return messageNode;
	}

	public ChatMessageType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
