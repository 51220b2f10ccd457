/*
 * Provides a side panel that lets a logged-in player search NPCs or items and read their drop
 * rates, by running a client script command and reading the replies from console chat lines. Each
 * edit to the search field calls requestPage, which bumps a sequence number and restarts a
 * debounce timer; when the timer fires, dispatch runs the command on the client thread. Reply
 * lines carrying the prefix are blanked in chat and handed to receive on the Swing thread, which
 * builds an Incoming listing from begin, hit, variant, drop and end lines and passes it to finish
 * for rendering. Client-thread callbacks pass values to the Swing thread through invokeLater
 * before any panel state is read or written. Search results load page by page as the user nears
 * the bottom of the list, while a detail view asks for each next page as soon as the previous one
 * is done.
 */
package net.vellabex.preview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.PluginPanel;

public final class RuneLiteDropTables extends PluginPanel
{
	/**
	 * Only console lines that start with this text count as replies; field 0 (the sequence number)
	 * follows the trailing space directly.
	 */
	private static final String PREFIX = "@osadrops 2 ";
	/**
	 * Upper bound on rows per page: a begin line's expected count must equal min(12, total −
	 * loaded), so a total of 30 with 24 already loaded must announce 6.
	 */
	private static final int PAGE_SIZE = 12;
	private static final Color GOLD = new Color(235, 182, 83);
	private static final Color MUTED = new Color(173, 175, 181);
	private static final Color BACKGROUND = new Color(32, 33, 36);
	private static final Color ROW_BACKGROUND = new Color(42, 43, 47);
	private static final Color DIVIDER = new Color(55, 57, 62);
	private static final Color BETTER = new Color(142, 213, 155);
	private static final Color LOWER = new Color(240, 177, 124);

	private final Client client;
	private final ClientThread clientThread;
	/**
	 * Puts an item's image on a label; install connects it to the item manager's image for
	 * quantity 1.
	 */
	private final BiConsumer<Integer, JLabel> itemIcon;
	private final JTextField search = new SearchField();
	private final JComboBox<Variant> variantBox = new JComboBox<>();
	private final JPanel oddsHeader = columns("Base", "Yours");
	private final JLabel mainRolls = small("");
	private final JLabel chanceNote = small("Uniques can displace common drops.");
	private final JLabel heading = label("Drop Tables");
	private final JLabel summary = label("");
	private final JLabel context = label("");
	private final JPanel rows = new DropRows();
	private final JScrollPane scroll = new JScrollPane(rows);
	private final JButton back = new JButton("Back");
	private final JButton allDrops = new JButton("Show all drops");
	private final JButton refresh = new JButton("Refresh");
	private final JToggleButton percentView = new JToggleButton("Show %");
	/**
	 * Each odds label paired with its raw chance, so the percent toggle can reformat them in place
	 * without reloading; message clears it along with the rows.
	 */
	private final List<OddsLabel> oddsLabels = new ArrayList<>();
	/**
	 * English symbols keep the grouping and decimal characters fixed whatever the default locale
	 * is.
	 */
	private final DecimalFormat numbers = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	/**
	 * percentage changes its maximum fraction digits before every use.
	 */
	private final DecimalFormat percents = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
	/**
	 * Five-second reply timeout, started only when dispatch actually sends a command.
	 */
	private final Timer deadline;
	/**
	 * 330 ms debounce between the last request change and the send.
	 */
	private final Timer sendDelay;

	private boolean loggedIn;
	private boolean filterDrops;
	/**
	 * Incremented for every request and never 0, so each reply can be matched to the request that
	 * caused it.
	 */
	private int sequence;
	/**
	 * Sequence number of the outstanding request, or 0 when idle; replies whose first field
	 * differs are dropped.
	 */
	private int pending;
	/**
	 * 0 means search mode; any other value is the id of the NPC whose drop table is shown.
	 */
	private int source;
	private int page;
	/**
	 * Row count the server reports for the whole listing; loaded counts the rows received so far
	 * across all pages.
	 */
	private int total;
	private int loaded;
	/**
	 * Set when a later page times out, which stops scroll-driven loading until request resets the
	 * listing.
	 */
	private boolean moreFailed;
	private String query = "";
	/**
	 * Listing being built between a begin line and its end line; null when none is in progress.
	 */
	private Incoming incoming;
	/**
	 * Remembers an Enter press that came before the first page of results, so finish can act on
	 * it.
	 */
	private boolean selectOnReply;
	/**
	 * Stops the variant box listener from reacting while showVariants swaps its model.
	 */
	private boolean settingVariants;
	/**
	 * Title buttons of the search hits in display order; highlighted is an index into this list,
	 * or -1 for none.
	 */
	private final List<JButton> suggestions = new ArrayList<>();
	private int highlighted = -1;

