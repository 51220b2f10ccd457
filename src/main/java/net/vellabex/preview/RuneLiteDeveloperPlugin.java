/*
 * Builds a developer side panel for the RuneLite client that talks to the game server through a
 * small text protocol. User actions become commands run as a client script event on the client
 * thread, and replies come back as console chat messages that start with a fixed prefix. Only one
 * request is outstanding at a time: each carries a rising sequence number, and replies with any
 * other number are dropped. The last parsed State record decides what every control shows and
 * whether it is enabled. A login epoch counter discards commands and replies that straddle a login
 * change, status is polled every three seconds while the panel is visible, and an eight-second
 * timer abandons unanswered requests.
 */
package net.vellabex.preview;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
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
import net.runelite.client.util.AsyncBufferedImage;

public final class RuneLiteDeveloperPlugin extends PluginPanel {
    private static final String PREFIX = "@osadev 1 ";
    /**
     * These three arrays are parallel and indexed by pack position, and index i also selects bit i
     * of State.packs, so their order must stay aligned with the server's bitmask.
     */
    private static final String[] PACK_LABELS = {"Load Supply Pack", "Load Combat Pack", "Load Skilling Pack"};
    private static final String[] PACK_KEYS = {"supply", "combat", "skilling"};
    private static final String[] PACK_HINTS = {"Food, potions, runes and ammunition", "Weapons and armour", "Tools and training materials"};
    private final Client client;
    private final ClientThread thread;
    private final ItemManager items;
    private final JLabel status = new JLabel("Log in to use developer tools.");
    private final JTextArea feedback = new JTextArea(2, 15);
    private final JLabel activeDamage = new JLabel("Active damage: —");
    private final JLabel activeXp = new JLabel("Active XP: —");
    private final JTextField query = new JTextField();
    private final DefaultListModel<ItemRow> results = new DefaultListModel<>();
    private final JList<ItemRow> resultsList = new JList<>(results) {
        @Override
        public String getToolTipText(MouseEvent e) {
            // locationToIndex returns the nearest row even when the pointer is below the last
            // cell, so the bounds check keeps empty space from showing the last item's tooltip.
            int index = locationToIndex(e.getPoint());
            if (index >= 0 && getCellBounds(index, index).contains(e.getPoint())) {
                ItemRow row = results.get(index);
                return row.name + " #" + row.id;
            }
            return null;
        }
    };
    /**
     * The range 1 to 10,000 matches the message spawn shows when the typed quantity cannot be
     * committed.
     */
    private final JSpinner quantity = new JSpinner(new SpinnerNumberModel(1, 1, 10_000, 1));
    private final JButton send = button("Send to Inventory");
    private final JButton[] packs = new JButton[PACK_KEYS.length];
    private final JComboBox<String> damage = new JComboBox<>();
    private final JTextField xp = new JTextField(4);
    private final JButton setXp = button("Set");
    private final JButton standardXp = button("Use standard XP");
    private final JButton prayer = toggleButton("Unlimited Prayer · OFF");
    private final JButton run = toggleButton("Unlimited Run Energy · OFF");
    private final JButton reset = button("Reset settings");
    /**
     * Debounces typing: every edit restarts it, so a search fires 310 ms after the last keystroke,
     * and while it runs, status polls and finished search batches are held back as stale.
     */
    private final Timer queryDelay;
    private final Timer timeout;
    /**
     * Rows collected from "item" frames during a search; they reach the visible list only when the
     * matching "end" frame arrives, and finish empties them.
     */
    private final List<ItemRow> searchRows = new ArrayList<>();
    /**
     * Null means no confirmed session, which disables almost every control; set only from a parsed
     * "state" frame.
     */
    private State state;
    /**
     * Text from an "xp-base" frame, held until the next "state" frame folds it into
     * State.standardXp; finish clears it so it never leaks into a later request.
     */
    private String pendingStandardXp;
    /**
     * Name of the outstanding request, null when none; pending holds its sequence number or 0, and
     * sequence only ever grows so old replies cannot match a new request.
     */
    private String operation;
    private int sequence;
    private int pending;
    /**
     * Set while render writes the controls, so that programmatically selecting a damage entry is
     * not sent back to the server as a user change.
     */
    private boolean installingState;
    private boolean loggedIn;
    /**
     * Incremented on the event bus thread and read on the client thread and the event dispatch
     * thread, so it is volatile.
     */
    private volatile int loginEpoch;

