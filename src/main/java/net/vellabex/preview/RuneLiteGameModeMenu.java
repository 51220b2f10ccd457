/*
 * Replaces the native game mode setup interface with a panel painted by GameModeView. This happens
 * only while that interface is open, the player is logged in, the selection context varp is 1 and
 * the header shows one of the accepted texts. Each frame, render tracks the open interface node as
 * the session and collects the modes whose first op is enabled. It then paints the panel, hides
 * the native components and publishes an immutable Panel snapshot. The mouse listener reads that
 * snapshot, consumes presses inside the panel and sends left clicks through dispatch to click,
 * which rechecks the snapshot against the live interface. Whenever the session ends, reset unhides
 * what was hidden and clears all state.
 */
package net.vellabex.preview;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.HashTable;
import net.runelite.api.MenuAction;
import net.runelite.api.WidgetNode;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.WidgetClosed;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetConfigNode;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.MouseAdapter;
import net.runelite.client.input.MouseManager;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPosition;

/** Game mode selection drawn and handled as a RuneLite overlay. */
public final class RuneLiteGameModeMenu extends Overlay
{
	private static final int SETUP = 890;
	private static final int CHAT_MENU = 219;
	private static final int HEADER = 11;
	private static final int COMPONENTS = 30;
	private static final int SELECTION_CONTEXT = 266;
	private static final int OP1 = 1;
	private static final int OP1_MASK = 1;
	private static final String CHOOSE = "Choose your game mode";

	private final Client client;
	private final Consumer<Runnable> dispatch;
	/**
	 * Native components hidden by hideNative, keyed by component index; reset unhides only these,
	 * and enabled uses the map to tell its own hiding apart from the game's.
	 */
	private final Map<Integer, Widget> hidden = new HashMap<>();
	private GameModeView.Mode selected;
	private WidgetNode session;
	/**
	 * Session node for which a select action was sent; together with submittedCycle it drives
	 * busy().
	 */
	private WidgetNode submitted;
	private int submittedCycle;
	/**
	 * Written by render and read by the mouse listener, which may run on another thread; volatile
	 * makes the latest snapshot visible there.
	 */
	private volatile Panel panel;
	/**
	 * A consumed press is remembered so that the matching release and click are consumed too and
	 * never reach the game alone.
	 */
	private int mouseButton;
	private int releasedButton;

	public RuneLiteGameModeMenu(Client client, ClientThread thread, EventBus eventBus, OverlayManager overlays, MouseManager mouse)
	{
		// Clicks are dispatched through invokeLater, so click runs on the client thread rather
		// than the input thread.
		this(client, thread::invokeLater);
		setPosition(OverlayPosition.DYNAMIC);
		setLayer(OverlayLayer.ABOVE_WIDGETS);
		setPriority(1f);
		overlays.add(this);
		mouse.registerMouseListener(input);
		eventBus.register(GameStateChanged.class, state -> { if (state.getGameState() != GameState.LOGGED_IN) { reset(); } }, 0f);
		// Closing the chat menu clears submitted, which ends the busy window early.
		eventBus.register(WidgetClosed.class, closed -> { if (closed.getGroupId() == SETUP) { reset(); } if (closed.getGroupId() == CHAT_MENU) { submitted = null; } }, 0f);
	}

	/**
	 * Sets only the two fields; no overlay, listener or event registration happens here.
	 */
	RuneLiteGameModeMenu(Client client, Consumer<Runnable> dispatch)
	{
		this.client = client;
		this.dispatch = dispatch;
	}

	/**
	 * Snapshot taken at paint time, so a click is judged against what was on screen when it was
	 * drawn.
	 */
	private record Panel(WidgetNode owner, GameModeView.Layout layout, GameModeView.Mode selection, boolean dialog, boolean busy) {}

	private final MouseAdapter input = new MouseAdapter()
	{
		@Override
		public MouseEvent mousePressed(MouseEvent event)
		{
			releasedButton = 0;
			Panel current = panel;
			if (current == null || (event.getButton() != MouseEvent.BUTTON1 && event.getButton() != MouseEvent.BUTTON3))
			{
				return event;
			}
			// Presses outside the 500 by 320 panel area pass through untouched.
			Point point = current.layout().local(event.getPoint());
			if (point.x < 0 || point.y < 0 || point.x >= GameModeView.WIDTH || point.y >= GameModeView.HEIGHT)
			{
				return event;
			}
			mouseButton = event.getButton();
			// Right presses inside the panel are consumed too, but only left presses lead to an
			// action.
			event.consume();
			if (mouseButton == MouseEvent.BUTTON1)
			{
				dispatch.accept(() -> click(current, point));
			}
			return event;
		}

		@Override
		public MouseEvent mouseReleased(MouseEvent event)
		{
			if (event.getButton() == mouseButton && mouseButton != 0)
			{
				event.consume();
				releasedButton = mouseButton;
				mouseButton = 0;
			}
			return event;
		}

		@Override
		public MouseEvent mouseClicked(MouseEvent event)
		{
			if (event.getButton() == releasedButton && releasedButton != 0)
			{
				event.consume();
				releasedButton = 0;
			}
			return event;
		}
	};

	MouseAdapter mouseInput() { return input; }

	/**
	 * Scans every open component node for the given interface id and returns the first match; it
	 * returns null if the table is missing or nothing matches.
	 */
	private WidgetNode modal(int id)
	{
		HashTable open = client.getComponentTable();
		if (open == null)
		{
			return null;
		}
		for (Object node : open)
		{
			WidgetNode widget = (WidgetNode) node;
			if (widget.getId() == id)
			{
				return widget;
			}
		}
		return null;
	}

