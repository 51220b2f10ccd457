/* Stand-in for RuneLite's GameState. */
package net.runelite.api;

public enum GameState {
	STARTING, LOGIN_SCREEN, LOGIN_SCREEN_AUTHENTICATOR, LOGGING_IN, LOADING, LOGGED_IN, CONNECTION_LOST, HOPPING
}
