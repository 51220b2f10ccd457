/* Stand-in for RuneLite's Client API: the engine members the VellaBex client calls, implemented by the engine stand-in (stubs/engine). */
package net.runelite.api;

import java.awt.Canvas;

import net.runelite.api.coords.LocalPoint;
import net.runelite.api.hooks.Callbacks;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetConfigNode;
import net.runelite.api.widgets.WidgetInfo;

public interface Client {
	/** Host wiring: the host's event bus, client thread, overlays and input listeners. */
	void setCallbacks(Callbacks callbacks);

	/** Host wiring: starts the engine's loop on the given world with the loaded configuration. */
	void start(ClientConfiguration configuration, int world, String host);

	GameState getGameState();

	Canvas getCanvas();

	int getRevision();

	int getWorld();

	int getCanvasWidth();

	int getCanvasHeight();

	void setLoginScreen(SpritePixels pixels);

	void setShouldRenderLoginScreenFire(boolean render);

	int getLoginIndex();

	int getViewportWidth();

	int getViewportHeight();

	int getViewportXOffset();

	int getViewportYOffset();

	int getVarcIntValue(int varc);

	String getVarcStrValue(int varc);

	void setVarcStrValue(int varc, String value);

	int getVarbitValue(int varbit);

	int getVarpValue(int varp);

	void runScript(Object... args);

	ScriptEvent.Builder createScriptEventBuilder(Object... args);

	CameraFocusableEntity getCameraFocusEntity();

	int getCameraMode();

	long getAccountHash();

	int getCameraPitchTarget();

	void setCameraPitchTarget(int pitch);

	int getCameraYawTarget();

	void setCameraYawTarget(int yaw);

	Player getLocalPlayer();

	WorldView getTopLevelWorldView();

	LocalPoint getLocalDestinationLocation();

	void refreshChat();

	MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender);

	Widget getWidget(int packedId);

	Widget getWidget(int group, int child);

	Widget getWidget(WidgetInfo info);

	int getTopLevelInterfaceId();

	void menuAction(int param0, int param1, MenuAction action, int id, int itemId, String option, String target);

	HashTable getComponentTable();

	WidgetConfigNode getWidgetConfig(Widget widget);

	int getGameCycle();

	Point getMouseCanvasPosition();

	int getIntStackSize();

	int[] getIntStack();

	Widget getFocusedInputFieldWidget();

	SpritePixels[] getSprites(IndexDataBase source, int archive, int file);

	IndexDataBase getIndexSprites();

	void playSoundEffect(int id, int volume);

	/** Host wiring: wraps image pixels (ARGB) as engine sprite pixels. */
	SpritePixels createSpritePixels(int[] pixels, int width, int height);
}
