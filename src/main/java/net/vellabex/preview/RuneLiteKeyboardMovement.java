/*
 * Lets the player walk with bound keys once the game server answers a support probe with a permit.
 * The key dispatcher sees every AWT key event first. It turns bound presses into single-step
 * requests, or into held-run requests when the server supports them, and queues them for the
 * client thread. Each render takes a Frame snapshot, which the dispatcher reads, and also drives
 * the probe and the chatbox prompt swap. A generation counter and the permit string are shared
 * across the AWT, client and Swing threads. Any work queued under an older generation or permit is
 * dropped, so a reset always wins over work already in flight.
 */
package net.vellabex.preview;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.config.Keybind;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.events.ProfileChanged;
import net.runelite.client.game.chatbox.ChatboxPanelManager;
import net.runelite.client.input.KeyListener;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.plugins.keyremapping.OsastraChatInput;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;

/** Keyboard movement, enabled once the server answers the support probe. */
public final class RuneLiteKeyboardMovement implements KeyEventDispatcher {
    /**
     * Prefix for every request built by send, so a probe reads "osakm1 hello2 " followed by the
     * nonce.
     */
    private static final String COMMAND = "osakm1 ";
    /**
     * The whole console line must match: a version digit, the nonce this client sent, and the
     * permit the server grants.
     */
    private static final Pattern HELLO =
            Pattern.compile("@osakm([12]) ([0-9a-f]{16}) ([0-9a-f]{16})");
    private static final String PROMPT = "Press Enter to Chat...";
    /**
     * Read and set only inside SwingUtilities.invokeLater, so only one retry timer chain is ever
     * started per JVM.
     */
    private static boolean scheduled;

    private final Client client;
    private final ClientThread thread;
    private final KeyboardMovementSettings settings;
    private final KeyboardMovementPanel panel;
    private final PluginManager plugins;
    private final ChatboxPanelManager chatbox;
    private final Supplier<RuneLiteTeleportMenu> teleport;
    private final Supplier<RuneLitePresetManager> presets;
    /**
     * Bumped by invalidate; steps and held intents record the value they were made under and are
     * ignored once it moves on.
     */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Holds at most one unsent Step; later presses overwrite it before the client thread runs, so
     * a burst of presses sends only the newest.
     */
    private final AtomicReference<Step> pending = new AtomicReference<>();
    private final KeyboardMovementKeys keys = new KeyboardMovementKeys();
    private final KeyboardMovementHold hold = new KeyboardMovementHold();
    private volatile KeyboardMovementSettings.Bindings bindings;
    /**
     * Rebuilt on every BeforeRender and read by the key dispatcher, so key handling never has to
     * query the client off its own thread.
     */
    private volatile Frame frame;
    private volatile boolean typing;
    /**
     * Server-issued token echoed in every movement request; null until reply accepts an answer,
     * and cleared on logout or when the feature is disabled.
     */
    private volatile String permit;
    private volatile boolean supportsHeldRun;

    private volatile String status = "Log in to check server support.";
    /**
     * Sixteen lowercase hex characters, matching HELLO's second group; null means no probe has
     * started for this login.
     */
    private volatile String nonce;
    private long probeTime;
    private int probes;
    /**
     * The chat widget whose text was swapped, paired with the text before and after the swap so
     * restorePrompt can undo it.
     */
    private Widget prompted;
    private String originalText;
    private String promptText;

    /** Retries every second until a config profile is loaded and registration succeeds. */
    public static void install(
            Client client,
            ClientThread thread,
            EventBus bus,
            ConfigManager config,
            ClientToolbar toolbar,
            PluginManager plugins,
            ChatboxPanelManager chatbox,
            Supplier<RuneLiteTeleportMenu> teleport,
            Supplier<RuneLitePresetManager> presets) {
        // The scheduled check runs on the Swing thread, so two install calls cannot both pass it.
        SwingUtilities.invokeLater(() -> {
            if (scheduled) return;
            scheduled = true;
            RuneLiteDropTables.whenClientShowing((Component) client, () -> {
                // A Swing timer fires on the Swing thread; it keeps firing once a second until
                // construction and registration both succeed.
                Timer timer = new Timer(1000, null);
                timer.addActionListener(event -> {
                    // No config profile yet means settings cannot be read, so this tick is
                    // skipped.
                    if (config.getProfile() == null) return;
                    try {
                        new RuneLiteKeyboardMovement(
                                        client, thread, config, plugins, chatbox, teleport, presets)
                                .register(bus, toolbar);
                        // Stopped only after register returns; if register throws, it has already
                        // undone its own listeners, so the next tick starts clean.
                        timer.stop();
                    } catch (RuntimeException exception) {
                        System.err.println(
                                "[VellaBex] Keyboard Movement startup will retry: " + exception);
                    }
                });
                // A zero initial delay makes the first attempt happen immediately rather than
                // after one second.
                timer.setInitialDelay(0);
                timer.start();
            });
        });
    }

