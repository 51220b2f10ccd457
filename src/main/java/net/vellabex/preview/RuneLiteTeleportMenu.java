/*
 * Draws a teleport menu over the game viewport and routes mouse, wheel and keyboard input to it
 * while it is open. Menu state lives in a TeleportMenuModel, which is fed by console chat lines
 * prefixed "@osatp2 ". Replies go out through a client script event, or through a sink if one is
 * set. Input handlers run on input threads, so they only capture events and set flags, and they
 * pass model changes to the dispatch consumer. render decides whether the menu shows, paints it
 * with TeleportMenuView, and keeps the returned layout for later hit tests. Per-menu input state
 * is keyed by the active menu's token, so a new token resets focus, dragging and the row popup.
 */
package net.vellabex.preview;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

public final class RuneLiteTeleportMenu extends Overlay implements KeyListener {
	private final Client client;
	private final Consumer<Runnable> dispatch;
	private final TeleportMenuModel model = new TeleportMenuModel();
	/**
	 * Last painted layout, null while hidden. Handlers copy it into a local once, so a concurrent
	 * render cannot swap it partway through a press.
	 */
	private volatile TeleportMenuView.Layout layout;
	private volatile boolean showing;
	private Consumer<String> commandSink;
	/**
	 * Owner value for keys left to the game. It is compared by equals against menu tokens in
	 * keyPressed and keyReleased.
	 */
	private static final String NATIVE_KEY = "";
	/**
	 * Maps a key code to its owner from the first press until release, or until the canvas loses
	 * focus and the release may never come, so repeats and the release follow the decision made on
	 * that first press.
	 */
	private final Map<Integer, String> keyOwners = new ConcurrentHashMap<>();
	/**
	 * Token of the menu that input is bound to, or null when no menu is shown.
	 */
	private volatile String inputToken;
	/**
	 * Set by keyPressed when the key was captured for the current menu. keyTyped only appends
	 * characters while it still equals inputToken.
	 */
	private volatile String typedToken;
	private volatile boolean searchFocused;
	/**
	 * User-chosen top-left of the menu, or null to let the view place it. render writes back the
	 * position the view actually used.
	 */
	private volatile Point draggedPosition;
	private volatile Point dragOrigin;
	private volatile Point dragMouse;
	private volatile boolean dragging;
	private MouseAdapter input;
	/**
	 * Right-click "Choose Option" popup for a list row, in canvas coordinates. It is tied to the
	 * token of the menu it was opened on.
	 */
	private volatile RowMenu rowMenu;
	private record RowMenu(String token, String key, Rectangle bounds) {}
	/**
	 * ticks paces the hello retries and attempts caps them at five; stateChanged resets both.
	 */
	private int ticks;
	private int attempts;
	/**
	 * Walk destination seen on the previous tick or when the menu opened. A different destination
	 * counts as a new walk.
	 */
	private LocalPoint lastDestination;
	/**
	 * requestTime and snapshotTime are System.nanoTime stamps used by the 8-second timeouts in
	 * tick.
	 */
	private long requestTime;
	private long snapshotTime;

