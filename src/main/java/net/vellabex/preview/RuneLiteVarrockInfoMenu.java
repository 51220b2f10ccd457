/*
 * Runs a handshake over console chat lines: while logged in, each game tick sends a hello carrying
 * a random nonce until a ready reply echoes that nonce with a 32-hex token, and later open, saved
 * and failed replies must carry that token. The overlay paints the panel only while it is visible
 * and records its layout. The mouse listener reads that layout to capture clicks inside the panel
 * and hands left-clicks back through dispatch. Login screens, a lost connection or hopping clear
 * all state, so a new handshake starts on the next login.
 */
package net.vellabex.preview;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Overlay for the interactive Varrock informational message. It runs the
 * console handshake that yields a session token, shows the panel when asked
 * and sends the hide preference when the checkbox is clicked.
 */
public final class RuneLiteVarrockInfoMenu extends Overlay {
	private static final String PREFIX = "@osainfo1 ";
	/**
	 * Session token shape; a ready reply whose token fails this match is ignored.
	 */
	private static final Pattern TOKEN = Pattern.compile("[a-f0-9]{32}");
	private final Client client;
	private final Consumer<Runnable> dispatch;
	private final Consumer<String> send;
	/**
	 * Random 32-hex string sent in every hello and expected back in the ready reply; created once
	 * per session and cleared by reset.
	 */
	private String nonce;
	private String token;
	private boolean visible, hidden;
	/**
	 * Number of the last preference request; saved and failed replies are accepted only when they
	 * echo the current value.
	 */
	private long sequence;
	/**
	 * ticks counts logged-in ticks, nextHello is the tick when the next hello may go, and
	 * saveDeadline is the tick when a pending save times out, with 0 meaning none is pending.
	 */
	private int ticks, nextHello, saveDeadline;
	private String feedback = "";
	/** Layout of the last painted frame, or null when nothing is shown. */
	private volatile Panel panel;
	/**
	 * Button whose press was consumed, so its release and click must be consumed too; 0 means
	 * none.
	 */
	private int capturedButton, releasedButton;

	/**
	 * Pairs the painted layout with the token it was painted under, so a click is dropped if the
	 * token has changed since.
	 */
	private record Panel(VarrockInfoView.Layout layout, String token) {}

	public RuneLiteVarrockInfoMenu(Client client, ClientThread clientThread, EventBus bus,
	                               OverlayManager overlays, MouseManager mouse) {
		// Dispatch runs tasks later on the client thread, and send runs a client script with the
		// line as argument and lets it send packets.
		this(client, clientThread::invokeLater, line -> client
			.createScriptEventBuilder(49, line).build().setCanSendPackets(true).run());
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(1.0f);
		overlays.add(this);
		mouse.registerMouseListener(input);
		bus.register(GameTick.class, event -> tick(), 0f);
		bus.register(GameStateChanged.class, event -> {
			switch (event.getGameState()) {
				case LOGIN_SCREEN, LOGIN_SCREEN_AUTHENTICATOR, CONNECTION_LOST, HOPPING -> reset();
				default -> {}
			}
		}, 0f);
		// Any line with the prefix has its shown text blanked, whether or not it was accepted.
		bus.register(ChatMessage.class, event -> {
			if (event.getType() == ChatMessageType.CONSOLE && receive(event.getMessage())
				&& event.getMessageNode() != null) event.getMessageNode().setValue("");
		}, 1000f);
	}

	/** Test seam with injectable dispatch and send. */
	RuneLiteVarrockInfoMenu(Client client, Consumer<Runnable> dispatch, Consumer<String> send) {
		this.client = client;
		this.dispatch = dispatch;
		this.send = send;
	}

	/** Sends a hello every 8 ticks until a token arrives, and times out pending saves. */
	void tick() {
		if (client.getGameState() != GameState.LOGGED_IN) return;
		ticks++;
		// Example: on the first logged-in tick, ticks 1 is at least nextHello 0, so a hello goes
		// out and nextHello becomes 9; the next hellos go at ticks 9 and 17, until a token is
		// held.
		if (token == null && ticks >= nextHello) {
			if (nonce == null) nonce = UUID.randomUUID().toString().replace("-", "");
			nextHello = ticks + 8;
			send.accept("osainfo hello " + nonce);
		}
		// A save sent at tick 30 sets the deadline to 50; if no reply clears it by then, the
		// pending state ends with a retry message.
		if (saveDeadline != 0 && ticks >= saveDeadline) {
			saveDeadline = 0;
			feedback = "No save confirmation. Try again.";
		}
	}

	/** Drops all state when logout or hop invalidates the Session Token. */
	void reset() {
		nonce = null;
		token = null;
		visible = hidden = false;
		panel = null;
		sequence = 0;
		ticks = nextHello = 0;
		saveDeadline = 0;
		feedback = "";
	}

