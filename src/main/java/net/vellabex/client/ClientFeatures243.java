/*
 * Installs the r243 preview features on a started client, once. It takes the shared services from
 * the Guice injector and builds the teleport menu and the preset manager first, because later
 * installers call into them. It then hands the same client, client thread and event bus to each
 * feature installer. The class lock serializes calls, and the installed flag rejects any call
 * after one that finished.
 */
package net.vellabex.client;

import com.google.inject.Injector;

import net.vellabex.preview.LoginCamera243;
import net.vellabex.preview.MortimerIdleAnimation243;
import net.vellabex.preview.NativeBugReportFeedback;
import net.vellabex.preview.PerduWalkAnimation243;
import net.vellabex.preview.RuneLiteDeveloperPlugin;
import net.vellabex.preview.RuneLiteDropTables;
import net.vellabex.preview.RuneLiteGameModeMenu;
import net.vellabex.preview.RuneLiteGameframeControls;
import net.vellabex.preview.RuneLiteKeyboardMovement;
import net.vellabex.preview.RuneLitePresetManager;
import net.vellabex.preview.RuneLitePrestigeMenu;
import net.vellabex.preview.RuneLiteTeleportMenu;
import net.vellabex.preview.RuneLiteVarrockInfoMenu;
import net.runelite.api.Client;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.game.ItemManager;
import net.runelite.client.game.SkillIconManager;
import net.runelite.client.game.chatbox.ChatboxPanelManager;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseManager;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.overlay.OverlayManager;

final class ClientFeatures243 {
	private static boolean installed;

	private ClientFeatures243() {
	}

	/**
	 * A null injector and any call after a completed one both throw IllegalStateException. worldId
	 * is passed unchanged to the three world-scoped installers at the end.
	 */
	static synchronized void install(Injector injector, int worldId) {
		if (injector == null || installed) throw new IllegalStateException("Expected one r243 feature registration");
		var client = injector.getInstance(Client.class);
		var eventBus = injector.getInstance(EventBus.class);
		var clientThread = injector.getInstance(ClientThread.class);
		var overlayManager = injector.getInstance(OverlayManager.class);
		var mouseManager = injector.getInstance(MouseManager.class);
		var keyManager = injector.getInstance(KeyManager.class);
		var itemManager = injector.getInstance(ItemManager.class);
		var toolbar = injector.getInstance(ClientToolbar.class);
		// These two are the only objects built here that other features use. The preset shortcuts
		// get the manager's requestOpen and requestToggle methods, and keyboard movement reaches
		// both objects through suppliers.
		var teleportMenu = new RuneLiteTeleportMenu(client, clientThread, eventBus, overlayManager, mouseManager, keyManager);
		var presetManager = new RuneLitePresetManager(client, clientThread, eventBus, overlayManager, mouseManager, keyManager, itemManager);
		RuneLiteGameframeControls.installPresetShortcuts(client, clientThread, eventBus, presetManager::requestOpen, presetManager::requestToggle);
		RuneLiteDeveloperPlugin.install(client, clientThread, eventBus, toolbar, itemManager);
		RuneLiteDropTables.install(client, clientThread, eventBus, toolbar, itemManager);
		RuneLiteKeyboardMovement.install(client, clientThread, eventBus, injector.getInstance(ConfigManager.class), toolbar, injector.getInstance(PluginManager.class), injector.getInstance(ChatboxPanelManager.class), () -> teleportMenu, () -> presetManager);
		// The three menus below are built only for what their constructors set up; no reference to
		// them is kept.
		new RuneLitePrestigeMenu(client, clientThread, eventBus, overlayManager, mouseManager, keyManager, injector.getInstance(SkillIconManager.class));
		new RuneLiteVarrockInfoMenu(client, clientThread, eventBus, overlayManager, mouseManager);
		new RuneLiteGameModeMenu(client, clientThread, eventBus, overlayManager, mouseManager);
		NativeBugReportFeedback.install(client, eventBus);
		PerduWalkAnimation243.install(client, eventBus, worldId);
		MortimerIdleAnimation243.install(client, eventBus, worldId);
		LoginCamera243.install(client, eventBus, worldId);
		// Set last, so the guard trips only once every installer above has returned without
		// throwing.
		installed = true;
	}
}
