/*
 * Keeps a camera zoom and a per-account camera angle across logins to one world by reacting to
 * three client events. Any login-screen, logging-in or hopping state clears all three progress
 * flags, and a post-fired run of script 2498 on that world marks setup as done. After each client
 * tick, once setup is done, zoom is applied once through script 42, then a saved angle is applied
 * once; on later ticks the current pitch and yaw targets are recorded per account hash. Saved
 * angles live only in this object's map.
 */
package net.vellabex.preview;

import java.util.HashMap;
import java.util.Map;

import net.runelite.api.CameraFocusableEntity;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.Player;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.PostClientTick;
import net.runelite.api.events.ScriptPostFired;
import net.runelite.client.eventbus.EventBus;

/**
 * Restores the saved camera zoom and the per-account camera angle after logging in to the given world.
 */
public final class LoginCamera243 {
	private static final int LOGIN_SETUP = 2498;
	private static final int DEFAULT_ZOOM = 512;

	private final Client client;
	private final int world;
	private final Map<Long, Angle> angles = new HashMap<>();
	private boolean loginSetupComplete;
	private boolean zoomApplied;
	private boolean angleApplied;

	private LoginCamera243(Client client, int world) {
		this.client = client;
		this.world = world;
	}

	/**
	 * All three listeners share one instance, so the flags set by one event are seen by the tick
	 * handler.
	 */
	public static void install(Client client, EventBus bus, int world) {
		LoginCamera243 camera = new LoginCamera243(client, world);
		bus.register(GameStateChanged.class, e -> camera.gameStateChanged(e.getGameState()), 0f);
		bus.register(ScriptPostFired.class, e -> {
			if (e.getScriptId() == LOGIN_SETUP && client.getWorld() == world) {
				camera.loginSetupComplete = true;
			}
		}, 0f);
		bus.register(PostClientTick.class, (PostClientTick event) -> camera.afterTick(), 0f);
	}

	private void gameStateChanged(GameState gameState) {
		switch (gameState) {
			// These states start a new login, so zoom and angle are applied again after the next
			// setup.
			case LOGIN_SCREEN, LOGIN_SCREEN_AUTHENTICATOR, LOGGING_IN, HOPPING -> {
				loginSetupComplete = false;
				zoomApplied = false;
				angleApplied = false;
			}
			default -> {
			}
		}
	}

	private void afterTick() {
		// Nothing runs until the setup script has fired on this world and a local player exists.
		if (!loginSetupComplete || client.getWorld() != world || client.getGameState() != GameState.LOGGED_IN) return;
		Player local = client.getLocalPlayer();
		if (local == null) return;

		if (!zoomApplied) {
			// Waits, and retries each tick, until the viewport and both client ints are positive,
			// leaving zoomApplied false.
			if (client.getViewportWidth() <= 0 || client.getViewportHeight() <= 0
				|| client.getVarcIntValue(1339) <= 0 || client.getVarcIntValue(1341) <= 0) {
				return;
			}
			int distance = savedZoom(73, 1338);
			int speed = savedZoom(74, 1340);
			client.runScript(42, distance, speed);
			zoomApplied = true;
		}

		CameraFocusableEntity focus = client.getCameraFocusEntity();
		if (client.getCameraMode() != 0 || (focus != null && focus != local)) return;
		long account = client.getAccountHash();
		// Hash values 0 and -1 are skipped, so no angle is saved or restored for them.
		if (account == 0 || account == -1) return;

		if (!angleApplied) {
			Angle saved = angles.get(account);
			if (saved != null) {
				client.setCameraPitchTarget(saved.pitch());
				client.setCameraYawTarget(saved.yaw());
			}
			angleApplied = true;
			// Returning here means recording starts on a later tick, after the restored targets
			// are in place.
			return;
		}

		int pitch = client.getCameraPitchTarget();
		int yaw = client.getCameraYawTarget();
		// Only pitch 0 to 512 and yaw 0 to 2047 are stored; other values leave the saved angle
		// unchanged.
		if (pitch < 0 || pitch > 512 || yaw < 0 || yaw >= 2048) return;
		Angle current = angles.get(account);
		if (current == null || current.pitch() != pitch || current.yaw() != yaw) {
			angles.put(account, new Angle(pitch, yaw));
		}
	}

	private int savedZoom(int valueVarc, int minimumVarc) {
		int value = client.getVarcIntValue(valueVarc);
		int minimum = client.getVarcIntValue(minimumVarc);
		// Example: a stored 300 with a minimum of 400 gives 512, as do -1 and anything above
		// 32767.
		return value == -1 || value < minimum || value > Short.MAX_VALUE ? DEFAULT_ZOOM : value;
	}

	private record Angle(int pitch, int yaw) {}
}