    /**
     * Reads the bindings and pushes the first status to the panel before any listener exists.
     */
    private RuneLiteKeyboardMovement(
            Client client,
            ClientThread thread,
            ConfigManager config,
            PluginManager plugins,
            ChatboxPanelManager chatbox,
            Supplier<RuneLiteTeleportMenu> teleport,
            Supplier<RuneLitePresetManager> presets) {
        this.client = client;
        this.thread = thread;
        this.plugins = plugins;
        this.chatbox = chatbox;
        this.teleport = teleport;
        this.presets = presets;
        settings = new KeyboardMovementSettings(config);
        bindings = settings.read();
        panel = new KeyboardMovementPanel(settings);
        redraw();
    }

    /**
     * Attaches focus, key and event-bus listeners plus the sidebar button. If any step throws, all
     * of them are removed and the exception is rethrown for install to retry.
     */
    private void register(EventBus bus, ClientToolbar toolbar) {
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        NavigationButton navigation =
                NavigationButton.builder()
                        .tooltip("Keyboard Movement")
                        .icon(KeyboardMovementPanel.icon())
                        .priority(8)
                        .panel(panel)
                        .build();
        // Cancels an in-progress key capture as soon as permanent focus moves to a component
        // outside the panel.
        PropertyChangeListener focusChange =
                event -> {
                    if (panel.capture() != null
                            && event.getNewValue() instanceof Component focused
                            && !SwingUtilities.isDescendingFrom(focused, panel)) {
                        panel.cancelCapture();
                    }
                };
        // Losing canvas focus can hide key releases, so held movement and queued steps are
        // discarded.
        FocusAdapter canvasFocus =
                new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent event) {
                        invalidate();
                    }
                };
        List<EventBus.Subscriber> subscribers = new ArrayList<>();
        try {
            client.getCanvas().addFocusListener(canvasFocus);
            // As a KeyEventDispatcher this object sees key events before any component, and
            // returning true stops further delivery.
            manager.addKeyEventDispatcher(this);
            manager.addPropertyChangeListener("permanentFocusOwner", focusChange);
            subscribers.add(
                    bus.register(
                            ConfigChanged.class,
                            event -> {
                                if (KeyboardMovementSettings.GROUP.equals(event.getGroup())) reload();
                            },
                            0));
            subscribers.add(
                    bus.register(
                            ProfileChanged.class,
                            event -> {
                                reload();
                                SwingUtilities.invokeLater(panel::cancelCapture);
                            },
                            0));
            subscribers.add(
                    bus.register(
                            GameStateChanged.class,
                            event -> {
                                // Loading and logged-in states keep the nonce and permit, so a
                                // scene load does not re-probe. Any other state forgets both, and
                                // the next login probes afresh.
                                invalidate();
                                frame = null;
                                if (event.getGameState() != GameState.LOADING
                                        && event.getGameState() != GameState.LOGGED_IN) {
                                    nonce = null;
                                    permit = null;
                                    setStatus("Log in to check server support.");
                                }
                            },
                            0));
            subscribers.add(bus.register(BeforeRender.class, event -> refreshFrame(), 0));
            subscribers.add(
                    bus.register(GameTick.class, event -> repeatHeldMovement(), 0));
            subscribers.add(bus.register(ScriptCallbackEvent.class, this::chatScript, 0));
            // Priority 1000, not 0, so this handler sees probe answers and blanks them ahead of
            // the default-priority subscribers.
            subscribers.add(bus.register(ChatMessage.class, this::reply, 1000));
            toolbar.addNavigation(navigation);
        } catch (RuntimeException exception) {
            // Rollback removes everything, including listeners that were never added.
            client.getCanvas().removeFocusListener(canvasFocus);
            manager.removeKeyEventDispatcher(this);
            manager.removePropertyChangeListener("permanentFocusOwner", focusChange);
            subscribers.forEach(bus::unregister);
            toolbar.removeNavigation(navigation);
            throw exception;
        }
    }

    /**
     * A new Bindings is read and pending work discarded. When the feature is now off, the permit
     * is dropped on the client thread so turning it back on triggers a fresh probe.
     */
    private void reload() {
        bindings = settings.read();
        invalidate();
        thread.invokeLater(
                () -> {
                    if (!bindings.enabled()) {
                        nonce = null;
                        permit = null;
                        restorePrompt();
                    }
                });
        redraw();
    }

    /**
     * Besides the generation bump, typing is reset, so after a reset the next Enter opens chat
     * again.
     */
    private void invalidate() {
        generation.incrementAndGet();
        pending.set(null);
        hold.clear();
        typing = false;
    }

    /**
     * Panel updates must run on the Swing thread, so calls from other threads re-post themselves
     * there.
     */
    private void redraw() {
        if (SwingUtilities.isEventDispatchThread()) panel.update(bindings, status);
        else SwingUtilities.invokeLater(this::redraw);
    }

    /**
     * Identical text returns early, so calling this every frame does not flood the Swing queue
     * with redraws.
     */
    private void setStatus(String text) {
        if (text.equals(status)) return;
        status = text;
        redraw();
    }

    /**
     * Clears the Frame and restores the chat text whenever there is no logged-in local player.
     * Otherwise it rebuilds the Frame, cancels held movement while chat is not ready, a remap drop
     * is positive or a draft exists, and keeps the chat prompt in step with ownsChat.
     */
    private void refreshFrame() {
        if (client.getGameState() != GameState.LOGGED_IN || client.getLocalPlayer() == null) {
            frame = null;
            restorePrompt();
            return;
        }
        Scene scene = scene();
        boolean ready = chatReady();
        int drop = OsastraChatInput.typing(plugins);
        boolean draft = hasDraft();
        frame = new Frame(client.getCameraYawTarget(), scene, client.getLocalPlayer().getLocalLocation(), ready, drop, draft);
        if (!ready || drop > 0 || draft) hold.clear();
        if (!ready) typing = false;
        if (ownsChat() && ready) showPrompt();
        else restorePrompt();
        // Runs every frame, but checkSupport returns at once while disabled, once permitted, or
        // between probes.
        checkSupport();
    }

    /**
     * Trace for one nonce: probe 0 goes out at once (0 * 2 s gap), probe 1 at least 2 s after the
     * first, probe 2 at least 4 s after it. probes then equals 3 and no more are sent. A 3 s Swing
     * timer reports unavailability if no answer has arrived by then.
     */
    private void checkSupport() {
        if (!bindings.enabled() || permit != null) return;
        long now = System.nanoTime();
        if (nonce == null) {
            // Dashes removed and cut to 16, so it fits the [0-9a-f]{16} group reply expects.
            nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            probeTime = now;
            probes = 0;
            setStatus("Checking server support…");
        }
        // Up to three probes, two seconds apart; retries also send the older hello.
        if (probes == 3 || now - probeTime < probes * 2_000_000_000L) return;
        String current = nonce;
        // True for the second and third probes only, since the post-increment compares the old
        // count.
        boolean retry = probes++ > 0;
        thread.invokeLater(
                () -> {
                    // Checked again on the client thread, because logout, disable or an answer may
                    // have arrived after scheduling.
                    if (!current.equals(nonce)
                            || !bindings.enabled()
                            || permit != null
                            || client.getGameState() != GameState.LOGGED_IN) {
                        return;
                    }
                    send("hello2 " + current);
                    if (retry) send("hello " + current);
                });
        if (probes == 3) {
            SwingUtilities.invokeLater(
                    () -> {
                        Timer timeout =
                                new Timer(
                                        3000,
                                        event -> {
                                            // The nonce is compared too, so a timeout from an
                                            // earlier login cannot overwrite the status of a newer
                                            // probe.
                                            if (current.equals(nonce) && permit == null) {
                                                setStatus(
                                                        "Keyboard movement is unavailable on this"
                                                                + " server.");
                                            }
                                        });
                        timeout.setRepeats(false);
                        timeout.start();
                    });
        }
    }

    /**
     * Captures the world view, scene object, base coordinates and plane, so a later equals check
     * tells whether the player changed region or plane.
     */
    private Scene scene() {
        WorldView view = client.getLocalPlayer().getWorldView();
        return new Scene(view, view.getScene(), view.getBaseX(), view.getBaseY(), view.getPlane());
    }

    /**
     * Only console messages that fully match HELLO are handled. Matching lines are blanked even
     * when stale, so probe answers never show in chat. Only the current nonce is accepted. A
     * different permit first invalidates held and queued work, and version 2 turns on held
     * running.
     */
    private void reply(ChatMessage message) {
        if (message.getType() != ChatMessageType.CONSOLE || message.getMessage() == null) return;
        Matcher match = HELLO.matcher(message.getMessage());
        if (!match.matches()) return;
        if (message.getMessageNode() != null) message.getMessageNode().setValue("");
        if (!bindings.enabled() || !match.group(2).equals(nonce)) return;
        String reported = match.group(3);
        if (!reported.equals(permit)) invalidate();
        supportsHeldRun = "2".equals(match.group(1));
        permit = reported;
        setStatus(supportsHeldRun ? "On" : "On (single steps)");
    }

    private void send(String request) {
        // Runs client script 49 with the prefixed command string and allows it to send packets.
        client.createScriptEventBuilder(49, COMMAND + request).build().setCanSendPackets(true).run();
    }

    /**
     * Movement keys are honoured only when the chatbox has a key listener and nothing else takes
     * keyboard input. That means no focused input field, no chatbox panel input, no listed dialog
     * or search widget, no raw-id widget listed below, and no preset or teleport overlay that
     * blocks movement.
     */
    private boolean chatReady() {
        // Packed chatbox widget id (group 162, child 0).
        Widget shell = client.getWidget(10616832);
        return shell != null
                && shell.getOnKeyListener() != null
                && client.getFocusedInputFieldWidget() == null
                && chatbox.getCurrentInput() == null
                && !visible(WidgetInfo.CHATBOX_FULL_INPUT)
                && !visible(WidgetInfo.DIALOG_OPTION)
                && !visible(WidgetInfo.DIALOG_NPC_TEXT)
                && !visible(WidgetInfo.DIALOG_PLAYER_TEXT)
                && !visible(WidgetInfo.DIALOG_SPRITE)
                && !visible(WidgetInfo.CHATBOX_GE_SEARCH_RESULTS)
                && !(visible(38993978) && client.getVarcIntValue(190) == 1)
                && !visible(10223616)
                && !visible(57344000)
                && !overlayOpen();
    }

    private boolean visible(WidgetInfo info) {
        return visible(info.getPackedId());
    }

    /**
     * A missing widget counts as not visible, the same as a hidden one.
     */
    private boolean visible(int id) {
        Widget widget = client.getWidget(id);
        return widget != null && !widget.isHidden();
    }

    private boolean overlayOpen() {
        return activeOverlay() != null;
    }

    /**
     * Preset manager is asked first, so it receives key events when both it and the teleport menu
     * block movement.
     */
    private KeyListener activeOverlay() {
        RuneLitePresetManager presets = this.presets.get();
        if (presets != null && presets.keyboardMovementBlocked()) return presets;
        RuneLiteTeleportMenu teleport = this.teleport.get();
        if (teleport != null && teleport.keyboardMovementBlocked()) return teleport;
        return null;
    }

    /**
     * A null or empty string counts as no draft.
     */
    private boolean hasDraft() {
        String draft = client.getVarcStrValue(335);
        return draft != null && !draft.isEmpty();
    }

    /**
     * Chat is taken over only with a permit, a Frame, a negative remap value, no active typing and
     * no draft.
     */
    private boolean ownsChat() {
        Frame current = frame;
        return bindings.enabled()
                && permit != null
                && current != null
                && current.remapping() < 0
                && !typing
                && !current.draft();
    }

    /**
     * Handles two chat script callbacks. setChatboxInput re-applies the prompt after the script
     * rewrites the input line. blockChatInput sets the top int on the script stack to 1. Both act
     * only when this object owns chat and the fresh typing value is negative.
     */
    private void chatScript(ScriptCallbackEvent event) {
        String name = event.getEventName();
        boolean block = "blockChatInput".equals(name);
        if (!block && !"setChatboxInput".equals(name)) return;
        if (!ownsChat()
                || hasDraft()
                || !chatReady()
                || OsastraChatInput.typing(plugins) >= 0) return;
        if (!block) showPrompt();
        else if (client.getIntStackSize() > 0)
            client.getIntStack()[client.getIntStackSize() - 1] = 1;
    }

    private void showPrompt() {
        Widget chat = client.getWidget(WidgetInfo.CHATBOX_INPUT);
        if (chat == null || chat.isHidden()) {
            restorePrompt();
            return;
        }
        // Already showing the prompt on the same widget, so no change is needed.
        if (chat == prompted && chat.getText().equals(promptText)) return;
        restorePrompt();
        String text = chat.getText();
        int marker = text.indexOf(':');
        // Text without a colon is left alone and prompted stays null, so restorePrompt has nothing
        // to undo.
        if (marker < 0) return;
        prompted = chat;
        originalText = text;
        // Keeps everything up to the first colon. For example "Name: hi*" becomes "Name: Press
        // Enter to Chat...".
        promptText = text.substring(0, marker + 1) + " " + PROMPT;
        chat.setText(promptText);
    }

    private void restorePrompt() {
        // Restores only if the widget still shows the prompt, so text the game has since written
        // is kept.
        if (prompted != null && prompted.getText().equals(promptText)) prompted.setText(originalText);
        prompted = null;
    }

    /**
     * Returning true consumes the event. Typed and released events go to this object's key
     * tracking and then any overlay. A press is checked in order against tracked keys, then panel
     * key capture, then canvas overlays, then the chat toggles, and finally a movement binding
     * that queues a Step.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getID() == KeyEvent.KEY_TYPED) {
            if (keys.typedOwned()) return true;
            return routeOverlay(event);
        }
        KeyboardMovementKeys.Key input = KeyboardMovementKeys.Key.from(event);
        if (event.getID() == KeyEvent.KEY_RELEASED) {
            hold.release(input, System.nanoTime());
            if (keys.released(input)) return true;
            return routeOverlay(event);
        }
        if (event.getID() != KeyEvent.KEY_PRESSED) return false;
        Boolean owned = keys.pressed(input);
        // A non-null answer from keys.pressed settles the press; if it is false, the overlay may
        // still claim it.
        if (owned != null) return owned || routeOverlay(event);
        Component component = event.getComponent();
        KeyboardMovementSettings.Direction capture = panel.capture();
        if (capture != null
                && panel.isShowing()
                && SwingUtilities.isDescendingFrom(component, panel)) {
            keys.own(input);
            capture(capture, event);
            return true;
        }
        if (component != client.getCanvas()) return false;
        if (routeOverlay(event)) return true;
        // Token taken before the checks, so an invalidate during handling makes this Step stale
        // rather than current.
        long token = generation.get();
        Frame current = frame;
        if (current == null
                || !current.chatReady()
                || !bindings.enabled()
                || permit == null) return false;
        int drop = OsastraChatInput.typing(plugins);
        int key = event.getKeyCode();
        // Keys that start or submit chat stop any held run before anything else.
        if (key == KeyEvent.VK_ENTER || key == KeyEvent.VK_SLASH || key == KeyEvent.VK_COLON) {
            hold.clear();
        }
        if (drop < 0) {
            if (key == KeyEvent.VK_ENTER
                    || key == KeyEvent.VK_ESCAPE && (typing || current.draft())) {
                // Enter with no typing and no draft opens typing and is consumed. Enter while
                // typing closes it and passes through so the game sends the line. Escape closes
                // and clears the draft, and is consumed.
                boolean open = key == KeyEvent.VK_ENTER && !typing && !current.draft();
                typing = open;
                thread.invokeLater(this::restorePrompt);
                if (key == KeyEvent.VK_ESCAPE) {
                    thread.invokeLater(() -> client.setVarcStrValue(335, ""));
                }
                if (!open && key != KeyEvent.VK_ESCAPE) return false;
                keys.own(input);
                return true;
            }
            // Slash and colon enter typing mode but still reach the game so the character is
            // typed.
            if (key == KeyEvent.VK_SLASH || key == KeyEvent.VK_COLON) {
                typing = true;
                thread.invokeLater(this::restorePrompt);
                return false;
            }
        }
        if (typing || current.draft() || drop > 0) return false;
        KeyboardMovementSettings.Direction direction = bindings.match(event);
        if (direction == null) return false;
        keys.own(input);
        KeyboardMovementHold.Intent intent =
                supportsHeldRun ? hold.start(input, direction, token, System.nanoTime()) : null;
        Step pressed =
                new Step(current, direction.compassSector(current.compassYaw()), token, permit,
                        intent != null && intent.continuesRun() ? intent : null);
        // Only the press that finds the slot empty schedules a client-thread task; later presses
        // just replace the queued Step.
        if (pending.getAndSet(pressed) == null) {
            thread.invoke(
                    () -> {
                        Step next = pending.getAndSet(null);
                        if (next != null) step(next);
                    });
        }
        return true;
    }

    /**
     * Forwards canvas key events to the blocking overlay only while enabled and permitted, and
     * reports the event as owned if the overlay consumed it.
     */
    private boolean routeOverlay(KeyEvent event) {
        if (event.getComponent() != client.getCanvas()) return false;
        KeyListener overlay = activeOverlay();
        if (overlay == null || !bindings.enabled() || permit == null) return false;
        switch (event.getID()) {
            case KeyEvent.KEY_TYPED -> overlay.keyTyped(event);
            case KeyEvent.KEY_PRESSED -> overlay.keyPressed(event);
            case KeyEvent.KEY_RELEASED -> overlay.keyReleased(event);
            default -> {
                return false;
            }
        }
        return event.isConsumed();
    }

    /**
     * Escape cancels capture. A rejected key keeps capture open and shows the reason. An accepted
     * key ends capture and stores the binding.
     */
    private void capture(KeyboardMovementSettings.Direction direction, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            panel.cancelCapture();
            return;
        }
        String refusal = KeyboardMovementSettings.rejection(direction, event, bindings);
        if (refusal != null) {
            panel.feedback(refusal);
            return;
        }
        panel.cancelCapture();
        settings.bind(direction, new Keybind(event));
    }

    /**
     * Runs each game tick; a queued Step wins, and the held run waits for a later tick.
     */
    private void repeatHeldMovement() {
        KeyboardMovementHold.Intent intent = hold.ready(generation.get(), System.nanoTime());
        if (intent != null && pending.get() == null) sendHeldMovement(intent, permit, frame);
    }

    /**
     * A stale generation or permit drops the request silently. Conditions that mean the player
     * stopped moving (logout, chat busy, drafting, no held-run support) clear the hold. A scene
     * change only skips this tick.
     */
    private void sendHeldMovement(KeyboardMovementHold.Intent intent, String observedPermit, Frame original) {
        if (generation.get() != intent.generation()
                || observedPermit == null
                || !observedPermit.equals(permit)) return;
        if (!bindings.enabled()
                || !supportsHeldRun
                || client.getGameState() != GameState.LOGGED_IN
                || client.getLocalPlayer() == null
                || !chatReady()
                || typing
                || hasDraft()
                || OsastraChatInput.typing(plugins) > 0) {
            hold.clear();
            return;
        }
        if (original == null || !original.scene().equals(scene())) return;
        // Recomputed from the current camera yaw, so turning the camera while holding changes the
        // run direction.
        int sector = intent.sector(client.getCameraYawTarget());
        if (generation.get() == intent.generation()
                && observedPermit.equals(permit)
                && hold.markRunning(intent)) {
            send("r " + sector + " " + observedPermit);
        }
    }

    /**
     * A press that continues a held run is sent as a run request. Otherwise a single "s" step is
     * sent, but only if nothing was invalidated, the permit is unchanged, the scene is the same
     * and chat is ready.
     */
    private void step(Step original) {
        Frame expected = original.frame();
        if (original.runHandoff() != null) {
            sendHeldMovement(original.runHandoff(), original.permit(), expected);
            return;
        }
        if (generation.get() != original.generation()
                || !bindings.enabled()
                || permit == null
                || !permit.equals(original.permit())
                || client.getGameState() != GameState.LOGGED_IN
                || client.getLocalPlayer() == null
                || !chatReady()
                || !expected.scene().equals(scene())) return;
        LocalPoint actual = client.getLocalPlayer().getLocalLocation();
        // The player must be within 2 scene tiles on each axis of where they stood at the press.
        // For example (50,50) then (53,50) differs by 3 in X, so the step is dropped.
        if (Math.abs(actual.getSceneX() - expected.location().getSceneX()) > 2
                || Math.abs(actual.getSceneY() - expected.location().getSceneY()) > 2) return;
        send("s " + original.sector() + " " + original.permit());
    }

    /**
     * Per-render snapshot read by the key dispatcher; remapping holds the value from
     * OsastraChatInput.typing.
     */
    private record Frame(
            int compassYaw,
            Scene scene,
            LocalPoint location,
            boolean chatReady,
            int remapping,
            boolean draft) {}

    /**
     * runHandoff is non-null only when the hold says the press continues an existing run.
     */
    private record Step(
            Frame frame,
            int sector,
            long generation,
            String permit,
            KeyboardMovementHold.Intent runHandoff) {}

    /**
     * Compared with record equals to detect a region or plane change between press and send.
     */
    private record Scene(
            WorldView view, Object scene, int baseX, int baseY, int plane) {}

}