	/**
	 * Waits until the client component is showing, then builds the panel, subscribes it to chat
	 * and game-state events and adds its toolbar button.
	 */
	public static void install(Client client, ClientThread clientThread, EventBus bus, ClientToolbar toolbar, ItemManager itemManager)
	{
		SwingUtilities.invokeLater(() -> whenClientShowing((Component) client, () ->
		{
			var panel = new RuneLiteDropTables(client, clientThread, (itemId, label) -> itemManager.getImage(itemId, 1, false).addTo(label));
			bus.register(ChatMessage.class, panel::onChat, 1000f);
			bus.register(GameStateChanged.class, panel::onGameState, 0f);
			toolbar.addNavigation(NavigationButton.builder()
				.tooltip("Drop Tables")
				.icon(icon())
				.priority(7)
				.panel(panel)
				.build());
			// Game state is read on the client thread, and the result is applied on the Swing
			// thread that owns the panel.
			clientThread.invokeLater(() ->
			{
				var loggedIn = client.getGameState() == GameState.LOGGED_IN;
				SwingUtilities.invokeLater(() -> panel.setLoggedIn(loggedIn));
			});
		}));
	}

	/**
	 * Runs the action once the client component is showing on screen.
	 */
	static void whenClientShowing(Component client, Runnable action)
	{
		// If the client is not yet showing, the listener removes itself the first time showing
		// changes to true, so the action runs only once.
		if (client.isShowing())
		{
			action.run();
			return;
		}
		client.addHierarchyListener(new HierarchyListener()
		{
			@Override
			public void hierarchyChanged(HierarchyEvent event)
			{
				if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && client.isShowing())
				{
					client.removeHierarchyListener(this);
					action.run();
				}
			}
		});
	}

	RuneLiteDropTables(Client client, ClientThread clientThread, BiConsumer<Integer, JLabel> itemIcon)
	{
		super(false);
		this.client = client;
		this.clientThread = clientThread;
		this.itemIcon = itemIcon;
		setLayout(new BorderLayout(0, 6));
		setBackground(BACKGROUND);
		setBorder(BorderFactory.createEmptyBorder(9, 7, 8, 7));

		var header = new JPanel();
		header.setOpaque(false);
		header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
		heading.setForeground(GOLD);
		heading.setFont(heading.getFont().deriveFont(17f));
		heading.setBorder(BorderFactory.createEmptyBorder(0, 0, 7, 0));
		var title = new JPanel(new BorderLayout(4, 0));
		title.setOpaque(false);
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		title.add(heading, BorderLayout.CENTER);
		percentView.setMargin(new Insets(2, 5, 2, 5));
		percentView.setToolTipText("Switch between 1/x and percentages");
		percentView.getAccessibleContext().setAccessibleName("Drop rate format");
		// Rewrites every existing odds label from its stored chance, so switching format needs no
		// new request.
		percentView.addActionListener(event ->
		{
			percentView.setText(percentView.isSelected() ? "Show 1/x" : "Show %");
			for (var label : oddsLabels)
			{
				label.label().setText(format(label.chance()));
			}
		});
		title.add(percentView, BorderLayout.EAST);
		// Caps the title row at its preferred height so the vertical BoxLayout cannot stretch it.
		title.setMaximumSize(new Dimension(Integer.MAX_VALUE, title.getPreferredSize().height));
		header.add(title);
		search.setAlignmentX(Component.LEFT_ALIGNMENT);
		search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
		search.setToolTipText("Search for an NPC or an item");
		search.getAccessibleContext().setAccessibleName("NPC or item name");
		// Every edit calls find, which starts a new request; the debounce timer merges fast typing
		// into one send.
		search.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent event)
			{
				find();
			}

			@Override
			public void removeUpdate(DocumentEvent event)
			{
				find();
			}

			@Override
			public void changedUpdate(DocumentEvent event)
			{
				find();
			}
		});
		search.addActionListener(event -> acceptSuggestion());
		// Up and Down cycle through the suggestions and wrap around at both ends.
		bindSearchKey(KeyEvent.VK_DOWN, "next suggestion", 1);
		bindSearchKey(KeyEvent.VK_UP, "previous suggestion", -1);
		header.add(search);

		variantBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		variantBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		variantBox.getAccessibleContext().setAccessibleName("NPC loot variant");
		variantBox.setVisible(false);
		variantBox.addActionListener(event ->
		{
			// Reloads only when the user picks a different id; model swaps inside showVariants are
			// skipped through settingVariants.
			if (!settingVariants && variantBox.getSelectedItem() instanceof Variant selected && selected.id() != source)
			{
				source = selected.id();
				request();
			}
		});
		header.add(variantBox);
		summary.setForeground(MUTED);
		summary.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		header.add(summary);
		context.setForeground(MUTED);
		context.setVisible(false);
		header.add(context);
		mainRolls.setVisible(false);
		header.add(mainRolls);
		chanceNote.setVisible(false);
		chanceNote.setToolTipText("Common chances can fall when unique items gain weight in the same roll.");
		header.add(chanceNote);
		oddsHeader.setBorder(BorderFactory.createEmptyBorder(5, 40, 2, 0));
		oddsHeader.setVisible(false);
		header.add(oddsHeader);
		add(header, BorderLayout.NORTH);

		rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
		rows.setBackground(BACKGROUND);
		scroll.getVerticalScrollBar().setUnitIncrement(18);
		// Any scrollbar movement may pull in the next page of search results.
		scroll.getVerticalScrollBar().addAdjustmentListener(event -> loadMoreSearchNearEnd());
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroll, BorderLayout.CENTER);

		// Returns to search mode and keeps the current query, so the previous results are fetched
		// again.
		back.addActionListener(event -> open(0, "", false));
		// Drops the item filter and reloads the same NPC with its full table.
		allDrops.addActionListener(event ->
		{
			filterDrops = false;
			request();
		});
		refresh.addActionListener(event -> request());
		var footer = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 0));
		footer.setOpaque(false);
		for (var button : List.of(back, allDrops, refresh))
		{
			button.setMargin(new Insets(2, 8, 2, 8));
			footer.add(button);
		}
		add(footer, BorderLayout.SOUTH);

		sendDelay = new Timer(330, event -> dispatch());
		sendDelay.setRepeats(false);
		// A timeout on the first page replaces the listing with a message; on a later page the
		// rows already shown stay and moreFailed blocks further automatic loading.
		deadline = new Timer(5_000, event ->
		{
			pending = 0;
			incoming = null;
			if (page == 0)
			{
				message("No reply from the server.");
			}
			else
			{
				moreFailed = true;
				summary.setText("Could not load more. Refresh to retry.");
			}
			updateButtons();
		});
		deadline.setRepeats(false);
		// Summary text is still empty here, so the guard in setLoggedIn lets this first call
		// through and the panel starts in its logged-out state.
		setLoggedIn(false);
	}

	/**
	 * Reloads an open drop table each time the panel is shown, but only if nothing is pending.
	 */
	@Override
	public void onActivate()
	{
		if (loggedIn && source != 0 && pending == 0)
		{
			request();
		}
	}

	/**
	 * LOADING is ignored so region loads while logged in do not reset the panel; every other state
	 * counts as logged in or logged out.
	 */
	private void onGameState(GameStateChanged event)
	{
		if (event.getGameState() == GameState.LOADING)
		{
			return;
		}
		var loggedIn = event.getGameState() == GameState.LOGGED_IN;
		SwingUtilities.invokeLater(() -> setLoggedIn(loggedIn));
	}

	/**
	 * Skips the reset only when the state is unchanged and the panel already shows a message;
	 * otherwise everything is reset and pending is cleared, so late replies are dropped.
	 */
	void setLoggedIn(boolean loggedIn)
	{
		if (loggedIn == this.loggedIn && !summary.getText().isEmpty())
		{
			return;
		}
		this.loggedIn = loggedIn;
		deadline.stop();
		sendDelay.stop();
		pending = 0;
		incoming = null;
		selectOnReply = false;
		source = 0;
		resetListing();
		page = 0;
		query = "";
		search.setText("");
		variantBox.setVisible(false);
		search.setEnabled(loggedIn);
		heading.setText("Drop Tables");
		heading.setToolTipText(null);
		message(loggedIn ? "Search by NPC or item name." : "Log in to search drop tables.");
		updateButtons();
	}

	/**
	 * Input that is non-empty and fits in 44 UTF-8 bytes starts a search; anything else cancels
	 * the request and shows a message, so 45 ASCII characters report that the text is too long.
	 */
	private void find()
	{
		if (!loggedIn)
		{
			return;
		}
		var input = search.getText().strip();
		selectOnReply = false;
		if (!input.isEmpty() && encodeQuery(input) != null)
		{
			query = input;
			open(0, "", false);
			return;
		}
		deadline.stop();
		sendDelay.stop();
		pending = 0;
		incoming = null;
		source = 0;
		resetListing();
		query = "";
		heading.setText("Drop Tables");
		heading.setToolTipText(null);
		variantBox.setVisible(false);
		message(input.isEmpty() ? "Search by NPC or item name." : "Search text is too long.");
		updateButtons();
	}

	private void acceptSuggestion()
	{
		// Enter only picks a suggestion in search mode.
		if (source != 0)
		{
			return;
		}
		if (highlighted >= 0)
		{
			suggestions.get(highlighted).doClick(0);
		}
		else if (pending != 0)
		{
			// Preserve Enter's meaning even if it arrives before the server replies.
			selectOnReply = true;
		}
	}

	/**
	 * With 3 suggestions and none highlighted, Down gives floorMod(0, 3) = 0 and Up gives
	 * floorMod(-2, 3) = 1; Up from 0 gives 2.
	 */
	private void bindSearchKey(int key, String action, int delta)
	{
		search.getInputMap().put(KeyStroke.getKeyStroke(key, 0), action);
		search.getActionMap().put(action, new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent event)
			{
				if (!suggestions.isEmpty())
				{
					highlight(Math.floorMod(highlighted + delta, suggestions.size()));
				}
			}
		});
	}

	/**
	 * Sets the previous highlight back to white, turns the new one gold and scrolls its parent's
	 * bounds into view; -1 only clears.
	 */
	private void highlight(int index)
	{
		if (highlighted >= 0)
		{
			suggestions.get(highlighted).setForeground(Color.WHITE);
		}
		highlighted = index;
		if (index >= 0)
		{
			var button = suggestions.get(index);
			button.setForeground(GOLD);
			var row = button.getParent();
			if (row != null)
			{
				rows.scrollRectToVisible(row.getBounds());
			}
		}
	}

	/**
	 * A newSource of 0 goes back to search mode; drops sets whether the detail request is narrowed
	 * by the query.
	 */
	private void open(int newSource, String title, boolean drops)
	{
		source = newSource;
		variantBox.setVisible(false);
		filterDrops = drops;
		heading.setText(newSource == 0 ? "Drop Tables" : title);
		heading.setToolTipText(newSource == 0 ? null : title);
		request();
	}

	private void resetListing()
	{
		total = 0;
		loaded = 0;
		moreFailed = false;
	}

	/**
	 * Starts a fresh listing at page 0: clears the counters and rows and resets the scroll
	 * position before asking for the first page.
	 */
	private void request()
	{
		if (!loggedIn)
		{
			return;
		}
		resetListing();
		message(source == 0 ? "Searching…" : "Loading drop rates…");
		scroll.getVerticalScrollBar().setValue(0);
		requestPage(0);
	}

	/**
	 * A new sequence number makes replies to any earlier request stale; the deadline is stopped
	 * here because it should only run once dispatch sends.
	 */
	private void requestPage(int requestedPage)
	{
		page = requestedPage;
		// Wraps from the maximum value to 1, skipping 0, which means nothing is pending.
		sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
		pending = sequence;
		incoming = null;
		updateButtons();
		deadline.stop();
		// Debounce: the request is sent once input settles.
		sendDelay.restart();
	}

	/**
	 * Runs only in search mode when idle, with rows loaded and more to come; it asks for the next
	 * page once the view is within 72 px of the end, for example 400 + 300 + 72 ≥ 760.
	 */
	private void loadMoreSearchNearEnd()
	{
		if (!loggedIn || source != 0 || pending != 0 || moreFailed || loaded == 0 || loaded >= total)
		{
			return;
		}
		var scrollbar = scroll.getVerticalScrollBar();
		if (scrollbar.getValue() + scrollbar.getVisibleAmount() + 72 >= scrollbar.getMaximum())
		{
			requestPage(page + 1);
		}
	}

	private void dispatch()
	{
		// pending is 0 if the request was cancelled or answered during the debounce delay.
		if (!loggedIn || pending == 0)
		{
			return;
		}
		deadline.restart();
		// Detail requests send the query only when filtering to an item.
		var requestQuery = source == 0 || filterDrops ? query : "";
		// Fields are sequence, source, page and hex query; pending 5 in search mode on page 0 for
		// "ab" gives "osadrops 2 5 0 0 6162".
		var command = "osadrops 2 " + pending + " " + source + " " + page + " " + encodeQuery(requestQuery);
		// The script runs on the client thread and is skipped if the player logged out meanwhile,
		// which leaves the deadline to report no reply.
		clientThread.invokeLater(() ->
		{
			if (client.getGameState() == GameState.LOGGED_IN)
			{
				client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
			}
		});
	}

	/**
	 * Runs on the client thread: a matching line is blanked so it stays out of chat, and only
	 * lines of up to 240 characters are parsed.
	 */
	private void onChat(ChatMessage event)
	{
		var text = event.getMessage();
		if (event.getType() != ChatMessageType.CONSOLE || text == null || !text.startsWith(PREFIX))
		{
			return;
		}
		var node = event.getMessageNode();
		if (node != null)
		{
			node.setValue("");
		}
		if (text.length() <= 240)
		{
			SwingUtilities.invokeLater(() -> receive(text.substring(PREFIX.length())));
		}
	}

	/**
	 * Each reply line holds the sequence number, a kind and fields for that kind; splitting with
	 * -1 keeps trailing empty fields, so the exact count checks see every field.
	 */
	void receive(String payload)
	{
		if (pending == 0)
		{
			return;
		}
		var fields = payload.split(" ", -1);
		if (fields.length < 2 || !fields[0].equals(Integer.toString(pending)))
		{
			return;
		}
		// Failed number parsing, bad Base64 and out-of-range chances all end in the catch below,
		// while pending stays set so a new begin can still arrive before the deadline.
		try
		{
			switch (fields[1])
			{
				case "begin" ->
				{
					// Exact field counts make malformed lines fail before they
					// can mutate the current listing.
					if (fields.length == 6 && fields[2].equals(source == 0 ? "search" : "detail"))
					{
						// With total 30 and 24 loaded, a begin line must announce 6 rows; with
						// total 5 on page 0 it must announce 5.
						var expected = Integer.parseInt(fields[4]);
						var resultTotal = Integer.parseInt(fields[3]);
						if (resultTotal < 0 || expected != Math.min(PAGE_SIZE, resultTotal - loaded) || expected < 0)
						{
							return;
						}
						// A later page whose total changed, or that is empty, is discarded.
						if (page > 0 && (resultTotal != total || expected == 0))
						{
							return;
						}
						// A new begin replaces any partial listing.
						incoming = new Incoming(resultTotal, expected, decode(fields[5]));
					}
				}
				case "hit" ->
				{
					// Hits count toward expected; once that many have arrived, canAppend rejects
					// more.
					if (source == 0 && fields.length == 5 && canAppend())
					{
						var id = Integer.parseInt(fields[2]);
						if (id > 0)
						{
							incoming.hits.add(new Hit(id, decode(fields[3]), decode(fields[4])));
						}
					}
				}
				case "variant" ->
				{
					// Up to 24 variants are kept; they do not count toward the expected row count.
					if (source != 0 && fields.length == 5 && incoming != null && incoming.variants.size() < 24)
					{
						var id = Integer.parseInt(fields[2]);
						if (id > 0)
						{
							incoming.variants.add(new Variant(id, decode(fields[4]), fields[3].equals("1")));
						}
					}
				}
				case "drop" ->
				{
					if (source != 0 && fields.length == 9 && canAppend())
					{
						// Field order is item id last, then name, quantity, base chance, account
						// chance, multiplier and condition; text fields are Base64 decoded.
						incoming.drops.add(new Drop(
							Integer.parseInt(fields[8]),
							decode(fields[2]),
							decode(fields[3]),
							chance(fields[4]),
							chance(fields[5]),
							Double.parseDouble(fields[6]),
							decode(fields[7])));
					}
				}
				case "end" ->
				{
					// The listing is shown only if exactly the announced number of rows arrived;
					// otherwise the deadline decides what happens.
					if (fields.length == 2 && incoming != null && incoming.size() == incoming.expected)
					{
						finish(incoming);
					}
				}
				default ->
				{
				}
			}
		}
		catch (IllegalArgumentException ignored)
		{
			// A malformed line discards the partial listing.
			incoming = null;
		}
	}

	private boolean canAppend()
	{
		return incoming != null && incoming.size() < incoming.expected;
	}

	/**
	 * Clears the pending state before rendering so the controls turn on again; total is replaced
	 * by each page, while loaded adds up across pages.
	 */
	private void finish(Incoming listing)
	{
		deadline.stop();
		sendDelay.stop();
		pending = 0;
		incoming = null;
		var first = page == 0;
		total = listing.total;
		loaded += listing.size();
		if (source == 0)
		{
			summary.setText(total == 0 ? "No matching NPCs or items." : total + (total == 1 ? " NPC" : " NPCs"));
			for (var hit : listing.hits)
			{
				var row = row();
				var title = new JButton(hit.title);
				title.setToolTipText(hit.title);
				title.setHorizontalAlignment(SwingConstants.LEFT);
				title.setMargin(new Insets(2, 0, 2, 0));
				title.setBorderPainted(false);
				title.setContentAreaFilled(false);
				title.setForeground(Color.WHITE);
				title.addActionListener(event ->
				{
					selectOnReply = false;
					open(hit.id, hit.title, !hit.item.isBlank());
				});
				suggestions.add(title);
				var text = new JPanel();
				text.setOpaque(false);
				text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
				text.add(title);
				if (!hit.item.isBlank())
				{
					text.add(small(hit.item));
				}
				row.add(text, BorderLayout.CENTER);
				addRow(row);
			}
			// On the first page the top hit is highlighted; if Enter came early it is clicked at
			// once, and the return leaves the rest to the detail request that the click starts.
			if (first && !suggestions.isEmpty())
			{
				highlight(0);
				if (selectOnReply)
				{
					acceptSuggestion();
					return;
				}
			}
			selectOnReply = false;
		}
		else
		{
			if (first)
			{
				showVariants(listing.variants);
				// The summary is split at its first '|': "A|B" shows A as the summary and B as a
				// context line, while a summary without '|' hides the context.
				var parts = listing.summary.split("\\|", 2);
				summary.setText(listing.summary.isBlank() ? "NPC loot unavailable." : parts[0]);
				summary.setToolTipText(parts[0]);
				context.setVisible(parts.length == 2);
				context.setText(parts.length == 2 ? parts[1] : "");
				oddsHeader.setVisible(!listing.drops.isEmpty());
				if (listing.drops.isEmpty() && !listing.summary.isBlank())
				{
					addRow(label("No matching drops."));
				}
			}
			// The per-roll note is taken from the first matching condition and stays until message
			// hides it.
			if (!mainRolls.isVisible())
			{
				listing.drops.stream().map(Drop::condition).filter(RuneLiteDropTables::multipleRolls)
					.findFirst().ifPresent(condition ->
					{
						mainRolls.setText(condition + " · odds per roll");
						mainRolls.setVisible(true);
					});
			}
			// Shown when any drop's account chance is below its base chance.
			if (listing.drops.stream().anyMatch(drop -> drop.base() != null && drop.account() != null && drop.account() < drop.base()))
			{
				chanceNote.setVisible(true);
			}
			for (var drop : listing.drops)
			{
				addRow(renderDrop(drop));
			}
		}
		rows.revalidate();
		rows.repaint();
		// A detail view asks for its pages one after another until loaded reaches total; search
		// pages wait for scrolling.
		if (source != 0 && loaded < total)
		{
			requestPage(page + 1);
		}
		else
		{
			updateButtons();
		}
		if (source == 0)
		{
			// A short result set may still be below the scrollbar threshold.
			SwingUtilities.invokeLater(this::loadMoreSearchNearEnd);
		}
	}

	/**
	 * Swaps the model while the listener is muted, and the server-selected variant's id becomes
	 * source without a reload; the box shows only with more than one variant.
	 */
	private void showVariants(List<Variant> detailedVariants)
	{
		settingVariants = true;
		variantBox.setModel(new DefaultComboBoxModel<>(detailedVariants.toArray(Variant[]::new)));
		detailedVariants.stream().filter(Variant::selected).findFirst().ifPresent(selected ->
		{
			source = selected.id();
			variantBox.setSelectedItem(selected);
		});
		variantBox.setVisible(detailedVariants.size() > 1);
		settingVariants = false;
	}

	private JPanel renderDrop(Drop drop)
	{
		var row = row();
		var item = label("");
		item.setPreferredSize(new Dimension(36, 34));
		item.setVerticalAlignment(SwingConstants.TOP);
		item.setToolTipText(drop.item);
		if (drop.itemId > 0)
		{
			itemIcon.accept(drop.itemId, item);
		}
		row.add(item, BorderLayout.WEST);

		var content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		var name = label(drop.item);
		name.setFont(name.getFont().deriveFont(Font.BOLD));
		name.setToolTipText(drop.item);
		content.add(name);
		var quantity = "Qty " + drop.quantity;
		// A multiplier of 1.25 adds "+25% avg." to the quantity line.
		if (drop.multiplier > 1)
		{
			quantity += "  ·  +" + numbers.format((drop.multiplier - 1) * 100) + "% avg.";
		}
		content.add(small(quantity));
		var oddsRow = columns(format(drop.base), format(drop.account));
		var baseLabel = (JLabel) oddsRow.getComponent(0);
		var accountLabel = (JLabel) oddsRow.getComponent(1);
		baseLabel.setToolTipText(rateTooltip(drop.base));
		accountLabel.setToolTipText(rateTooltip(drop.account));
		oddsLabels.add(new OddsLabel(baseLabel, drop.base));
		oddsLabels.add(new OddsLabel(accountLabel, drop.account));
		// A higher account chance than base is colored green and a lower one orange; null or equal
		// values keep the default color.
		if (drop.account != null && drop.base != null && !drop.account.equals(drop.base))
		{
			accountLabel.setForeground(drop.account > drop.base ? BETTER : LOWER);
		}
		content.add(oddsRow);
		// A main-rolls condition appears once in the header, so rows show only their other
		// conditions.
		if (!drop.condition.isBlank() && !multipleRolls(drop.condition))
		{
			var condition = small(drop.condition);
			condition.setToolTipText(drop.condition);
			content.add(condition);
		}
		row.add(content, BorderLayout.CENTER);
		return row;
	}

	private static boolean multipleRolls(String condition)
	{
		return condition.endsWith(" main rolls per kill");
	}

	/**
	 * Clears the rows together with suggestions, oddsLabels and the highlight, so none of them
	 * point at removed components.
	 */
	private void message(String text)
	{
		summary.setText(text);
		summary.setToolTipText(null);
		context.setVisible(false);
		mainRolls.setVisible(false);
		chanceNote.setVisible(false);
		oddsHeader.setVisible(false);
		suggestions.clear();
		oddsLabels.clear();
		highlighted = -1;
		rows.removeAll();
		rows.revalidate();
		rows.repaint();
	}

	private void updateButtons()
	{
		// A background page load (page > 0) still counts as idle, so controls stay usable; only a
		// first-page load disables them.
		var idle = loggedIn && (pending == 0 || page > 0);
		variantBox.setEnabled(idle);
		back.setVisible(source != 0);
		back.setEnabled(idle);
		// "Show all drops" applies only to a detail view filtered to one item.
		allDrops.setVisible(source != 0 && filterDrops);
		allDrops.setEnabled(idle);
		refresh.setEnabled(idle && !query.isBlank());
	}

	private JPanel row()
	{
		var panel = new JPanel(new BorderLayout(4, 0));
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 1, 0, DIVIDER),
			BorderFactory.createEmptyBorder(5, 4, 5, 4)));
		panel.setBackground(ROW_BACKGROUND);
		return panel;
	}

	private void addRow(Component component)
	{
		if (component instanceof JPanel panel)
		{
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		// Fixing the maximum height at the preferred height keeps BoxLayout from stretching rows
		// to fill the viewport.
		component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height));
		rows.add(component);
	}

	private static JLabel label(String text)
	{
		var value = new JLabel(text);
		// Server-provided text must render literally, not as HTML.
		value.putClientProperty("html.disable", true);
		value.setForeground(Color.WHITE);
		value.setAlignmentX(Component.LEFT_ALIGNMENT);
		return value;
	}

	private static JLabel small(String text)
	{
		var value = label(text);
		value.setFont(value.getFont().deriveFont(10f));
		value.setForeground(MUTED);
		return value;
	}

	private static JPanel columns(String first, String second)
	{
		var panel = new JPanel(new GridLayout(1, 2, 3, 0));
		panel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.setOpaque(false);
		panel.add(label(first));
		panel.add(label(second));
		return panel;
	}

	/**
	 * null shows "Varies" and 0 shows "Never"; a chance of 0.004 shows "1/250", or "0.4%" in
	 * percent view.
	 */
	private String format(Double chance)
	{
		if (chance == null)
		{
			return "Varies";
		}
		if (percentView.isSelected())
		{
			return percentage(chance);
		}
		return chance == 0 ? "Never" : "1/" + numbers.format(1 / chance);
	}

	/**
	 * Uses 2 fraction digits from 1% up, 4 from 0.01% and 6 below that, so 0.00002 shows "0.002%";
	 * positive values under 0.000001% show a fixed text.
	 */
	private String percentage(double chance)
	{
		var percent = chance * 100;
		if (percent > 0 && percent < 0.000_001)
		{
			return "<0.000001%";
		}
		percents.setMaximumFractionDigits(percent >= 1 ? 2 : percent >= 0.01 ? 4 : 6);
		return percents.format(percent) + "%";
	}

	private String rateTooltip(Double chance)
	{
		if (chance == null)
		{
			return "Depends on the conditions below.";
		}
		if (chance == 0)
		{
			return "No chance in this scenario.";
		}
		return percentage(chance) + " · 1/" + numbers.format(1 / chance);
	}

	/**
	 * "-" means the chance depends on conditions and becomes null; any other value must be a
	 * finite number from 0 to 1 or the line is rejected.
	 */
	private static Double chance(String text)
	{
		if (text.equals("-"))
		{
			return null;
		}
		var value = Double.parseDouble(text);
		if (!Double.isFinite(value) || value < 0 || value > 1)
		{
			throw new IllegalArgumentException("Invalid drop chance");
		}
		return value;
	}

	// Hex-encodes the query for the command; "-" stands for an empty query and
	// null means the text is too long.
	static String encodeQuery(String input)
	{
		var bytes = input.getBytes(StandardCharsets.UTF_8);
		if (bytes.length == 0)
		{
			return "-";
		}
		return bytes.length > 44 ? null : HexFormat.of().formatHex(bytes);
	}

	/**
	 * "-" stands for empty text; other values are URL-safe Base64 of UTF-8, and malformed input
	 * throws IllegalArgumentException.
	 */
	private static String decode(String value)
	{
		return value.equals("-") ? "" : new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/**
	 * Draws the 20×20 toolbar icon by hand, so the panel needs no image resource.
	 */
	private static BufferedImage icon()
	{
		var image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		var g = image.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(136, 89, 42));
			g.fillRoundRect(2, 5, 16, 12, 3, 3);
			g.setColor(GOLD);
			g.drawRoundRect(2, 5, 15, 11, 3, 3);
			g.drawLine(3, 10, 16, 10);
			g.fillRoundRect(8, 8, 4, 5, 1, 1);
			g.setColor(new Color(69, 50, 34));
			g.fillRect(9, 10, 2, 2);
		}
		finally
		{
			g.dispose();
		}
		return image;
	}

	private record Hit(int id, String title, String item)
	{
	}

	private record Variant(int id, String name, boolean selected)
	{
		@Override
		public String toString()
		{
			return name;
		}
	}

	private record Drop(int itemId, String item, String quantity, Double base, Double account, double multiplier, String condition)
	{
	}

	private record OddsLabel(JLabel label, Double chance)
	{
	}

	/**
	 * Holds one page as it arrives; size counts hits plus drops but not variants and is checked
	 * against expected.
	 */
	private static final class Incoming
	{
		private final int total;
		private final int expected;
		private final String summary;
		private final List<Hit> hits = new ArrayList<>();
		private final List<Variant> variants = new ArrayList<>();
		private final List<Drop> drops = new ArrayList<>();

		Incoming(int total, int expected, String summary)
		{
			this.total = total;
			this.expected = expected;
			this.summary = summary;
		}

		int size()
		{
			return hits.size() + drops.size();
		}
	}

	/**
	 * Tracks the viewport width so rows wrap to the panel width with no horizontal scrolling, but
	 * not its height so the list can scroll; a block step moves one view height less one unit.
	 */
	private static final class DropRows extends JPanel implements Scrollable
	{
		@Override
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		@Override
		public boolean getScrollableTracksViewportWidth()
		{
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight()
		{
			return false;
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return 18;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
		{
			return Math.max(18, visibleRect.height - 18);
		}
	}

	/**
	 * Paints a placeholder while the field is empty and enabled; the field is disabled when logged
	 * out, so the hint is hidden then.
	 */
	private static final class SearchField extends JTextField
	{
		@Override
		protected void paintComponent(Graphics graphics)
		{
			super.paintComponent(graphics);
			if (getText().isEmpty() && isEnabled())
			{
				graphics.setColor(MUTED);
				graphics.setFont(getFont());
				var metrics = graphics.getFontMetrics();
				// Centers the text's box vertically and then shifts to the ascent to get the
				// baseline.
				graphics.drawString("Search NPC or item", getInsets().left,
					(getHeight() - metrics.getHeight()) / 2 + metrics.getAscent());
			}
		}
	}
}