	/** Consumes one versioned console confirmation and reports whether it carried the protocol prefix. */
	boolean receive(String raw) {
		// Lines without the prefix, or longer than 240 characters, return false so the chat line
		// is left alone.
		if (raw == null || !raw.startsWith(PREFIX) || raw.length() > 240) return false;
		String[] parts = raw.substring(PREFIX.length()).split(" ", -1);
		// Prefixed lines still return true and are hidden, even when they are dropped for being
		// logged out or too short.
		if (client.getGameState() != GameState.LOGGED_IN || parts.length < 3) return true;
		// A ready is accepted only once per session: a later ready with another token is ignored
		// while one is held.
		if ("ready".equals(parts[0]) && parts.length == 3 && parts[1].equals(nonce)
			&& TOKEN.matcher(parts[2]).matches() && token == null) {
			token = parts[2];
		}
		else if (parts[1].equals(token)) {
			if ("open".equals(parts[0]) && parts.length == 3 && bit(parts[2])) {
				hidden = "1".equals(parts[2]);
				feedback = "";
				visible = true;
			}
			else if (("saved".equals(parts[0]) || "failed".equals(parts[0])) && parts.length == 4
				&& parts[2].equals(Long.toString(sequence)) && bit(parts[3])) {
				hidden = "1".equals(parts[3]);
				saveDeadline = 0;
				feedback = "saved".equals(parts[0]) ? "Preference saved." : "Could not save. Try again.";
			}
		}
		return true;
	}

	private static boolean bit(String s) { return s.equals("0") || s.equals("1"); }

	private final MouseAdapter input = new MouseAdapter() {
		@Override
		public MouseEvent mousePressed(MouseEvent event) {
			releasedButton = 0;
			Panel p = panel;
			// OSRS actions usually commit on release; capture the full left-click so
			// the desktop/widget beneath never consumes the matching release.
			if (p == null || (event.getButton() != MouseEvent.BUTTON1 && event.getButton() != MouseEvent.BUTTON3)) {
				return event;
			}
			// Converts the press to panel-local coordinates; presses outside the panel pass
			// through to the game.
			Point local = p.layout().local(event.getPoint());
			if (!p.layout().contains(local)) return event;
			// Right-clicks inside the panel are swallowed but do nothing; only left-clicks
			// schedule click, using the snapshot taken here.
			capturedButton = event.getButton();
			event.consume();
			if (capturedButton == MouseEvent.BUTTON1) {
				dispatch.accept(() -> click(p, local));
			}
			return event;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent event) {
			// Only the release of the captured button is consumed, and it arms consumption of the
			// matching click event.
			if (capturedButton == 0 || event.getButton() != capturedButton) return event;
			releasedButton = capturedButton;
			capturedButton = 0;
			event.consume();
			return event;
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent event) {
			if (releasedButton == 0 || event.getButton() != releasedButton) return event;
			releasedButton = 0;
			event.consume();
			return event;
		}
	};

	MouseAdapter mouseInput() { return input; }

	private void click(Panel snapshot, Point local) {
		// These checks run again when the task runs, because the panel may have closed, the token
		// changed or the player logged out since the press.
		if (!visible || panel == null || !snapshot.token().equals(token)
			|| client.getGameState() != GameState.LOGGED_IN) return;
		// X and CLOSE hide the panel; CHECK sends a toggle only when no save is pending, so
		// repeated clicks during a save are ignored.
		if (VarrockInfoView.X.contains(local) || VarrockInfoView.CLOSE.contains(local)) {
			visible = false;
			panel = null;
		}
		else if (VarrockInfoView.CHECK.contains(local) && saveDeadline == 0) {
			// An unconfirmed save times out after 20 ticks.
			saveDeadline = ticks + 20;
			feedback = "";
			// Requests the opposite of the current hidden flag, and hidden itself changes only
			// when a reply arrives. Example: with hidden false and sequence 0, this sends the
			// token followed by 1 1.
			send.accept("osainfo preference " + token + " " + (++sequence) + " " + (hidden ? "0" : "1"));
		}
	}

	@Override
	public Dimension render(Graphics2D graphics) {
		// Clearing panel here makes the mouse listener pass all input through while nothing is
		// shown.
		if (!visible || token == null || client.getGameState() != GameState.LOGGED_IN) {
			panel = null;
			return null;
		}
		Rectangle viewport = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(),
			client.getViewportWidth(), client.getViewportHeight());
		// The view paints inside the rectangle freeViewport returns for this viewport, given the
		// cursor, hidden flag, whether a save is pending, feedback and the current time.
		Rectangle clear = RuneLiteTeleportMenu.freeViewport(client, viewport);
		net.runelite.api.Point cursor = client.getMouseCanvasPosition();
		VarrockInfoView.Layout next = VarrockInfoView.paint(graphics, clear,
			new Point(cursor.getX(), cursor.getY()), hidden, saveDeadline != 0, feedback, System.nanoTime());
		// A null layout from the view also turns off click capture.
		panel = next == null ? null : new Panel(next, token);
		return null;
	}
}