    public static void install(Client client, ClientThread thread, EventBus eventBus, ClientToolbar toolbar, ItemManager items) {
        // Construction waits until the client component is showing and runs on the event dispatch
        // thread, as Swing requires.
        SwingUtilities.invokeLater(() -> RuneLiteDropTables.whenClientShowing((Component) client, () -> {
            RuneLiteDeveloperPlugin panel = new RuneLiteDeveloperPlugin(client, thread, items);
            eventBus.register(ChatMessage.class, panel::onChat, 0.0F);
            eventBus.register(GameStateChanged.class, event -> {
                boolean signedIn = event.getGameState() == GameState.LOGGED_IN;
                // The epoch is bumped right away on the event thread, before setLoggedIn runs
                // later on the event dispatch thread, so commands and replies already queued for
                // the old session are discarded in the meantime.
                panel.loginEpoch++;
                SwingUtilities.invokeLater(() -> panel.setLoggedIn(signedIn));
            }, 0.0F);
            toolbar.addNavigation(NavigationButton.builder()
                .tooltip("Developer Plugin").icon(icon()).priority(13).panel(panel).build());
            // Reads the game state once on the client thread, which covers a player who is already
            // logged in when the panel is installed and so produces no state change event.
            thread.invokeLater(() -> {
                boolean signedIn = client.getGameState() == GameState.LOGGED_IN;
                SwingUtilities.invokeLater(() -> panel.setLoggedIn(signedIn));
            });
        }));
    }