	public RuneLiteTeleportMenu(Client client, ClientThread thread, EventBus bus, OverlayManager overlayManager, MouseManager mouseManager, KeyManager keyManager) {
		this.client = client;
		this.dispatch = thread::invokeLater;
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(1.0f);
		overlayManager.add(this);
		// Chat is subscribed at priority 1000, above the other subscriptions, because message
		// overwrites the console line's text.
		bus.register(ChatMessage.class, this::message, 1000f);
		bus.register(GameStateChanged.class, this::stateChanged, 0f);
		bus.register(GameTick.class, tick -> tick(), 0f);
		input = createInput();
		mouseManager.registerMouseListener(input);
		// Any native walk click closes an open menu through nativeAction.
		bus.register(MenuOptionClicked.class, clicked -> nativeAction(clicked.getMenuAction()), 0f);
		mouseManager.registerMouseWheelListener(this::wheel);
		keyManager.registerKeyListener(this);
		// Losing canvas focus can hide key releases, so the owners of held keys are forgotten.
		client.getCanvas().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) { keyOwners.clear(); }
		});
	}

	/**
	 * Takes dispatch directly and registers nothing; the caller drives message, tick, wheel, key
	 * and mouseInput itself.
	 */
	RuneLiteTeleportMenu(Client client, Consumer<Runnable> dispatch) {
		this.client = client;
		this.dispatch = dispatch;
		this.input = createInput();
	}

	void commandSink(Consumer<String> sink) {
		commandSink = sink;
	}

	/**
	 * Walking away closes the menu: the row popup and search focus are dropped before the close
	 * request is sent.
	 */
	void nativeAction(MenuAction action) {
		if (showing && action == MenuAction.WALK) {
			rowMenu = null;
			searchFocused = false;
			request("close", "-");
		}
	}

	TeleportMenuView.Layout currentLayout() { return layout; }

	MouseAdapter mouseInput() { return input; }

	TeleportMenuModel menuModel() { return model; }

	private MouseAdapter createInput() {
		return new MouseAdapter() {
				// capturedButtons holds buttons whose press the menu consumed. pendingClicks holds
				// those whose release was consumed, so the matching click event is swallowed too.
				private final Set<Integer> capturedButtons = new HashSet<>();
				private final Set<Integer> pendingClicks = new HashSet<>();

				@Override
				public MouseEvent mousePressed(MouseEvent event) {
					int button = event.getButton();
					if (button != MouseEvent.BUTTON1 && button != MouseEvent.BUTTON3) return event;
					// Stale entries from a press whose release never arrived are cleared here.
					capturedButtons.remove(button);
					pendingClicks.remove(button);
					if (button == MouseEvent.BUTTON1) dragging = false;
					if (!showing) return event;
					var current = layout;
					if (current == null) return event;
					Point point = event.getPoint();
					// Converts canvas coordinates to menu-relative ones; the menu occupies 0..512
					// by 0..334 in that space.
					Point local = current.local(point.x, point.y);
					var currentRowMenu = rowMenu;
					boolean inOverlay = new Rectangle(0, 0, TeleportMenuView.WIDTH, TeleportMenuView.HEIGHT).contains(local);
					// A press outside both the menu and the row popup unfocuses search, closes the
					// popup, and goes to the game unconsumed.
					if (!inOverlay && (currentRowMenu == null || !currentRowMenu.bounds.contains(point))) {
						searchFocused = false;
						rowMenu = null;
						return event;
					}
					capturedButtons.add(button);
					searchFocused = inOverlay && new Rectangle(10, 39, 492, 29).contains(local);
					// Pressing in the header strip starts dragging the menu instead of clicking.
					if (button == MouseEvent.BUTTON1 && local.y >= 5 && local.y < 36 && local.x > 8 && local.x < 440) {
						// Records the menu origin and mouse start. For example, origin (100,50)
						// with a press at (120,60) and a drag to (150,90) moves the menu to
						// (130,80).
						dragging = true;
						dragOrigin = new Point(current.x(), current.y());
						dragMouse = point;
					} else {
						// Runs on the client thread with the layout captured at press time, so the
						// hit test matches what the user saw.
						dispatch.accept(() -> {
								if (button == MouseEvent.BUTTON3) context(current, local, point);
								else if (button == MouseEvent.BUTTON1) {
									var pending = rowMenu;
									rowMenu = null;
									// A left click inside the option area of this menu's popup
									// teleports to that row. Any other left click drops the popup
									// and hit-tests the menu.
									if (pending != null && model.active != null && pending.token.equals(model.active.token()) && contextOptionBounds(pending.bounds).contains(point)) request("teleport", pending.key);
									else click(current, local);
								}
							});
					}
					event.consume();
					return event;
				}

				@Override
				public MouseEvent mouseReleased(MouseEvent event) {
					int button = event.getButton();
					// A release is consumed only if its press was captured, so the game never sees
					// half of a click.
					if (capturedButtons.remove(button)) {
						pendingClicks.add(button);
						if (button == MouseEvent.BUTTON1) dragging = false;
						event.consume();
					}
					return event;
				}

				@Override
				public MouseEvent mouseClicked(MouseEvent event) {
					if (pendingClicks.remove(event.getButton())) event.consume();
					return event;
				}

				@Override
				public MouseEvent mouseDragged(MouseEvent event) {
					// Middle-button drags are always passed to the game.
					if ((event.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0) return event;
					if (!capturedButtons.isEmpty()) {
						Point origin = dragOrigin, dragStart = dragMouse;
						if (dragging && origin != null && dragStart != null) draggedPosition = new Point(origin.x + event.getX() - dragStart.x, origin.y + event.getY() - dragStart.y);
						event.consume();
					}
					return event;
				}
			};
	}

	private void updateInput(boolean shown) {
		// Only called with shown true when model.active is set. Comparing tokens means repeated
		// calls for the same menu keep focus and drag state.
		String token = shown ? model.active.token() : null;
		if (!Objects.equals(inputToken, token)) {
			searchFocused = shown;
			dragging = false;
			rowMenu = null;
			typedToken = null;
			inputToken = token;
			// Snapshots the current destination so a walk already under way does not close the
			// menu on the next tick.
			if (shown) lastDestination = client.getLocalDestinationLocation();
		}
		showing = shown;
	}

	void message(ChatMessage message) {
		if (message.getType() != ChatMessageType.CONSOLE || !message.getMessage().startsWith(TeleportMenuModel.PREFIX)) return;
		boolean wasReceivingSnapshot = model.receivingSnapshot();
		String reply = model.receive(message.getMessage());
		// Starts or restarts the snapshot timer when a snapshot begins or a fresh "begin" line
		// arrives; tick abandons the snapshot after 8 seconds without one.
		if (model.receivingSnapshot() && (!wasReceivingSnapshot || message.getMessage().startsWith(TeleportMenuModel.PREFIX + "begin "))) snapshotTime = System.nanoTime();
		// Overwrites the stored text of the console line once the model has consumed it.
		if (message.getMessageNode() != null) message.getMessageNode().setValue("");
		if (reply != null) send(reply);
		updateInput(model.active != null);
	}

	private void stateChanged(GameStateChanged event) {
		// Leaving the game session discards the menu, its layout and the hello retry counters.
		if (event.getGameState() == GameState.LOGIN_SCREEN || event.getGameState() == GameState.LOGIN_SCREEN_AUTHENTICATOR || event.getGameState() == GameState.CONNECTION_LOST || event.getGameState() == GameState.HOPPING) {
			model.reset();
			updateInput(false);
			layout = null;
			attempts = ticks = 0;
		}
	}

	void tick() {
		if (client.getGameState() != GameState.LOGGED_IN) {
			lastDestination = null;
			return;
		}
		LocalPoint destination = client.getLocalDestinationLocation();
		// A new walk destination means the player moved away, so the menu closes.
		if (showing && destination != null && !destination.equals(lastDestination)) request("close", "-");
		lastDestination = destination;
		// Until the model is ready, a hello goes out on ticks 0, 5, 10, 15 and 20, at most five
		// times in all.
		if (!model.ready && attempts < 5 && ticks++ % 5 == 0) {
			send("osatp hello 2 " + model.nonce);
			attempts++;
		}
		// 8000000000 ns is 8 seconds. The partial snapshot is handed to recoverIncomplete, and
		// input is unbound.
		if (model.receivingSnapshot() && System.nanoTime() - snapshotTime > 8000000000L) {
			String response = model.recoverIncomplete();
			if (response != null) send(response);
			updateInput(false);
		}
		if (model.busy && System.nanoTime() - requestTime > 8000000000L) {
			model.busy = false;
			model.status = "No response. Close and reopen the RuneLite teleport menu.";
		}
	}

	private void send(String text) {
		if (commandSink != null) {
			commandSink.accept(text);
			return;
		}
		// With no sink, runs client script 49 with the text and allows it to send packets.
		client.createScriptEventBuilder(49, text).build().setCanSendPackets(true).run();
	}

	private void request(String action, String key) {
		// model.action returns null when there is nothing to send. updateInput still runs, because
		// the action may have closed the menu.
		String command = model.action(action, key);
		if (command != null) {
			requestTime = System.nanoTime();
			send(command);
		}
		updateInput(model.active != null);
	}

	private void click(TeleportMenuView.Layout current, Point point) {
		// Ignores layouts painted for an older menu. The first hit containing the point wins, so
		// the order of hits settles overlaps.
		if (model.active == null || !current.token().equals(model.active.token())) return;
		for (var hit : current.hits()) {
			if (!hit.bounds().contains(point)) continue;
			switch (hit.action()) {
				case "search" -> searchFocused = true;
				case "reset" -> {
					draggedPosition = null;
					dragging = false;
				}
				case "category" -> {
					// Switching category clears the query, scroll and selection, then calls
					// selection() as other query edits do.
					model.category = Integer.parseInt(hit.key());
					model.query = "";
					model.offset = 0;
					model.selected = "";
					model.selection();
				}
				case "select" -> model.selected = hit.key();
				case "scroll" -> scroll(Integer.parseInt(hit.key()));
				// Every other hit action is sent as a request with the hit's key.
				default -> request(hit.action(), hit.key());
			}
			return;
		}
	}

	/**
	 * Option area below the 20-pixel title strip, inside the 1-pixel border; for example,
	 * (10,20,150,42) gives (11,40,148,21).
	 */
	static Rectangle contextOptionBounds(Rectangle bounds) { return new Rectangle(bounds.x + 1, bounds.y + 20, Math.max(0, bounds.width - 2), Math.max(0, bounds.height - 21)); }

	private void context(TeleportMenuView.Layout current, Point local, Point canvas) {
		rowMenu = null;
		if (model.active == null || !current.token().equals(model.active.token())) return;
		for (var hit : current.hits()) {
			if (!hit.action().equals("select") || !hit.bounds().contains(local)) continue;
			model.selected = hit.key();
			// Clamps the 150x42 popup inside the canvas; on an 800-wide canvas a click at x 780
			// puts it at x 650.
			int x = Math.max(0, Math.min(canvas.x, client.getCanvasWidth() - 150));
			int y = Math.max(0, Math.min(canvas.y, client.getCanvasHeight() - 42));
			rowMenu = new RowMenu(current.token(), hit.key(), new Rectangle(x, y, 150, 42));
			return;
		}
	}

	MouseWheelEvent wheel(MouseWheelEvent event) {
		var current = layout;
		// Only wheel events over the list area, at 119,76 size 220x203 in menu coordinates, scroll
		// the menu.
		if (showing && current != null && new Rectangle(119, 76, 220, 203).contains(current.local(event.getX(), event.getY()))) {
			int rotation = event.getWheelRotation();
			dispatch.accept(() -> scroll(rotation));
			event.consume();
		}
		return event;
	}

	/**
	 * Nine rows are visible, so offset stays within 0..size-9. With 20 entries, offset 10 scrolled
	 * by 3 becomes 11.
	 */
	private void scroll(int rotation) { model.offset = Math.max(0, Math.min(model.offset + rotation, Math.max(0, model.visible().size() - TeleportMenuView.VISIBLE_ROWS))); }

	boolean keyboardMovementBlocked() { return showing; }

	@Override
	public void keyPressed(KeyEvent event) {
		int code = event.getKeyCode();
		String token = inputToken;
		boolean navigation = code == KeyEvent.VK_ESCAPE || code == KeyEvent.VK_ENTER || code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN;
		char character = event.getKeyChar();
		boolean text = character >= 32 && character <= 126 && code != KeyEvent.VK_SHIFT && code != KeyEvent.VK_CONTROL && code != KeyEvent.VK_ALT && code != KeyEvent.VK_META;
		// Escape is captured whenever a menu is bound. Other keys are captured only while search
		// is focused, with no Ctrl, Alt or Meta held, and only navigation or printable keys.
		boolean capture = token != null && (code == KeyEvent.VK_ESCAPE || searchFocused && !event.isControlDown() && !event.isAltDown() && !event.isMetaDown() && (navigation || text));
		// The first press decides who owns the key until it is released.
		String owner = keyOwners.computeIfAbsent(code, ignored -> capture ? token : NATIVE_KEY);
		typedToken = capture && owner.equals(token) ? token : null;
		if (owner.equals(NATIVE_KEY)) return;
		event.consume();
		// A key still owned by the menu but not captured on this press is swallowed without
		// acting.
		if (typedToken == null) return;
		dispatch.accept(() -> {
				// Drops the key if the menu changed before the client thread ran it.
				if (model.active == null || !model.active.token().equals(token)) return;
				switch (code) {
					case KeyEvent.VK_ESCAPE -> request("close", "-");
					case KeyEvent.VK_BACK_SPACE -> {
						if (!model.query.isEmpty()) model.query = model.query.substring(0, model.query.length() - 1);
						model.offset = 0;
						model.selection();
					}
					case KeyEvent.VK_UP, KeyEvent.VK_DOWN -> {
						var values = model.visible();
						for (int i = 0; i < values.size(); i++) {
							if (!values.get(i).key().equals(model.selected)) continue;
							// Moves one row, clamped to the list, and scrolls to keep it in the
							// nine-row window; moving to index 9 at offset 0 sets offset 1.
							// Nothing moves if the selection is not in the visible list.
							int next = Math.max(0, Math.min(values.size() - 1, i + (code == KeyEvent.VK_UP ? -1 : 1)));
							model.selected = values.get(next).key();
							if (next < model.offset) model.offset = next;
							if (next >= model.offset + TeleportMenuView.VISIBLE_ROWS) model.offset = next - TeleportMenuView.VISIBLE_ROWS + 1;
							break;
						}
					}
					case KeyEvent.VK_ENTER -> {
						// Enter teleports only after something has been typed.
						if (model.query.isBlank()) break;
						var selection = model.selection();
						if (selection != null) request("teleport", selection.key());
					}
				}
			});
	}

	@Override
	public void keyTyped(KeyEvent event) {
		String token = typedToken;
		// Characters count only for the menu that captured the key press, and only while search is
		// focused.
		if (token == null || !token.equals(inputToken) || !searchFocused) return;
		char character = event.getKeyChar();
		if (character < 32 || character > 126 || event.isControlDown() || event.isAltDown() || event.isMetaDown()) return;
		dispatch.accept(() -> {
			// The query is capped at 80 characters.
			if (model.active == null || !model.active.token().equals(token) || model.query.length() >= 80) return;
			model.query += character;
			model.offset = 0;
			model.selection();
		});
		event.consume();
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// Release ends ownership and is consumed whenever the press was.
		String owner = keyOwners.remove(event.getKeyCode());
		if (owner != null && !owner.equals(NATIVE_KEY)) event.consume();
	}

	/**
	 * Shrinks the viewport so the menu avoids a visible inventory on the right half and a chatbox
	 * on the lower half. The height and width over 100 keep small widgets from counting. For
	 * example, a viewport at x 0, width 765, with the inventory at x 550, gives width 550; the
	 * minimum of 1 keeps the size positive.
	 */
	static Rectangle freeViewport(Client client, Rectangle viewport) {
		Rectangle bounds = new Rectangle(viewport);
		for (var key : new WidgetInfo[] { WidgetInfo.FIXED_VIEWPORT_INVENTORY_CONTAINER, WidgetInfo.RESIZABLE_VIEWPORT_INVENTORY_PARENT,
						WidgetInfo.RESIZABLE_VIEWPORT_BOTTOM_LINE_INVENTORY_PARENT }) {
			Widget widget = client.getWidget(key);
			if (widget != null && !widget.isHidden()) {
				Rectangle widgetBounds = widget.getBounds();
				if (widgetBounds != null && widgetBounds.height > 100 && widgetBounds.x > viewport.x + viewport.width / 2 && bounds.intersects(widgetBounds)) bounds.width = Math.max(1, widgetBounds.x - bounds.x);
			}
		}
		for (var key : new WidgetInfo[] { WidgetInfo.CHATBOX, WidgetInfo.RESIZABLE_VIEWPORT_CHATBOX_PARENT, WidgetInfo.RESIZABLE_VIEWPORT_BOTTOM_LINE_CHATBOX_PARENT }) {
			Widget widget = client.getWidget(key);
			if (widget != null && !widget.isHidden()) {
				Rectangle widgetBounds = widget.getBounds();
				if (widgetBounds != null && widgetBounds.width > 100 && widgetBounds.y > viewport.y + viewport.height / 2 && bounds.intersects(widgetBounds)) bounds.height = Math.max(1, widgetBounds.y - bounds.y);
			}
		}
		return bounds;
	}

	@Override
	public Dimension render(Graphics2D graphics) {
		// Showing also requires being logged in, so a stale model never draws on other screens.
		updateInput(model.active != null && client.getGameState() == GameState.LOGGED_IN);
		if (!showing) {
			layout = null;
			return null;
		}
		var mouse = client.getMouseCanvasPosition();
		Rectangle displayed = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(), client.getViewportWidth(), client.getViewportHeight());
		layout = TeleportMenuView.paint(graphics, freeViewport(client, displayed), model, new Point(mouse.getX(), mouse.getY()), draggedPosition, searchFocused);
		// Stores the position the view actually used, so later drags start from where the menu is
		// drawn.
		if (draggedPosition != null) draggedPosition = new Point(layout.x(), layout.y());
		var current = rowMenu;
		// The popup is drawn only for the menu it was opened on; otherwise it is discarded.
		if (current != null && current.token.equals(model.active.token())) {
			var bounds = current.bounds;
			graphics.setColor(new Color(0x5d5447));
			graphics.fill(bounds);
			graphics.setColor(Color.BLACK);
			graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
			graphics.setFont(FontManager.getRunescapeFont());
			graphics.drawString("Choose Option", bounds.x + 5, bounds.y + 14);
			graphics.setColor(Color.WHITE);
			graphics.drawString("Teleport", bounds.x + 5, bounds.y + 33);
		} else rowMenu = null;
		return null;
	}
}
