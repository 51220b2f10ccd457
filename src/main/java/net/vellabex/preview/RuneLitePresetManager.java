/*
 * Runs a preset panel as a RuneLite overlay whose contents come from the server through console
 * chat lines. The client first sends hello commands on game ticks until PresetModel reports it is
 * ready, then sends an open command and waits for a snapshot, giving up after a fixed number of
 * ticks. Each frame, render paints the panel through PresetView and keeps the resulting layout,
 * and the mouse and key handlers hit-test against that layout. Input listeners record press state
 * in volatile fields and pass every model change to dispatch, which in production runs it on the
 * client thread. Requests mark the model busy, and tick clears that after eight seconds without a
 * reply.
 */
package net.vellabex.preview;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.SpritePixels;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.game.ItemManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.input.KeyManager;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

public final class RuneLitePresetManager extends Overlay implements KeyListener {
	/**
	 * Number of ticks between hello attempts.
	 */
	private static final int HELLO_INTERVAL = 5;
	/**
	 * Number of ticks an open request may stay pending before tick reports failure.
	 */
	private static final int OPEN_WINDOW = 25;
	/**
	 * finishOpen ends a pending open when this game message arrives, but the message is left
	 * visible.
	 */
	private static final String BANK_RANGE_MESSAGE = "Move within 2 tiles of a usable bank or enter a bank to use presets.";
	/**
	 * recoverOpen consumes this message and restarts the handshake once per open attempt.
	 */
	private static final String SERVER_NOT_READY = "Presets require the updated VellaBex client. Please update your client.";
	/**
	 * Indexed by model.active.book, and each value is passed as a sprite id to getSprites; a book
	 * value outside 0..3 throws in bookIcon.
	 */
	private static final int[] BOOK_SPRITES = { 15, 328, 564, 2980 };

	private final Client client;
	/**
	 * Runs model mutations away from the input threads; the public constructor routes it to
	 * clientThread.invokeLater.
	 */
	private final Consumer<Runnable> dispatch;
	private final ItemManager items;
	/**
	 * Lazily filled cache that parallels BOOK_SPRITES.
	 */
	private final BufferedImage[] bookIcons = new BufferedImage[BOOK_SPRITES.length];
	final PresetModel model = new PresetModel();
	/**
	 * The last painted layout, or null while the panel is not shown; the input threads use it for
	 * hit testing.
	 */
	private volatile PresetView.Layout layout;
	/**
	 * A null value lets PresetView choose the placement; dragging sets it, and a new snapshot
	 * token clears it.
	 */
	private volatile Point position;
	private volatile Point press;
	private volatile Point origin;
	/**
	 * True from a press inside the panel until the same button is released, so the drag and
	 * release events in between are consumed.
	 */
	private volatile boolean capture;
	private volatile boolean moving;
	private volatile boolean search;
	private volatile boolean editorFocus;
	private volatile boolean nameSelected;
	private volatile int capturedButton;
	/**
	 * Set on the captured release so that the mouseClicked event following it is consumed too.
	 */
	private volatile int pendingButton;
	private volatile String dialog = "";
	private volatile String input = "";
	private volatile String dialogError = "";
	/**
	 * Waiting text passed to PresetView; request writes it and render reads it.
	 */
	private String pending = "";
	private volatile PressedAction pressedAction;
	private int ticks;
	private int attempts;
	private int nextHello;
	/**
	 * Zero means no open request is pending; otherwise it is the tick count at which the attempt
	 * fails.
	 */
	private int openDeadline;
	private boolean openSent;
	private boolean recoveryAttempted;
	/**
	 * Set by new, save and metadata requests so that receive scrolls to the selected row once the
	 * updated snapshot has fully arrived.
	 */
	private boolean revealSavedSelection;

	/**
	 * Captures the snapshot and dialog at press time, so a release only acts if neither has
	 * changed since.
	 */
	private record PressedAction(PresetModel.Snapshot snapshot, String dialog, PresetView.Hit hit) {
	}