    private RuneLiteDeveloperPlugin(Client client, ClientThread thread, ItemManager items) {
        this.client = client;
        this.thread = thread;
        this.items = items;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(12, 10, 12, 10));
        setBackground(PreviewTheme.PANEL);
        JLabel title = label("Developer Plugin");
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 3F));
        addBlock(this, title);
        add(Box.createVerticalStrut(8));

        JPanel statusCard = new JPanel();
        statusCard.setLayout(new BoxLayout(statusCard, BoxLayout.Y_AXIS));
        statusCard.setBackground(PreviewTheme.CARD);
        statusCard.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(PreviewTheme.BORDER), BorderFactory.createEmptyBorder(6, 8, 6, 8)));
        status.setForeground(PreviewTheme.MUTED);
        addBlock(statusCard, status);
        feedback.setEditable(false);
        feedback.setFocusable(false);
        feedback.setOpaque(false);
        feedback.setLineWrap(true);
        feedback.setWrapStyleWord(true);
        feedback.setFont(status.getFont());
        feedback.setForeground(PreviewTheme.GOLD);
        feedback.setVisible(false);
        addBlock(statusCard, feedback);
        addBlock(this, statusCard);
        add(Box.createVerticalStrut(10));

        JPanel itemSection = section("Items");
        JLabel packNotice = label("Packs go to your bank");
        packNotice.setForeground(PreviewTheme.MUTED);
        addBlock(itemSection, packNotice);
        for (int i = 0; i < packs.length; i++) {
            int index = i;
            packs[i] = button(PACK_LABELS[i]);
            packs[i].addActionListener(e -> confirmPack(index));
            itemSection.add(Box.createVerticalStrut(4));
            addBlock(itemSection, packs[i]);
        }
        itemSection.add(Box.createVerticalStrut(9));
        JLabel queryLabel = label("Item name or ID");
        queryLabel.setLabelFor(query);
        addBlock(itemSection, queryLabel);
        addBlock(itemSection, query);
        resultsList.setFixedCellHeight(36);
        resultsList.setBackground(PreviewTheme.BACKGROUND);
        resultsList.setForeground(PreviewTheme.TEXT);
        resultsList.setToolTipText("Item name and ID");
        resultsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultsList.setCellRenderer((list, value, index, selected, focused) -> searchResult(value, selected));
        JScrollPane resultScroll = new JScrollPane(resultsList);
        resultScroll.setBorder(BorderFactory.createLineBorder(PreviewTheme.BORDER));
        resultScroll.setPreferredSize(new Dimension(150, 112));
        resultScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A prototype row lets the list size cells from one fixed value instead of measuring every
        // item; its null image is why searchResult allows a missing icon.
        resultsList.setPrototypeCellValue(new ItemRow(0, "", null));
        addBlock(itemSection, resultScroll);
        JLabel quantityLabel = label("Quantity");
        quantityLabel.setLabelFor(quantity);
        addBlock(itemSection, row(quantityLabel, quantity));
        itemSection.add(Box.createVerticalStrut(4));
        addBlock(itemSection, send);
        addBlock(this, itemSection);

        JPanel multipliers = section("Multipliers");
        // Entry index i shows (i + 10) / 10, so index 5 reads "1.5×"; the server's damage value in
        // tenths (10 to 20) maps to an index by subtracting 10.
        for (int value = 10; value <= 20; value++) {
            damage.addItem(String.format(Locale.ROOT, "%.1f×", value / 10D));
        }
        JLabel damageLabel = label("Damage (PvM) max 2x");
        damageLabel.setLabelFor(damage);
        addBlock(multipliers, row(damageLabel, damage));
        activeDamage.setForeground(PreviewTheme.MUTED);
        addBlock(multipliers, activeDamage);
        multipliers.add(Box.createVerticalStrut(4));
        JLabel xpLabel = label("XP base rate (max 100×)");
        xpLabel.setLabelFor(xp);
        xp.setToolTipText("1 to 100. Prestige and world bonuses are separate.");
        JPanel xpRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        xpRow.setOpaque(false);
        xpRow.add(xp);
        xpRow.add(setXp);
        addBlock(multipliers, xpLabel);
        addBlock(multipliers, xpRow);
        activeXp.setForeground(PreviewTheme.MUTED);
        addBlock(multipliers, activeXp);
        multipliers.add(Box.createVerticalStrut(4));
        addBlock(multipliers, standardXp);
        addBlock(this, multipliers);

        JPanel toggles = section("Toggles");
        prayer.getAccessibleContext().setAccessibleName("Unlimited Prayer");
        run.getAccessibleContext().setAccessibleName("Unlimited Run Energy");
        addBlock(toggles, prayer);
        toggles.add(Box.createVerticalStrut(4));
        addBlock(toggles, run);
        toggles.add(Box.createVerticalStrut(8));
        addBlock(toggles, reset);
        addBlock(this, toggles);

        queryDelay = new Timer(310, e -> search());
        queryDelay.setRepeats(false);
        // Captures the operation before finish clears it. State is dropped because the server's
        // answer is unknown. A lost change triggers an immediate status request, while a lost
        // status poll waits for the periodic timer instead of retrying straight away.
        timeout = new Timer(8_000, e -> {
            String timedOut = operation;
            finish();
            state = null;
            setFeedback("No reply. Check your items before retrying.");
            render();
            if (!"status".equals(timedOut)) {
                refresh();
            }
        });
        timeout.setRepeats(false);
        // Polls status every three seconds only while the panel is visible; refresh itself skips
        // the poll when a request or a pending search is outstanding.
        new Timer(3_000, e -> {
            if (isShowing()) {
                refresh();
            }
        }).start();
        // Fires on hierarchy changes such as the panel being opened from the toolbar, giving fresh
        // status without waiting for the next poll.
        addHierarchyListener(e -> {
            if (isShowing()) {
                refresh();
            }
        });

        query.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                queryChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                queryChanged();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                queryChanged();
            }
        });
        // Enter skips the debounce and searches right away.
        query.addActionListener(e -> {
            queryDelay.stop();
            search();
        });
        resultsList.addListSelectionListener(e -> updateButtons());
        send.addActionListener(e -> spawn());
        // The selected index plus 10 gives the value in tenths, so choosing "1.3×" at index 3
        // sends "13".
        damage.addActionListener(e -> {
            if (!installingState) {
                change("damage", Integer.toString(damage.getSelectedIndex() + 10));
            }
        });
        setXp.addActionListener(e -> changeXp());
        xp.addActionListener(e -> changeXp());
        // Zero asks for the standard rate; render shows a State xp of 0 as the standard text
        // rather than "0×".
        standardXp.addActionListener(e -> change("xp", "0"));
        // Each toggle sends the inverse of the last confirmed server value, not of the button's
        // look, and does nothing while no state is known.
        prayer.addActionListener(e -> {
            if (state != null) {
                change("prayer", state.prayer ? "0" : "1");
            }
        });
        run.addActionListener(e -> {
            if (state != null) {
                change("run", state.run ? "0" : "1");
            }
        });
        // Empty arguments make change append nothing after the token.
        reset.addActionListener(e -> change("reset", ""));

        render();
    }

    /**
     * Either direction of login resets everything, dropping any request, state, results and
     * feedback; status is asked for only after a login and only if the panel is visible.
     */
    private void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        finish();
        state = null;
        queryDelay.stop();
        results.clear();
        setFeedback(" ");
        render();
        if (loggedIn && isShowing()) {
            refresh();
        }
    }

    /**
     * An in-flight search for the old text is abandoned, because resetting pending makes its reply
     * frames fail the sequence check. Results are cleared so a stale row cannot be sent, and the
     * debounce restarts.
     */
    private void queryChanged() {
        if ("search".equals(operation)) {
            finish();
        }
        results.clear();
        updateButtons();
        queryDelay.restart();
    }

    private void search() {
        if (state == null) {
            return;
        }
        // The 40 limit counts UTF-8 bytes rather than characters, so twenty two-byte characters
        // fit but twenty-one do not. Hex encoding, such as "axe" becoming "617865", keeps spaces
        // out of the space-separated command.
        byte[] text = query.getText().strip().getBytes(StandardCharsets.UTF_8);
        if (text.length == 0) {
            return;
        }
        if (text.length > 40) {
            setFeedback("Use a shorter item name.");
            return;
        }
        // When another request is outstanding, the search is retried after a fresh debounce
        // instead of being dropped.
        if (pending != 0) {
            queryDelay.restart();
            return;
        }
        begin("search", state.token + " " + HexFormat.of().formatHex(text));
    }

    private void spawn() {
        ItemRow row = resultsList.getSelectedValue();
        if (row == null) {
            return;
        }
        try {
            // commitEdit pushes typed text into the spinner model so getValue matches what is
            // shown; if it fails, the model keeps the last valid number, so the send is aborted
            // rather than sending that old value.
            quantity.commitEdit();
        } catch (ParseException e) {
            setFeedback("Enter a quantity from 1 to 10,000.");
            return;
        }
        // Arguments are the item id and quantity, for example "123 5", placed after the session
        // token by change.
        change("spawn", row.id + " " + quantity.getValue());
    }

    private void changeXp() {
        try {
            int value = Integer.parseInt(xp.getText().strip());
            if (value < 1 || value > 100) {
                // An out-of-range number goes through the same catch as unparsable text, so one
                // message covers both.
                throw new NumberFormatException();
            }
            change("xp", Integer.toString(value));
        } catch (NumberFormatException e) {
            setFeedback("Enter an XP base rate from 1 to 100.");
        }
    }

    private void confirmPack(int index) {
        if (state == null || !packs[index].isEnabled()) {
            return;
        }
        // The modal dialog keeps processing events, so state may change or be cleared while it is
        // open; the token captured here makes the command go out only if the same session is still
        // active.
        String token = state.token;
        String label = PACK_LABELS[index];
        String[] choices = {label, "Cancel"};
        int choice = JOptionPane.showOptionDialog(this,
            index == 0 ? "Send these supplies to your bank?" : "Send this pack to your bank? Existing equipment will be skipped.",
            label, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, choices, choices[1]);
        // Choice 0 is the pack label; Cancel gives 1 and closing the dialog gives -1.
        if (choice == 0 && state != null && token.equals(state.token)) {
            change("pack", PACK_KEYS[index] + " confirm");
        }
    }

    private void change(String op, String args) {
        if ("status".equals(operation) && state != null) {
            finish(); // A change supersedes a periodic status check.
        }
        // Apart from the status poll dropped above, a change made while another request is pending
        // is silently ignored; the controls are normally disabled then anyway.
        if (state == null || pending != 0) {
            return;
        }
        setFeedback("Applying…");
        begin(op, state.token + (args.isEmpty() ? "" : " " + args));
    }

    private void refresh() {
        // Skipped while the debounce runs, so a status poll does not take the single request slot
        // just before a search fires.
        if (loggedIn && pending == 0 && !queryDelay.isRunning()) {
            begin("status", "");
        }
    }

    private void begin(String op, String args) {
        operation = op;
        // The reply frames must echo this number, so the seventh request for status becomes the
        // command "osadev 1 7 status".
        pending = ++sequence;
        // The epoch is captured on the event dispatch thread and checked on the client thread;
        // after a login change the command is never sent, and the timeout later clears the
        // request.
        int ownerEpoch = loginEpoch;
        String command = "osadev 1 " + pending + " " + op + (args.isEmpty() ? "" : " " + args);
        updateButtons();
        timeout.restart();
        thread.invokeLater(() -> {
            if (ownerEpoch == loginEpoch && client.getGameState() == GameState.LOGGED_IN) {
                client.createScriptEventBuilder(49, command).build().setCanSendPackets(true).run();
            }
        });
    }

    /**
     * Resets only request bookkeeping; state, feedback and the visible results are left for the
     * caller to decide.
     */
    private void finish() {
        pending = 0;
        operation = null;
        pendingStandardXp = null;
        searchRows.clear();
        timeout.stop();
    }

    private void onChat(ChatMessage event) {
        String message = event.getMessage();
        // Only console-type messages with the prefix are handled; all other chat passes through
        // untouched.
        if (event.getType() != ChatMessageType.CONSOLE || message == null || !message.startsWith(PREFIX)) {
            return;
        }
        if (event.getMessageNode() != null) {
            event.getMessageNode().setValue(""); // Hide protocol frames from the chatbox.
        }
        // Frames over 240 characters are hidden from the chatbox above but never processed.
        if (message.length() <= 240) {
            // The epoch is captured when the message arrives, so a reply received before a login
            // change but handled on the event dispatch thread after it is discarded.
            int ownerEpoch = loginEpoch;
            SwingUtilities.invokeLater(() -> {
                if (ownerEpoch == loginEpoch) {
                    receive(message.substring(PREFIX.length()));
                }
            });
        }
    }

    private void receive(String frame) {
        // A frame is "<sequence> <kind> <fields>"; the limit of 3 keeps spaces inside fields, so
        // "7 error Not enough space" yields the fields "Not enough space".
        String[] split = frame.split(" ", 3);
        // Frames whose number differs from pending are ignored, and so is every frame while
        // nothing is pending.
        if (split.length < 2 || pending == 0 || !split[0].equals(Integer.toString(pending))) {
            return;
        }
        String fields = split.length == 3 ? split[2] : "";
        switch (split[1]) {
            case "item" -> {
                // At most four rows are kept per search and later item frames are ignored; the
                // name is URL-safe Base64 of UTF-8 text.
                if ("search".equals(operation) && searchRows.size() < 4) {
                    String[] value = fields.split(" ", 2);
                    if (value.length != 2) {
                        return;
                    }
                    try {
                        int id = Integer.parseInt(value[0]);
                        String name = new String(Base64.getUrlDecoder().decode(value[1]), StandardCharsets.UTF_8);
                        AsyncBufferedImage image = items.getImage(id, 1, false);
                        // Icons load asynchronously, so the list repaints each time one finishes.
                        image.onLoaded(resultsList::repaint);
                        searchRows.add(new ItemRow(id, name, image));
                    } catch (IllegalArgumentException ignored) {
                        // Skip a malformed result and keep collecting the remaining batch.
                    }
                }
            }
            case "end" -> {
                if (!"search".equals(operation)) {
                    return;
                }
                results.clear();
                // If the user typed again while the batch arrived, the rows belong to old text and
                // are thrown away instead of shown.
                if (!queryDelay.isRunning()) {
                    results.addAll(searchRows);
                    setFeedback(results.isEmpty() ? "No matching items." : " ");
                }
                finish();
                updateButtons();
            }
            case "state" -> {
                boolean statusRefresh = "status".equals(operation);
                State parsed = parseState(fields, pendingStandardXp);
                // An unparsable state frame leaves the request pending, so the timeout eventually
                // clears it.
                if (parsed == null) {
                    return;
                }
                // A new token means a new server session, so search rows tied to the old one are
                // cleared.
                boolean sessionChanged = state == null || !state.token.equals(parsed.token);
                finish();
                if (sessionChanged) {
                    results.clear();
                }
                state = parsed;
                // A periodic poll leaves the XP field and the feedback text alone so the user's
                // input and the last message survive.
                if (!statusRefresh) {
                    xp.setText(state.xp == 0 ? "" : Integer.toString(state.xp));
                    setFeedback("Settings updated.");
                }
                render();
            }
            // The server's text is shown verbatim, then status is requested to pick up the result;
            // finish has just freed the slot, so refresh runs unless a search is waiting.
            case "ok", "error" -> {
                finish();
                setFeedback(fields);
                render();
                refresh();
            }
            case "off" -> {
                finish();
                state = null;
                results.clear();
                // render keeps this text while logged in, because it only replaces a status that
                // does not start with "Disabled", or when logged out or a state exists.
                status.setText("Disabled by the world owner.");
                setFeedback(" ");
                render();
            }
            // This does not finish the request; it expects the "state" frame with the same number
            // to follow. A value that cannot be formatted becomes null, which renders as
            // "Standard".
            case "xp-base" -> pendingStandardXp = formatStandardXp(fields);
            default -> {
            }
        }
    }

    /**
     * Turns two positive finite rates into display text: "1.0 1.0" becomes "1× (Standard)" and
     * "5.0 2.5" becomes "C 5× / S 2.5×", with a trailing ".0" dropped.
     */
    private static String formatStandardXp(String value) {
        String[] split = value.split(" ");
        if (split.length != 2) {
            return null;
        }
        try {
            double combat = Double.parseDouble(split[0]);
            double skilling = Double.parseDouble(split[1]);
            if (!Double.isFinite(combat) || !Double.isFinite(skilling) || combat <= 0 || skilling <= 0) {
                return null;
            }
            String combatText = Double.toString(combat).replaceFirst("\\.0$", "") + "×";
            String skillingText = Double.toString(skilling).replaceFirst("\\.0$", "") + "×";
            return combat == skilling ? combatText + " (Standard)" : "C " + combatText + " / S " + skillingText;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static State parseState(String fields, String standardXp) {
        String[] value = fields.split(" ");
        // Seven fields are required: a 36-character token of lowercase hex digits and hyphens,
        // damage in tenths, xp, prayer flag, run flag, pack bitmask and owner damage.
        if (value.length != 7 || !value[0].matches("[a-f0-9-]{36}")) {
            return null;
        }
        try {
            int damage = Integer.parseInt(value[1]);
            int xp = Integer.parseInt(value[2]);
            int packs = Integer.parseInt(value[5]);
            int ownerDamage = Integer.parseInt(value[6]);
            // Owner damage is only parsed, not range-checked. For example, "15 0 1 0 5 0" after
            // the token means 1.5× damage, standard XP, prayer on, run off, and packs 0 and 2
            // (mask 5) available.
            if (damage < 10 || damage > 20 || xp < 0 || xp > 100 || packs < 0 || packs > 7
                || !value[3].matches("[01]") || !value[4].matches("[01]")) {
                return null;
            }
            return new State(value[0], damage, xp, "1".equals(value[3]), "1".equals(value[4]), packs, ownerDamage, standardXp);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void render() {
        // While installingState is set, the damage listener ignores the selection changes made
        // below.
        installingState = true;
        if (!loggedIn) {
            status.setText("Log in to use developer tools.");
        } else if (state != null) {
            status.setText("Active for this session");
        } else if (!status.getText().startsWith("Disabled")) {
            status.setText("Waiting for world status…");
        }
        status.setForeground(state == null ? PreviewTheme.MUTED : PreviewTheme.GOLD);
        activeXp.setToolTipText("Base XP before bonuses. C = combat, S = skilling.");
        if (state == null) {
            damage.setSelectedIndex(0);
            damage.setToolTipText(null);
            activeDamage.setText("Active damage: —");
            xp.setText("");
            activeXp.setText("Active XP: —");
            prayer.setText("Unlimited Prayer · —");
            run.setText("Unlimited Run Energy · —");
        } else {
            // The server's damage value minus 10 gives the entry index, which parseState keeps
            // within 0 to 10.
            damage.setSelectedIndex(state.damage - 10);
            damage.setToolTipText(state.ownerDamage > 0 ? "Owner Godmode is active: " + state.ownerDamage + "×" : null);
            // A positive owner value overrides the shown active damage, while the combo still
            // shows the player's own choice.
            String activeDamageText = state.ownerDamage > 0 ? state.ownerDamage + "× (owner)" : damage.getItemAt(state.damage - 10);
            activeDamage.setText("Active damage: " + activeDamageText);
            // A focused XP field is not overwritten, so a poll cannot erase a number the user is
            // typing.
            if (!xp.hasFocus()) {
                xp.setText(state.xp == 0 ? "" : Integer.toString(state.xp));
            }
            // An XP of 0 means the standard rate: the text from "xp-base" if one came with the
            // state, otherwise "Standard".
            String activeXpText = state.xp == 0 ? state.standardXp == null ? "Standard" : state.standardXp : state.xp + "×";
            activeXp.setText("Active XP: " + activeXpText);
            prayer.setText("Unlimited Prayer · " + (state.prayer ? "ON" : "OFF"));
            run.setText("Unlimited Run Energy · " + (state.run ? "ON" : "OFF"));
            prayer.setToolTipText("Unlimited Prayer stops ordinary prayer drain.");
            run.setToolTipText("Unlimited Run Energy stops the cost of running.");
        }
        prayer.setSelected(state != null && state.prayer);
        run.setSelected(state != null && state.run);
        installingState = false;
        updateButtons();
    }

    private void updateButtons() {
        // Controls are usable when a state is known and either nothing is pending or only a status
        // poll is pending, because change supersedes a poll.
        boolean ready = state != null && (pending == 0 || "status".equals(operation));
        for (int i = 0; i < packs.length; i++) {
            // Pack i is available when bit i of the mask is set, so mask 6 enables the combat and
            // skilling packs but not supplies.
            boolean available = state != null && (state.packs & (1 << i)) != 0;
            packs[i].setEnabled(ready && available);
            packs[i].setToolTipText(available ? PACK_HINTS[i] : "Template not yet available");
        }
        // The query field stays enabled during requests so typing can continue; search waits on
        // the debounce until the slot is free.
        query.setEnabled(state != null);
        resultsList.setEnabled(ready);
        quantity.setEnabled(ready);
        send.setEnabled(ready && resultsList.getSelectedValue() != null);
        damage.setEnabled(ready);
        xp.setEnabled(ready);
        setXp.setEnabled(ready);
        standardXp.setEnabled(ready);
        prayer.setEnabled(ready);
        run.setEnabled(ready);
        reset.setEnabled(ready);
    }

    private void setFeedback(String message) {
        feedback.setText(message);
        // Callers pass " " to clear the message; the blank text hides the area so it takes no
        // space.
        feedback.setVisible(!message.isBlank());
        if (feedback.getParent() instanceof JComponent parent) {
            // Wrapped text changes the card's preferred height, so its maximum height is
            // recomputed here; otherwise the layout would keep the height it had when the card was
            // added.
            limitHeight(parent);
        }
        revalidate();
        feedback.setToolTipText(message);
    }

    private static JPanel section(String title) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        JLabel heading = new JLabel(title);
        heading.setForeground(PreviewTheme.GOLD);
        heading.setFont(heading.getFont().deriveFont(Font.BOLD));
        addBlock(panel, heading);
        panel.add(Box.createVerticalStrut(4));
        return panel;
    }

    /**
     * BoxLayout stretches children up to their maximum size, so capping the height at the
     * preferred height keeps the full width without vertical stretching.
     */
    private static void addBlock(JPanel parent, JComponent child) {
        child.setAlignmentX(Component.LEFT_ALIGNMENT);
        limitHeight(child);
        parent.add(child);
    }

    private static void limitHeight(JComponent child) {
        // The cap is computed once from the current preferred size, so a component whose content
        // later grows must be capped again, as setFeedback does for the status card.
        child.setMaximumSize(new Dimension(Integer.MAX_VALUE, child.getPreferredSize().height));
    }

    private static JLabel label(String text) {
        JLabel label = new JLabel(text);
        label.setForeground(PreviewTheme.TEXT);
        return label;
    }

    /**
     * A new panel is built for every paint call of the list, and the selected row gets a
     * border-coloured background with a gold name.
     */
    private static JPanel searchResult(ItemRow item, boolean selected) {
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        panel.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
        panel.setBackground(selected ? PreviewTheme.BORDER : PreviewTheme.BACKGROUND);
        JLabel image = new JLabel(item.image == null ? null : new Icon() {
            private static final int SIZE = 24;
            // The icon is drawn 27 pixels wide (24 plus 24 / 8) by 24 high, so the item image is
            // stretched slightly wider than it is tall.
            private static final int WIDTH = SIZE + SIZE / 8;

            @Override
            public int getIconWidth() {
                return WIDTH;
            }

            @Override
            public int getIconHeight() {
                return SIZE;
            }

            @Override
            public void paintIcon(Component component, Graphics graphics, int x, int y) {
                graphics.drawImage(item.image, x, y, WIDTH, SIZE, component);
            }
        });
        image.setPreferredSize(new Dimension(27, 28));
        panel.add(image, BorderLayout.WEST);
        JPanel text = new JPanel(new BorderLayout());
        text.setOpaque(false);
        JLabel name = label(item.name);
        if (selected) {
            name.setForeground(PreviewTheme.GOLD);
        }
        name.setFont(name.getFont().deriveFont(12f));
        text.add(name, BorderLayout.CENTER);
        JLabel id = label("#" + item.id);
        id.setFont(id.getFont().deriveFont(11f));
        id.setForeground(PreviewTheme.MUTED);
        text.add(id, BorderLayout.SOUTH);
        panel.add(text, BorderLayout.CENTER);
        return panel;
    }

    private static JButton button(String text) {
        return styleButton(new JButton(text));
    }

    private static JButton toggleButton(String text) {
        return styleButton(new JButton(text) {
            @Override
            protected void paintBorder(Graphics graphics) {
                // Selected buttons get an extra gold outline inset by 1.5 pixels; the corner arc
                // equals the inner height, so both ends are fully rounded.
                super.paintBorder(graphics);
                if (!isSelected()) {
                    return;
                }
                Graphics2D g = (Graphics2D) graphics.create();
                g.setColor(PreviewTheme.GOLD);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                float arc = getHeight() - 3f;
                g.draw(new RoundRectangle2D.Float(1.5f, 1.5f, getWidth() - 3f, arc, arc, arc));
                g.dispose();
            }
        });
    }

    private static JButton styleButton(JButton button) {
        button.setBackground(PreviewTheme.CARD);
        button.setForeground(PreviewTheme.TEXT);
        button.setMargin(new Insets(4, 7, 4, 7));
        button.putClientProperty("JButton.buttonType", "roundRect");
        return button;
    }

    private static JPanel row(Component label, Component control) {
        JPanel row = new JPanel(new BorderLayout(3, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.add(label, BorderLayout.CENTER);
        row.add(control, BorderLayout.EAST);
        return row;
    }

    private static BufferedImage icon() {
        // Draws a 24-pixel gold toolbar icon of two angle brackets around a slash.
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(PreviewTheme.GOLD);
        g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolyline(new int[]{8, 3, 8}, new int[]{7, 12, 17}, 3);
        g.drawLine(14, 5, 10, 19);
        g.drawPolyline(new int[]{16, 21, 16}, new int[]{7, 12, 17}, 3);
        g.dispose();
        return image;
    }

    /**
     * The image is null only for the prototype row used for sizing.
     */
    private record ItemRow(int id, String name, AsyncBufferedImage image) {
    }

    /**
     * An immutable snapshot of one "state" frame; the token identifies the server session and is
     * sent first in every command that changes anything.
     */
    private record State(
        String token, int damage, int xp, boolean prayer, boolean run, int packs, int ownerDamage, String standardXp
    ) {
    }
}