	private boolean enabled(GameModeView.Mode mode)
	{
		Widget child = client.getWidget(SETUP, mode.child);
		// A self-hidden child still counts as enabled if this overlay hid that same object; if the
		// game hid it, the mode is unavailable.
		if (child == null || (child.isSelfHidden() && hidden.get(mode.child) != child))
		{
			return false;
		}
		WidgetConfigNode config = client.getWidgetConfig(child);
		return config != null && (config.getOpMask() & OP1_MASK) != 0;
	}

	private void click(Panel clicked, Point point)
	{
		// Drops the click if the interface was replaced since painting, the context changed, a
		// dialog is open or a submission is still pending.
		if (clicked.owner() != session || clicked.owner() != modal(SETUP) || client.getGameState() != GameState.LOGGED_IN
				|| client.getVarpValue(SELECTION_CONTEXT) != 1 || clicked.dialog() || clicked.busy() || modal(CHAT_MENU) != null || busy())
		{
			return;
		}

		Widget header = client.getWidget(SETUP, HEADER);
		if (header == null)
		{
			return;
		}
		// Any header other than CHOOSE is a group screen, where only Continue reacts.
		boolean editing = !CHOOSE.equals(header.getText());
		if (GameModeView.BACK.contains(point) && !editing)
		{
			selected = null;
		}
		else if (GameModeView.CONTINUE.contains(point) && clicked.selection() != null && clicked.selection() == selected && enabled(selected))
		{
			submitted = session;
			submittedCycle = client.getGameCycle();
			// SETUP << 16 (890 * 65536) OR-ed with the child gives the packed widget id; child 5
			// gives 0x37a0005.
			client.menuAction(-1, SETUP << 16 | selected.child, MenuAction.CC_OP, OP1, -1, "Select", selected.label);
		}
		else if (!editing)
		{
			// The first mode whose row contains the point wins.
			for (GameModeView.Mode mode : GameModeView.Mode.values())
			{
				if (mode.row().contains(point))
				{
					selected = mode;
					break;
				}
			}
		}
	}

	// A submitted choice blocks further input for 90 game cycles.
	private boolean busy()
	{
		// Example: with submittedCycle 1000, cycle 1089 gives 89, which is still busy; cycle 1090
		// gives 90, which is free.
		return submitted != null && client.getGameCycle() - submittedCycle < 90;
	}

	private void hideNative()
	{
		for (int component = 0; component < COMPONENTS; component++)
		{
			Widget child = client.getWidget(SETUP, component);
			// Only components whose parent lies in another group, the roots of this interface, are
			// hidden; ones the game already hid are skipped so reset never reveals them.
			if (child != null && child.getParentId() >>> 16 != SETUP && !child.isSelfHidden())
			{
				child.setHidden(true);
				hidden.put(component, child);
			}
		}
	}

	private void reset()
	{
		panel = null;
		// A component is unhidden only if it is still the same object; a widget rebuilt since then
		// is left alone.
		hidden.forEach((component, child) -> { if (client.getWidget(SETUP, component) == child) { child.setHidden(false); } });
		hidden.clear();
		selected = null;
		session = null;
		submitted = null;
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		WidgetNode setup = client.getGameState() == GameState.LOGGED_IN ? modal(SETUP) : null;
		// A different or closed setup node starts a fresh session with cleared state.
		if (setup != session)
		{
			reset();
		}
		if (setup == null)
		{
			return null;
		}
		Widget header = client.getWidget(SETUP, HEADER);
		String text = header == null ? null : header.getText();
		if (client.getVarpValue(SELECTION_CONTEXT) != 1
				|| text == null
				|| (!CHOOSE.equals(text)
				&& !text.startsWith("Select Manage group")
				&& !text.startsWith("Loading your group")
				&& !text.startsWith("Group identity needs recovery")))
		{
			reset();
			return null;
		}

		session = setup;
		EnumSet<GameModeView.Mode> buttons = EnumSet.noneOf(GameModeView.Mode.class);
		for (GameModeView.Mode mode : GameModeView.Mode.values())
		{
			if (enabled(mode))
			{
				buttons.add(mode);
			}
		}
		boolean editing = !CHOOSE.equals(text);
		if (editing)
		{
			// On group screens a mode is preselected only when exactly one is enabled.
			selected = buttons.size() == 1 ? buttons.iterator().next() : null;
		}
		boolean dialog = modal(CHAT_MENU) != null;
		boolean busy = busy();
		// An open chat menu ends any pending submission.
		if (dialog)
		{
			submitted = null;
		}

		net.runelite.api.Point mouse = client.getMouseCanvasPosition();
		Rectangle viewport = new Rectangle(client.getViewportXOffset(), client.getViewportYOffset(),
				client.getViewportWidth(), client.getViewportHeight());
		viewport = RuneLiteTeleportMenu.freeViewport(client, viewport);
		try
		{
			GameModeView.Layout layout = GameModeView.paint(graphics, viewport, new Point(mouse.getX(), mouse.getY()),
					selected, buttons, text, editing, dialog, busy);
			// A null layout means nothing was drawn, so the native interface is restored.
			if (layout == null)
			{
				reset();
			}
			else
			{
				// Runs every frame, so components the game rebuilds are hidden again.
				hideNative();
				this.panel = new Panel(setup, layout, selected, dialog, busy);
			}
			return null;
		}
		catch (RuntimeException | LinkageError ex)
		{
			// Restores the native interface before rethrowing, so a paint failure never leaves it
			// hidden.
			reset();
			throw ex;
		}
	}
}