	/**
	 * Records whether the panel owned the first press of each key code. FALSE entries make a key
	 * stay ignored until it is released, or until the canvas loses focus and the release may never
	 * come.
	 */
	private final Map<Integer, Boolean> keyOwners = new ConcurrentHashMap<>();
	/**
	 * Whether the latest keyPressed was owned; keyTyped accepts characters only when it is.
	 */
	private boolean typedOwned;
	/**
	 * nanoTime values that the eight-second timeouts in tick measure from.
	 */
	private long requestAt;
	private long snapshotAt;
	private final MouseAdapter mouseInput;

	public RuneLitePresetManager(
			Client client,
			ClientThread clientThread,
			EventBus events,
			OverlayManager overlays,
			MouseManager mouse,
			KeyManager keys,
			ItemManager items) {
		// Delegates with a dispatch that queues work through clientThread.invokeLater, then
		// registers the overlay and all listeners.
		this(client, runnable -> clientThread.invokeLater(runnable), items);
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(1f);
		overlays.add(this);
		// Chat handling is registered at a higher priority than the other handlers, so preset
		// lines are processed and blanked early.
		events.register(ChatMessage.class, this::message, 1000f);
		events.register(GameStateChanged.class, this::stateChanged, 0f);
		events.register(GameTick.class, ignored -> tick(), 0f);
		mouse.registerMouseListener(mouseInput);
		// Wheel events over the panel are always consumed, but they only scroll when no dialog is
		// open and the pointer is over the list.
		mouse.registerMouseWheelListener(event -> {
			PresetView.Layout current = layout;
			if (model.active != null && current != null && current.contains(event.getPoint())) {
				if (dialog.isEmpty() && PresetView.LIST.contains(current.local(event.getPoint()))) {
					int wheel = event.getWheelRotation();
					this.dispatch.accept(() -> scroll(wheel));
				}
				event.consume();
			}
			return event;
		});
		keys.registerKeyListener(this);
		// Losing canvas focus can hide key releases, so the owners of held keys are forgotten.
		client.getCanvas().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				keyOwners.clear();
			}
		});
	}

	/**
	 * Builds the manager without registering anything; it pairs with commandSink to drive the
	 * manager directly.
	 */
	RuneLitePresetManager(Client client, Consumer<Runnable> dispatch, ItemManager items) {
		this.client = client;
		this.dispatch = dispatch;
		this.items = items;
		this.mouseInput = createMouseInput();
	}

	MouseAdapter mouseInput() {
		return mouseInput;
	}

	PresetView.Layout currentLayout() {
		return layout;
	}

	private MouseAdapter createMouseInput() {
		return new MouseAdapter() {
		@Override
		public MouseEvent mousePressed(MouseEvent event) {
			// Only the left and right buttons interact with the panel.
			if (event.getButton() != MouseEvent.BUTTON1 && event.getButton() != MouseEvent.BUTTON3) {
				return event;
			}
			// Clears any stale pending click so it cannot swallow an unrelated click later.
			pendingButton = 0;
			PresetView.Layout current = layout;
			PresetModel.Snapshot snapshot = model.active;
			if (snapshot == null || current == null) {
				return event;
			}
			// A press outside the panel drops text focus and passes through to the game.
			if (!current.contains(event.getPoint())) {
				search = false;
				editorFocus = false;
				return event;
			}
			capture = true;
			capturedButton = event.getButton();
			press = event.getPoint();
			Point local = current.local(press);
			// A left press in the top strip (local y under 35, x under 470) with no dialog starts
			// a drag; for example, local (100,20) moves the panel, while (480,20) is hit-tested. A
			// right press inside the panel is captured but triggers nothing.
			if (dialog.isEmpty() && event.getButton() == MouseEvent.BUTTON1 && local.y < 35 && local.x < 470) {
				moving = true;
				origin = new Point(current.x(), current.y());
			} else if (event.getButton() == MouseEvent.BUTTON1) {
				pressedAction = new PressedAction(snapshot, dialog, current.hit(press));
			}
			event.consume();
			return event;
		}

		@Override
		public MouseEvent mouseDragged(MouseEvent event) {
			// Drags with the middle button held are passed through untouched.
			if ((event.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) != 0) {
				return event;
			}
			if (capture) {
				// Moving more than 5 pixels cancels the click; an offset of (3,4) gives a squared
				// distance of exactly 25, so it still counts as a click.
				if (press != null && press.distanceSq(event.getPoint()) > 25) {
					pressedAction = null;
				}
				if (moving && origin != null && press != null) {
					// Origin plus pointer delta: origin (200,100), press (210,110) and drag at
					// (250,130) give (240,120).
					position = new Point(origin.x + event.getX() - press.x, origin.y + event.getY() - press.y);
				}
				event.consume();
			}
			return event;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent event) {
			// Only the release of the captured button ends the capture.
			if (capture && event.getButton() == capturedButton) {
				PressedAction pressed = pressedAction;
				PresetView.Layout released = layout;
				pressedAction = null;
				pendingButton = capturedButton;
				capture = false;
				capturedButton = 0;
				moving = false;
				// The click fires only if the release lands on the same hit as the press, and the
				// dispatched check drops it if the snapshot or dialog changed meanwhile.
				if (pressed != null && released != null && released.contains(event.getPoint())
						&& Objects.equals(pressed.hit(), released.hit(event.getPoint()))) {
					dispatch.accept(() -> {
						if (model.active == pressed.snapshot() && dialog.equals(pressed.dialog())) {
							activate(pressed.hit());
						}
					});
				}
				event.consume();
			}
			return event;
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent event) {
			// Swallows the click event that AWT sends after a captured release.
			if (pendingButton != 0 && event.getButton() == pendingButton) {
				pendingButton = 0;
				event.consume();
			}
			return event;
		}
		};
	}

	/**
	 * Focus and scroll actions run even while a request is busy, but dialog and server actions
	 * wait until busy is false.
	 */
	private void activate(PresetView.Hit hit) {
		if (model.active == null) {
			return;
		}
		if (hit == null) {
			editorFocus = false;
			search = false;
			return;
		}
		String action = hit.action();
		int value = hit.value();
		// Any hit other than search or clearSearch drops search focus.
		search = action.equals("search");
		editorFocus = false;
		switch (action) {
			case "clearSearch" -> {
				model.query = "";
				model.offset = 0;
				search = true;
			}
			case "scroll" -> scroll(value);
			case "input" -> {
				editorFocus = true;
				nameSelected = false;
			}
			default -> {
			}
		}
		if (model.busy) {
			return;
		}
		switch (action) {
			case "close" -> request("close", "-");
			case "select" -> {
				// Choosing the row that is already selected sends nothing.
				if (value != model.active.selected) {
					request("select", Integer.toString(value));
				}
			}
			case "new" -> {
				// New presets are offered only while fewer than 20 rows exist.
				if (model.active.rows.size() < PresetModel.LIMIT) {
					openDialog("new", "");
				}
			}
			case "rename" -> {
				if (model.active.selected >= 0) {
					openDialog("rename", model.active.name);
				}
			}
			case "save" -> {
				if (model.active.selected >= 0) {
					openDialog("save", "");
				}
			}
			case "delete" -> {
				if (model.active.selected >= 0) {
					openDialog("delete", "");
				}
			}
			case "load" -> {
				if (model.active.selected >= 0) {
					request("load", "-");
				}
			}
			case "cancel" -> closeDialog();
			case "confirm" -> confirm();
			default -> {
			}
		}
	}

	/**
	 * Moves the offset by the wheel steps, then clamps it against the currently visible row count.
	 */
	private void scroll(int wheel) {
		if (model.active == null || !dialog.isEmpty()) {
			return;
		}
		model.offset += wheel;
		model.clampOffset(model.visibleRows().size());
	}

	/**
	 * The name dialogs get editor focus, and rename preselects the current name so the first typed
	 * character replaces it.
	 */
	private void openDialog(String next, String currentName) {
		dialog = next;
		input = currentName;
		dialogError = "";
		editorFocus = next.equals("new") || next.equals("rename");
		nameSelected = next.equals("rename");
	}

	private void closeDialog() {
		dialogError = "";
		input = "";
		dialog = "";
		nameSelected = false;
		editorFocus = false;
	}

	/**
	 * Names must be 1 to 24 letters, digits, spaces, underscores or hyphens. "My set" passes,
	 * "a.b" gets the character error and "   " gets the blank error. A rename is sent as metadata,
	 * and the dialog closes before the request.
	 */
	private void confirm() {
		String value = dialog;
		if (value.equals("new") || value.equals("rename")) {
			if (input.isBlank() || !input.matches("[A-Za-z0-9 _-]{1,24}")) {
				dialogError = input.isBlank() ? "Enter a preset name." : "Use letters, numbers, spaces, _ or -.";
				editorFocus = true;
				return;
			}
			String argument = "0," + PresetModel.encodeName(input);
			closeDialog();
			request(value.equals("new") ? "new" : "metadata", argument);
		} else if (value.equals("delete") || value.equals("save")) {
			closeDialog();
			request(value, "-");
		}
	}

	/**
	 * Nothing is sent when model.action returns null. Otherwise the status is cleared and the time
	 * is stamped for the busy timeout.
	 */
	private void request(String operation, String argument) {
		String command = model.action(operation, argument);
		if (command == null) {
			return;
		}
		revealSavedSelection = operation.equals("new") || operation.equals("save") || operation.equals("metadata");
		pending = switch (operation) {
				case "select" -> "Opening preset...";
				case "new" -> "Creating preset...";
				case "save" -> "Updating preset...";
				case "metadata" -> "Renaming preset...";
				case "delete" -> "Deleting preset...";
				case "load" -> "Loading preset...";
				case "close" -> "Closing presets...";
				default -> "Waiting for the server...";
			};
		model.status = "";
		requestAt = System.nanoTime();
		send(command);
	}

	private Consumer<String> commandSink;

	/**
	 * When a sink is set, commands go to it instead of to the client script.
	 */
	void commandSink(Consumer<String> sink) { this.commandSink = sink; }

	private void send(String command) {
		if (commandSink != null) {
			commandSink.accept(command);
			return;
		}
		// Runs client script 49 with the command as its argument and allows it to send packets.
		client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
	}

	/**
	 * Console lines carrying the preset prefix, and not-ready notices that recoverOpen accepts,
	 * are blanked from the chat by setting their node value to "".
	 */
	private void message(ChatMessage event) {
		String line = event.getMessage();
		if (client.getGameState() != GameState.LOGGED_IN || line == null) {
			return;
		}
		boolean consumed = false;
		if (event.getType() == ChatMessageType.GAMEMESSAGE && BANK_RANGE_MESSAGE.equals(line)) {
			finishOpen();
		} else if (event.getType() == ChatMessageType.CONSOLE && line.startsWith(PresetModel.PREFIX)) {
			receive(line);
			consumed = true;
		} else if (event.getType() == ChatMessageType.GAMEMESSAGE && recoverOpen(line)) {
			consumed = true;
		}
		if (consumed && event.getMessageNode() != null) {
			event.getMessageNode().setValue("");
		}
	}

	/**
	 * Allows only one open attempt at a time. If the handshake is done, the open is sent now;
	 * otherwise a hello is due on the next tick, and tick sends the open once the model is ready.
	 */
	public void requestOpen() {
		if (client.getGameState() != GameState.LOGGED_IN) {
			return;
		}
		if (openDeadline == 0) {
			openDeadline = ticks + OPEN_WINDOW;
			if (model.ready) {
				sendOpen();
			} else {
				nextHello = ticks;
			}
		}
	}

	public void requestToggle() {
		if (client.getGameState() != GameState.LOGGED_IN) {
			return;
		}
		if (model.active == null) {
			requestOpen();
		} else if (!model.busy) {
			request("close", "-");
		}
	}

	/**
	 * The model is reset only once per open attempt, because recoveryAttempted stays set until
	 * finishOpen clears it.
	 */
	boolean recoverOpen(String line) {
		if (!SERVER_NOT_READY.equals(line) || client.getGameState() != GameState.LOGGED_IN) {
			return false;
		}
		if (openDeadline == 0) {
			openDeadline = ticks + OPEN_WINDOW;
		}
		if (!recoveryAttempted) {
			recoveryAttempted = true;
			openSent = false;
			model.reset();
			layout = null;
			clearInput();
			nextHello = ticks;
		}
		return true;
	}

	/**
	 * Sends the open at most once per attempt, and never while the model is not ready or is busy.
	 */
	private void sendOpen() {
		if (!model.ready || model.busy || openSent) {
			return;
		}
		openSent = true;
		send("presets");
	}

	private void finishOpen() {
		openDeadline = 0;
		recoveryAttempted = false;
		openSent = false;
	}

	/**
	 * Compares the snapshot token and revision from before and after model.receive to tell whether
	 * a new or updated snapshot arrived.
	 */
	void receive(String line) {
		boolean wasReceivingSnapshot = model.incoming != null;
		String previous = model.active == null ? null : model.active.token;
		int previousRevision = model.active == null ? 0 : model.active.revision;
		String reply = model.receive(line);
		// Restarts the transfer timer when a transfer starts or a new begin line arrives, so the
		// eight seconds run from the current transfer.
		if (model.incoming != null && (!wasReceivingSnapshot || line.startsWith(PresetModel.PREFIX + "begin "))) {
			snapshotAt = System.nanoTime();
		}
		if (reply != null) {
			String nonce = model.nonce;
			String capability = model.capability;
			// The reply goes out only if the nonce and capability are unchanged and the model is
			// still not ready, so replies left over from before a reset are dropped.
			dispatch.accept(() -> {
				if (client.getGameState() == GameState.LOGGED_IN && nonce.equals(model.nonce)
						&& capability.equals(model.capability) && !model.ready) {
					send(reply);
				}
			});
		}
		// A new token or a higher revision counts as a successful open.
		if (openDeadline != 0 && model.active != null
				&& (!model.active.token.equals(previous) || model.active.revision > previousRevision)) {
			finishOpen();
		}
		PresetModel.Snapshot activeSnapshot = model.active;
		if (activeSnapshot != null && (!activeSnapshot.token.equals(previous)
				|| activeSnapshot.revision > previousRevision)) {
			dispatch.accept(() -> {
				if (model.active == activeSnapshot && client.getGameState() == GameState.LOGGED_IN) {
					RuneLiteGameframeControls.hideBankWornItems(client);
				}
			});
		}
		// A new token starts a fresh panel session, so its position and input are reset; a changed
		// revision with the same token closes a pending save dialog.
		if (model.active != null && !model.active.token.equals(previous)) {
			position = null;
			clearInput();
		} else if (model.active != null && model.active.revision != previousRevision && dialog.equals("save")) {
			closeDialog();
		}
		if (revealSavedSelection && line.startsWith(PresetModel.PREFIX + "end ") && model.active != null
				&& model.incoming == null && model.active.revision > previousRevision && !model.busy) {
			revealSavedSelection = false;
			model.query = "";
			search = false;
			int index = 0;
			for (PresetModel.Row row : model.active.rows) {
				if (row.slot() == model.active.selected) {
					break;
				}
				index++;
			}
			// Makes the selected row the last of 7 visible rows; index 10 gives offset 4. If no
			// row matches, the index equals the row count.
			model.offset = Math.max(0, index - PresetModel.PAGE_SIZE + 1);
		}
		if (model.active == null) {
			layout = null;
			clearInput();
		}
	}

	/**
	 * Leaving the game resets the model and the counters, so the handshake starts over after the
	 * next login.
	 */
	private void stateChanged(GameStateChanged event) {
		if (event.getGameState() == GameState.LOGIN_SCREEN || event.getGameState() == GameState.LOGIN_SCREEN_AUTHENTICATOR
				|| event.getGameState() == GameState.CONNECTION_LOST || event.getGameState() == GameState.HOPPING) {
			model.reset();
			layout = null;
			nextHello = 0;
			attempts = 0;
			ticks = 0;
			finishOpen();
			clearInput();
		}
	}

	/**
	 * Counts only ticks while logged in. Hellos go out every 5 ticks for 5 attempts, with no limit
	 * while an open is pending; starting from nextHello 0 they are sent at ticks 1, 6, 11, 16 and
	 * 21.
	 */
	void tick() {
		if (client.getGameState() != GameState.LOGGED_IN) {
			return;
		}
		ticks++;
		if (openDeadline != 0 && ticks >= openDeadline) {
			finishOpen();
			client.addChatMessage(ChatMessageType.GAMEMESSAGE, "",
					"Could not open Presets. Finish what you're doing and try again.", null);
		}
		if (!model.ready && ticks >= nextHello && (attempts < 5 || openDeadline != 0)) {
			attempts++;
			nextHello = ticks + HELLO_INTERVAL;
			send("osapreset hello " + model.nonce);
		}
		if (openDeadline != 0) {
			sendOpen();
		}
		// Abandons a snapshot transfer that has run for more than eight seconds.
		if (model.incoming != null && System.nanoTime() - snapshotAt > 8_000_000_000L) {
			model.incoming = null;
			model.busy = false;
			model.status = "Preset update interrupted. Reopen with ::presets to refresh.";
		}
		if (model.busy && System.nanoTime() - requestAt > 8_000_000_000L) {
			model.busy = false;
			model.status = "No response. Reopen with ::presets to refresh.";
		}
	}

	/**
	 * Key owners are set to false rather than removed, so keys held down during a reset stay
	 * ignored until released.
	 */
	private void clearInput() {
		search = false;
		moving = false;
		capture = false;
		revealSavedSelection = false;
		pressedAction = null;
		closeDialog();
		keyOwners.replaceAll((key, ignored) -> false);
		typedOwned = false;
	}

	private boolean textEditing() {
		return search || editorFocus && (dialog.equals("new") || dialog.equals("rename"));
	}

	/**
	 * True whenever the panel has been painted.
	 */
	boolean keyboardMovementBlocked() {
		return layout != null;
	}

	@Override
	public void keyPressed(KeyEvent event) {
		int code = event.getKeyCode();
		Boolean previousOwner = keyOwners.get(code);
		if (Boolean.FALSE.equals(previousOwner)) {
			typedOwned = false;
			return;
		}
		boolean selectAll = editorFocus && !search && code == KeyEvent.VK_A
				&& (event.isControlDown() || event.isMetaDown()) && !event.isAltDown();
		boolean own = model.active != null && (code == KeyEvent.VK_ESCAPE
				|| textEditing() && !event.isControlDown() && !event.isAltDown() && !event.isMetaDown()
						&& (code == KeyEvent.VK_BACK_SPACE || code == KeyEvent.VK_ENTER
								|| event.getKeyChar() >= ' ' && event.getKeyChar() <= '~')
				|| selectAll);
		// Only the first press is recorded, so an auto-repeated press cannot change the decision.
		if (previousOwner == null) keyOwners.put(code, own);
		typedOwned = own;
		if (!own) {
			// Hotkey suppression belongs to the RuneLite input owner that starts an
			// action.  A key whose press was ignored must stay ignored even if new key
			// focus opens while that physical key is still down.
			if (Boolean.TRUE.equals(previousOwner)) event.consume();
			return;
		}
		dispatch.accept(() -> {
			if (selectAll) {
				nameSelected = editorFocus && !input.isEmpty();
			} else if (code == KeyEvent.VK_ESCAPE) {
				if (!dialog.isEmpty()) {
					closeDialog();
				} else {
					request("close", "-");
				}
			} else if (code == KeyEvent.VK_ENTER) {
				if (!dialog.isEmpty()) {
					confirm();
				} else {
					search = false;
				}
			} else if (code == KeyEvent.VK_BACK_SPACE) {
				if (search && !model.query.isEmpty()) {
					model.query = model.query.substring(0, model.query.length() - 1);
					model.offset = 0;
				} else if (editorFocus && !input.isEmpty()) {
					// With the name selected, Backspace clears it entirely.
					input = nameSelected ? "" : input.substring(0, input.length() - 1);
					nameSelected = false;
					dialogError = "";
				}
			}
		});
		event.consume();
	}

	@Override
	public void keyTyped(KeyEvent event) {
		char character = event.getKeyChar();
		if (!typedOwned || !textEditing() || character < ' ' || character > '~' || event.isControlDown()
				|| event.isAltDown() || event.isMetaDown()) {
			return;
		}
		dispatch.accept(() -> {
			if (search && model.query.length() < 24) {
				model.query += character;
				model.offset = 0;
			} else if (editorFocus && (nameSelected || input.length() < 24)
					&& (Character.isLetterOrDigit(character) || character == ' ' || character == '_'
							|| character == '-')) {
				if (nameSelected) {
					input = "";
				}
				input += character;
				nameSelected = false;
				dialogError = "";
			}
		});
		event.consume();
	}

	@Override
	public void keyReleased(KeyEvent event) {
		// The release is consumed only when the press was owned; removing the entry resets
		// ownership for the next press.
		if (Boolean.TRUE.equals(keyOwners.remove(event.getKeyCode()))) event.consume();
	}

	/**
	 * Shrinks the area to avoid a right-side inventory and a lower chatbox. For example, with a
	 * viewport at x 0 and width 800 and an inventory at x 600, the width becomes 600.
	 */
	private Rectangle freeViewport(Rectangle source) {
		Rectangle area = new Rectangle(source);
		// Keep the panel left of a visible inventory on the right side of the viewport.
		for (WidgetInfo info : new WidgetInfo[] {
			WidgetInfo.FIXED_VIEWPORT_INVENTORY_CONTAINER,
			WidgetInfo.RESIZABLE_VIEWPORT_INVENTORY_PARENT,
			WidgetInfo.RESIZABLE_VIEWPORT_BOTTOM_LINE_INVENTORY_PARENT
		}) {
			Widget inventory = client.getWidget(info);
			if (inventory == null || inventory.isHidden()) continue;
			Rectangle bounds = inventory.getBounds();
			if (bounds != null && bounds.height > 100 && bounds.x > source.x + source.width / 2
					&& area.intersects(bounds)) area.width = Math.max(1, bounds.x - area.x);
		}
		// Keep the panel above a visible chatbox in the lower half of the viewport.
		for (WidgetInfo info : new WidgetInfo[] {
			WidgetInfo.CHATBOX,
			WidgetInfo.RESIZABLE_VIEWPORT_CHATBOX_PARENT,
			WidgetInfo.RESIZABLE_VIEWPORT_BOTTOM_LINE_CHATBOX_PARENT
		}) {
			Widget chatbox = client.getWidget(info);
			if (chatbox == null || chatbox.isHidden()) continue;
			Rectangle bounds = chatbox.getBounds();
			if (bounds != null && bounds.width > 100 && bounds.y > source.y + source.height / 2
					&& area.intersects(bounds)) area.height = Math.max(1, bounds.y - area.y);
		}
		return area;
	}

	@Override
	public Dimension render(Graphics2D graphics) {
		if (model.active == null || client.getGameState() != GameState.LOGGED_IN) {
			layout = null;
			return null;
		}
		var mouse = client.getMouseCanvasPosition();
		Rectangle viewport = new Rectangle(
				client.getViewportXOffset(), client.getViewportYOffset(),
				client.getViewportWidth(), client.getViewportHeight());
		if (viewport.width <= 0 || viewport.height <= 0) {
			viewport = new Rectangle(0, 0, client.getCanvasWidth(), client.getCanvasHeight());
		}
		layout = PresetView.paint(graphics, freeViewport(viewport), model, new Point(mouse.getX(), mouse.getY()),
				position, bookIcon(model.active.book), items, dialog, input, search, editorFocus, nameSelected,
				pending, dialogError);
		if (position != null) {
			// Copies the painted origin back, so the next drag starts from where the panel was
			// actually drawn.
			position = new Point(layout.x(), layout.y());
		}
		return null;
	}

	/**
	 * Returns null until the sprite loads and retries on the next frame.
	 */
	private BufferedImage bookIcon(int book) {
		BufferedImage icon = bookIcons[book];
		if (icon == null) {
			SpritePixels[] sprites = client.getSprites(client.getIndexSprites(), BOOK_SPRITES[book], 0);
			if (sprites != null && sprites.length > 0 && sprites[0] != null) {
				bookIcons[book] = icon = sprites[0].toBufferedImage();
			}
		}
		return icon;
	}
}
