/* Stand-in for RuneLite's GameStateChanged event. */
package net.runelite.api.events;

import net.runelite.api.GameState;

/**
 * Immutable here, unlike RuneLite's settable event.
 */
public final class GameStateChanged {
	private final GameState gameState;

	public GameStateChanged(GameState gameState) {
		this.gameState = gameState;
	}

	public GameState getGameState() {
		return gameState;
	}
}
