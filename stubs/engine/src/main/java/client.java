/* Stand-in for the game engine: the game client (canvas, client-thread loop, game state), with the game's server played through a console. */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.runelite.api.CameraFocusableEntity;
import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.ClientConfiguration;
import net.runelite.api.GameState;
import net.runelite.api.HashTable;
import net.runelite.api.IndexDataBase;
import net.runelite.api.IndexedSprite;
import net.runelite.api.MenuAction;
import net.runelite.api.MessageNode;
import net.runelite.api.Player;
import net.runelite.api.Point;
import net.runelite.api.ScriptEvent;
import net.runelite.api.SpritePixels;
import net.runelite.api.WidgetNode;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.events.NpcChanged;
import net.runelite.api.events.NpcSpawned;
import net.runelite.api.events.PostClientTick;
import net.runelite.api.events.ScriptCallbackEvent;
import net.runelite.api.events.ScriptPostFired;
import net.runelite.api.events.ScriptPreFired;
import net.runelite.api.events.WidgetClosed;
import net.runelite.api.hooks.Callbacks;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetConfigNode;
import net.runelite.api.widgets.WidgetInfo;

/**
 * Implements the client interface with a daemon client thread that, every 20 ms, runs queued
 * tasks, posts ClientTick, BeforeRender and PostClientTick to the host's callbacks around drawing
 * a frame, and posts a GameTick once 600 ms have passed while logged in. Console lines, read from
 * stdin or passed to console, are parsed by command into changes of game state, vars, widgets,
 * NPCs, the local player and chat; some of these post the matching events, and malformed input
 * prints a usage line. Canvas input reaches the host's mouse and key listeners first. What they
 * leave unconsumed can become a queued walk or chatbox key for the client thread. Each frame is
 * drawn into a back buffer, overlaid by the host, swapped to the front and copied to the canvas,
 * which also repaints from the front buffer. start throws if called a second time; entering
 * LOGGED_IN creates the world and the chatbox widgets, and going back to the login screen clears
 * them.
 */
public class client extends Container implements Client {
	/** The login background; setLoginScreen writes it. */
	public static SpritePixels kp;

	private static final int REVISION = 243, CYCLE_MS = 20, GAME_TICK_MS = 600;
	private static final int LOGIN_INDEX_ENCODER = 2070204491, LOGIN_INDEX_DECODER = -1968146077;
	private static final int CHATBOX = 10616832, CHAT_DRAFT = 335, TOP_LEVEL = 548;
	private static final String PLAYER_NAME = "Name";
	private static final Rectangle VIEWPORT = new Rectangle(4, 4, 512, 334), CHAT_AREA = new Rectangle(0, 338, 519, 165);
	private static final int START_X = 3222, START_Y = 3218;
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12), BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 13);
	private static final IndexDataBase SPRITE_INDEX = new IndexDataBase() {
	};
	private static final Pattern CHILD = Pattern.compile("(\\d+)(?:\\[(\\d+)])?"), ACTION = Pattern.compile("action(\\d+)");
	private static final String[] SYNTAX = {
		"state <GameState> [accountHash]", "loginindex <n>", "console <text>", "game <text>", "varp|varbit|varc <id> <n>", "varcstr <id> [text]",
		"open <group>", "close <group>",
		"widget <group> <child>[[<index>]] text|name|action<N> [text] / hidden|keylistener true|false / type|sprite|opacity|opmask <n> / parent <group>:<child>|<packedId>|-1 / bounds <x>,<y>,<w>,<h>",
		"script <id> [text]", "callback <name> [int...]",
		"npc <index> <id> <x> <y> [walk=<n>] [idle=<n>] [pose=<n>] [plane=<n>] [models=<a,b,...>] [configs=<a,b,...>]",
		"player <x> <y> [plane]", "instance true|false", "menu <option> <id> <param1> <MenuAction>", "camera <pitch> <yaw>"};
	private static final Callbacks NONE = new Callbacks() {
		@Override
		public void post(Object event) {
		}

		@Override
		public void tick() {
		}

		@Override
		public void drawOverlays(Graphics2D graphics) {
		}

		@Override
		public MouseEvent mouse(MouseEvent event) {
			return event;
		}

		@Override
		public MouseWheelEvent mouseWheel(MouseWheelEvent event) {
			return event;
		}

		@Override
		public KeyEvent key(KeyEvent event) {
			return event;
		}
	};

	/** The loaded jav_config; the host's start sets it. */
	public ClientConfiguration zd;

	/** Work for the client thread: console lines and input that reached the engine. */
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final Map<Integer, EngineWidget> widgets = new ConcurrentHashMap<>();
	private final Map<Integer, WidgetNode> open = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> varps = new ConcurrentHashMap<>(), varbits = new ConcurrentHashMap<>(), varcs = new ConcurrentHashMap<>();
	private final Map<Integer, String> varcStrings = new ConcurrentHashMap<>();
	private final ConcurrentLinkedDeque<String> chat = new ConcurrentLinkedDeque<>();
	private final int[] intStack = new int[1000];
	private final Canvas canvas = new Canvas() {
		{
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		}

		/** Canvas input goes through the host's listeners first; see mouse and key. */
		@Override
		protected void processEvent(AWTEvent event) {
			if (event instanceof MouseWheelEvent wheel) callbacks.mouseWheel(wheel);
			else if (event instanceof MouseEvent pointer) mouse(pointer);
			else if (event instanceof KeyEvent key) key(key);
			else super.processEvent(event);
		}

		@Override
		public void update(Graphics graphics) {
			paint(graphics);
		}

		@Override
		public void paint(Graphics graphics) {
			var image = front;
			if (image != null) graphics.drawImage(image, 0, 0, null);
		}
	};
	private volatile Callbacks callbacks = NONE;
	private volatile Thread thread;
	private volatile GameState state = GameState.STARTING;
	private volatile int world;
	private volatile long accountHash = -1;
	private volatile EngineWorld view;
	private volatile Point mouse = new Point(-1, -1);
	private volatile BufferedImage front;
	private volatile boolean fire = true;
	private volatile int pitch = 128, yaw, gameCycle;
	private volatile LocalPoint destination;
	private int intStackSize;
	private long tickTime;
	private BufferedImage back, background;
	private SpritePixels backgroundSource;

	public client() {
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(765, 503));
		canvas.setPreferredSize(new Dimension(765, 503));
		canvas.setBackground(Color.BLACK);
		canvas.setFocusable(true);
		canvas.setFocusTraversalKeysEnabled(false);
		add(canvas, BorderLayout.CENTER);
	}

	// ---- Host wiring and the client thread

	@Override
	public void setCallbacks(Callbacks callbacks) {
		this.callbacks = callbacks != null ? callbacks : NONE;
	}

	/** Starts the client thread on the world, and a console reader on stdin unless -Dengine.stdin=false. */
	@Override
	public void start(ClientConfiguration configuration, int world, String host) {
		if (thread != null) throw new IllegalStateException("The engine is already running");
		zd = configuration;
		this.world = world;
		tasks.add(() -> setState(GameState.LOGIN_SCREEN, null));
		var loop = new Thread(this::loop, "Client");
		loop.setDaemon(true);
		thread = loop;
		loop.start();
		if (!Boolean.parseBoolean(System.getProperty("engine.stdin", "true"))) return;
		var reader = new Thread(() -> {
			var input = new BufferedReader(new InputStreamReader(System.in));
			try {
				for (String line; (line = input.readLine()) != null; ) console(line);
			} catch (IOException e) {
				System.err.println("engine: console closed: " + e);
			}
		}, "Client console");
		reader.setDaemon(true);
		reader.start();
	}

	private void loop() {
		long next = System.nanoTime();
		tickTime = next;
		while (true) {
			try {
				cycle();
			} catch (RuntimeException | LinkageError e) {
				e.printStackTrace();
			}
			next += CYCLE_MS * 1_000_000L;
			long wait = next - System.nanoTime();
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				} catch (InterruptedException e) {
					return;
				}
			} else next = System.nanoTime();
		}
	}

	private void cycle() {
		for (Runnable task; (task = tasks.poll()) != null; ) task.run();
		var host = callbacks;
		host.tick();
		host.post(new ClientTick());
		host.post(new BeforeRender());
		draw(host);
		host.post(new PostClientTick());
		long now = System.nanoTime();
		if (state == GameState.LOGGED_IN && now - tickTime >= GAME_TICK_MS * 1_000_000L) {
			tickTime = now;
			host.post(new GameTick());
		}
		gameCycle++;
	}

	/** Runs a console line on the client thread: at once when called there (or before start), else queued, waiting until it ran. */
	public void console(String line) {
		if (line == null || line.isBlank()) return;
		var loop = thread;
		if (loop == null || Thread.currentThread() == loop) {
			command(line);
			return;
		}
		var done = new CountDownLatch(1);
		tasks.add(() -> {
			try {
				command(line);
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- Drawing

	private void draw(Callbacks host) {
		int w = canvas.getWidth(), h = canvas.getHeight();
		if (w <= 0 || h <= 0) {
			w = 765;
			h = 503;
		}
		if (back == null || back.getWidth() != w || back.getHeight() != h) back = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		var g = back.createGraphics();
		try {
			var current = state;
			if (current == GameState.LOGIN_SCREEN || current == GameState.LOGIN_SCREEN_AUTHENTICATOR) drawLogin(g, w, h);
			else if (current == GameState.LOGGED_IN) drawGame(g, w, h);
			else {
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, w, h);
				g.setColor(Color.WHITE);
				g.setFont(BOLD);
				centre(g, current.name(), w / 2, h / 2);
			}
		} finally {
			g.dispose();
		}
		var overlays = back.createGraphics();
		try {
			host.drawOverlays(overlays);
		} finally {
			overlays.dispose();
		}
		var drawn = back;
		back = front;
		front = drawn;
		if (!canvas.isDisplayable()) return;
		var screen = canvas.getGraphics();
		if (screen == null) return;
		try {
			screen.drawImage(drawn, 0, 0, null);
		} finally {
			screen.dispose();
		}
	}

	private void drawLogin(Graphics2D g, int w, int h) {
		var art = kp;
		if (art != null) {
			if (art != backgroundSource) {
				background = art.toBufferedImage();
				backgroundSource = art;
			}
			g.drawImage(background, 0, 0, w, h, null);
		} else {
			g.setColor(new Color(0x1a1410));
			g.fillRect(0, 0, w, h);
		}
		int left = (w - 765) / 2, middle = left + 765 / 2, boxY = 171;
		IndexedSprite box = fn.cc, logo = br.ct;
		int boxX = middle - (box == null ? 0 : box.getWidth() / 2);
		if (logo != null) {
			int logoX = middle - logo.getWidth() / 2, logoY = boxY - logo.getHeight() - 20;
			if (fire) {
				g.setColor(new Color(0xff7a00));
				int flame = 14 + gameCycle % 8;
				g.fillRect(logoX - 30, logoY + logo.getHeight() - flame, 12, flame);
				g.fillRect(logoX + logo.getWidth() + 18, logoY + logo.getHeight() - flame, 12, flame);
			}
			sprite(g, logo, logoX, logoY);
		}
		sprite(g, box, boxX, boxY);
		sprite(g, tn.cb, boxX + 22, boxY + 100);
		sprite(g, tn.cb, boxX + 191, boxY + 100);
		sprite(g, abe.cy, boxX + 80, boxY + 150);
		var icons = bp.cs;
		if (icons != null) for (int i = 0; i < icons.length; i++) sprite(g, icons[i], left + 5 + i * 40, 503 - 40);
		g.setFont(BOLD);
		g.setColor(Color.YELLOW);
		centre(g, kt.jl, middle, boxY + 30);
		g.setFont(FONT);
		g.setColor(Color.WHITE);
		centre(g, kt.ky, middle, boxY + 55);
		centre(g, kt.kj, middle, boxY + 70);
		centre(g, "page " + getLoginIndex(), middle, boxY + (box == null ? 0 : box.getHeight()) + 18);
	}

	private void drawGame(Graphics2D g, int w, int h) {
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x2d3d22));
		g.fill(VIEWPORT);
		var area = view;
		if (area != null) {
			// The local player in the middle, NPCs and the walk destination around it, 8 px a tile.
			var clip = g.getClip();
			g.clip(VIEWPORT);
			int cx = VIEWPORT.x + VIEWPORT.width / 2, cy = VIEWPORT.y + VIEWPORT.height / 2, px = area.player.x, py = area.player.y;
			g.setColor(Color.YELLOW);
			for (var npc : area.npcs.values()) g.fillRect(cx + (npc.x - px) * 8 - 3, cy - (npc.y - py) * 8 - 3, 6, 6);
			var target = destination;
			if (target != null && target.getWorldView() == area) {
				g.setColor(Color.RED);
				g.drawRect(cx + (target.getSceneX() + area.getBaseX() - px) * 8 - 4, cy - (target.getSceneY() + area.getBaseY() - py) * 8 - 4, 8, 8);
			}
			g.setColor(Color.WHITE);
			g.fillOval(cx - 4, cy - 4, 8, 8);
			g.setClip(clip);
		}
		g.setColor(new Color(0xcbb994));
		g.fill(CHAT_AREA);
		g.setColor(Color.BLACK);
		g.setFont(FONT);
		var lines = new ArrayList<>(chat);
		int y = CHAT_AREA.y + CHAT_AREA.height - 26;
		for (int i = lines.size() - 1; i >= 0 && y > CHAT_AREA.y + 10; i--, y -= 14) g.drawString(plain(lines.get(i)), CHAT_AREA.x + 8, y);
		var input = getWidget(WidgetInfo.CHATBOX_INPUT);
		if (input != null && !input.isHidden()) g.drawString(plain(input.getText()), CHAT_AREA.x + 8, CHAT_AREA.y + CHAT_AREA.height - 8);
	}

	private static void sprite(Graphics2D g, IndexedSprite sprite, int x, int y) {
		if (sprite instanceof EngineSprite drawn) g.drawImage(drawn.toImage(), x, y, null);
	}

	private static void centre(Graphics2D g, String text, int x, int y) {
		var shown = plain(text);
		g.drawString(shown, x - g.getFontMetrics().stringWidth(shown) / 2, y);
	}

	/** Text without its markup tags (<col=..>, <u=..> and the like). */
	private static String plain(String text) {
		return text == null ? "" : text.replaceAll("<[^>]*>", "");
	}

	// ---- Input

	private void mouse(MouseEvent event) {
		int id = event.getID();
		if (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_ENTERED) mouse = new Point(event.getX(), event.getY());
		if (id == MouseEvent.MOUSE_PRESSED) canvas.requestFocusInWindow();
		var passed = callbacks.mouse(event);
		if (passed == null || passed.isConsumed()) return;
		if (id == MouseEvent.MOUSE_EXITED) mouse = new Point(-1, -1);
		if (id >= MouseEvent.MOUSE_CLICKED && id <= MouseEvent.MOUSE_RELEASED && (state == GameState.LOGIN_SCREEN || state == GameState.LOGIN_SCREEN_AUTHENTICATOR)) System.out.println("engine: login mouse " + (id == MouseEvent.MOUSE_CLICKED ? "clicked" : id == MouseEvent.MOUSE_PRESSED ? "pressed" : "released") + " button " + event.getButton() + " at " + event.getX() + "," + event.getY());
		if (id == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1 && VIEWPORT.contains(event.getX(), event.getY())) {
			int x = event.getX(), y = event.getY();
			tasks.add(() -> walkTo(x, y));
		}
	}

	/** A left click in the viewport walks to the tile under it (the same 8 px a tile the viewport is drawn with). */
	private void walkTo(int x, int y) {
		var area = view;
		if (state != GameState.LOGGED_IN || area == null) return;
		int cx = VIEWPORT.x + VIEWPORT.width / 2, cy = VIEWPORT.y + VIEWPORT.height / 2;
		int tileX = area.player.x + Math.floorDiv(x - cx + 4, 8), tileY = area.player.y - Math.floorDiv(y - cy + 4, 8);
		menuAction(tileX - area.getBaseX(), tileY - area.getBaseY(), MenuAction.WALK, 0, -1, "Walk here", "");
	}

	private void key(KeyEvent event) {
		var passed = callbacks.key(event);
		if (passed == null || passed.isConsumed() || event.getID() != KeyEvent.KEY_TYPED) return;
		char typed = event.getKeyChar();
		tasks.add(() -> chatKey(typed));
	}

	/** A typed key reaching the chatbox: the blockChatInput callback may drop it, else it edits the draft, and the input line is rewritten. */
	private void chatKey(char typed) {
		var shell = getWidget(CHATBOX);
		if (state != GameState.LOGGED_IN || shell == null || shell.getOnKeyListener() == null) return;
		intStack[0] = 0;
		intStackSize = 1;
		callbacks.post(new ScriptCallbackEvent("blockChatInput"));
		if (intStackSize > 0 && intStack[intStackSize - 1] == 1) return;
		var draft = Objects.requireNonNullElse(varcStrings.get(CHAT_DRAFT), "");
		if (typed == '\n' || typed == '\r') {
			if (!draft.isEmpty()) System.out.println("engine: public chat " + draft);
			draft = "";
		} else if (typed == '\b') {
			if (!draft.isEmpty()) draft = draft.substring(0, draft.length() - 1);
		} else if (typed >= ' ' && typed != 127 && typed != KeyEvent.CHAR_UNDEFINED) {
			if (draft.length() < 80) draft += typed;
		} else return;
		varcStrings.put(CHAT_DRAFT, draft);
		var input = getWidget(WidgetInfo.CHATBOX_INPUT);
		if (input != null) input.setText(PLAYER_NAME + ": " + draft + "*");
		callbacks.post(new ScriptCallbackEvent("setChatboxInput"));
	}

	// ---- The game's server, as a console

	/** Bad console input; the verb's usage line is printed. */
	private static final class Usage extends RuntimeException {
		Usage(String detail) {
			super(detail, null, false, false);
		}
	}

	private static String usage(String verb) {
		for (var syntax : SYNTAX) if (Arrays.asList(syntax.substring(0, syntax.indexOf(' ')).split("\\|")).contains(verb)) return "usage: " + syntax;
		return "usage: " + String.join(" | ", SYNTAX);
	}

	private void command(String line) {
		var words = line.strip().split(" +");
		var verb = words[0];
		try {
			switch (verb) {
				case "state" -> {
					count(words, 2, 3);
					var next = GameState.valueOf(pick(words[1].toUpperCase(), Arrays.stream(GameState.values()).map(Enum::name).toList()));
					setState(next, words.length > 2 ? number(words[2]) : null);
				}
				case "loginindex" -> {
					count(words, 2, 2);
					by.cg = integer(words[1]) * LOGIN_INDEX_ENCODER;
				}
				case "console", "game" -> {
					var text = rest(line, 1);
					if (text.isEmpty()) throw new Usage(null);
					addChatMessage(verb.equals("console") ? ChatMessageType.CONSOLE : ChatMessageType.GAMEMESSAGE, "", text, "");
				}
				case "varp", "varbit", "varc" -> {
					count(words, 3, 3);
					int id = integer(words[1]), value = integer(words[2]);
					(verb.equals("varp") ? varps : verb.equals("varbit") ? varbits : varcs).put(id, value);
				}
				case "varcstr" -> {
					count(words, 2, Integer.MAX_VALUE);
					varcStrings.put(integer(words[1]), rest(line, 2));
				}
				case "open" -> {
					count(words, 2, 2);
					int group = integer(words[1]);
					open.computeIfAbsent(group, id -> () -> id);
				}
				case "close" -> {
					count(words, 2, 2);
					int group = integer(words[1]);
					if (open.remove(group) != null) callbacks.post(new WidgetClosed(group));
				}
				case "widget" -> widget(line, words);
				case "script" -> {
					count(words, 2, Integer.MAX_VALUE);
					int id = integer(words[1]);
					var text = rest(line, 2);
					callbacks.post(new ScriptPreFired(id));
					if (!text.isEmpty()) addChatMessage(ChatMessageType.GAMEMESSAGE, "", text, "");
					callbacks.post(new ScriptPostFired(id));
				}
				case "callback" -> {
					count(words, 2, 2 + intStack.length);
					int[] ints = new int[words.length - 2];
					for (int i = 0; i < ints.length; i++) ints[i] = integer(words[i + 2]);
					if (ints.length > 0) {
						System.arraycopy(ints, 0, intStack, 0, ints.length);
						intStackSize = ints.length;
					}
					callbacks.post(new ScriptCallbackEvent(words[1]));
					if (ints.length > 0) System.out.println("engine: stack " + Arrays.stream(intStack, 0, intStackSize).mapToObj(String::valueOf).collect(Collectors.joining(" ")));
				}
				case "npc" -> npc(words);
				case "player" -> {
					count(words, 3, 4);
					int x = integer(words[1]), y = integer(words[2]), plane = words.length > 3 ? integer(words[3]) : 0;
					var area = loaded();
					area.move(x, y, plane);
					var target = destination;
					if (target != null && (target.getWorldView() != area || target.equals(area.player.getLocalLocation()))) destination = null;
				}
				case "instance" -> {
					count(words, 2, 2);
					boolean instance = bool(words[1]);
					loaded().setInstance(instance);
				}
				case "menu" -> {
					count(words, 5, Integer.MAX_VALUE);
					int n = words.length;
					var action = MenuAction.valueOf(pick(words[n - 1].toUpperCase(), Arrays.stream(MenuAction.values()).map(Enum::name).toList()));
					int id = integer(words[n - 3]), param1 = integer(words[n - 2]);
					menuAction(-1, param1, action, id, -1, String.join(" ", Arrays.copyOfRange(words, 1, n - 3)), "");
				}
				case "camera" -> {
					count(words, 3, 3);
					int newPitch = integer(words[1]), newYaw = integer(words[2]);
					pitch = newPitch;
					yaw = newYaw;
				}
				default -> throw new Usage(null);
			}
		} catch (Usage e) {
			System.out.println(usage(verb) + (e.getMessage() == null ? "" : " (" + e.getMessage() + ")"));
		}
	}

	private void widget(String line, String[] words) {
		count(words, 4, Integer.MAX_VALUE);
		int group = integer(words[1]);
		var child = CHILD.matcher(words[2]);
		if (group < 0 || group > 0xffff || !child.matches()) throw new Usage(null);
		int component = integer(child.group(1)), index = child.group(2) == null ? -1 : integer(child.group(2));
		if (component > 0xffff || index >= 1000) throw new Usage(null);
		var value = rest(line, 4);
		var field = words[3];
		Consumer<EngineWidget> change = switch (field) {
			case "text" -> widget -> widget.setText(value);
			case "name" -> widget -> widget.setName(value);
			case "hidden" -> {
				boolean hidden = bool(value);
				yield widget -> widget.setHidden(hidden);
			}
			case "keylistener" -> {
				boolean listens = bool(value);
				yield widget -> widget.setOnKeyListener(listens ? new Object[] {-1} : null);
			}
			case "type", "sprite", "opacity", "opmask" -> {
				int n = integer(value);
				yield switch (field) {
					case "type" -> widget -> widget.setType(n);
					case "sprite" -> widget -> widget.setSpriteId(n);
					case "opacity" -> widget -> widget.setOpacity(n);
					default -> widget -> widget.setOpMask(n);
				};
			}
			case "parent" -> {
				int parent = widgetId(value);
				yield widget -> widget.setParentId(parent);
			}
			case "bounds" -> {
				var parts = value.split(",");
				if (parts.length != 4) throw new Usage(null);
				var bounds = new Rectangle(integer(parts[0]), integer(parts[1]), integer(parts[2]), integer(parts[3]));
				yield widget -> widget.setBounds(bounds);
			}
			default -> {
				var action = ACTION.matcher(field);
				if (!action.matches()) throw new Usage("no field " + field);
				int slot = integer(action.group(1));
				if (slot >= 100) throw new Usage(null);
				yield widget -> widget.setAction(slot, value);
			}
		};
		var widget = widgets.computeIfAbsent(group << 16 | component, id -> new EngineWidget(this, id, null));
		change.accept(index < 0 ? widget : widget.child(index));
	}

	private void npc(String[] words) {
		count(words, 5, Integer.MAX_VALUE);
		int index = integer(words[1]), id = integer(words[2]), x = integer(words[3]), y = integer(words[4]);
		Integer walk = null, idle = null, pose = null, plane = null;
		int[] models = null, configs = null;
		for (int i = 5; i < words.length; i++) {
			int split = words[i].indexOf('=');
			if (split < 0) throw new Usage("field=value");
			var value = words[i].substring(split + 1);
			switch (words[i].substring(0, split)) {
				case "walk" -> walk = integer(value);
				case "idle" -> idle = integer(value);
				case "pose" -> pose = integer(value);
				case "plane" -> plane = integer(value);
				case "models" -> models = integers(value);
				case "configs" -> configs = integers(value);
				default -> throw new Usage("no field " + words[i].substring(0, split));
			}
		}
		var area = loaded();
		var npc = area.npcs.get(index);
		boolean spawned = npc == null;
		if (spawned) {
			npc = new EngineNpc(index, area);
			npc.plane = area.getPlane();
			area.npcs.put(index, npc);
		}
		npc.id = id;
		npc.x = x;
		npc.y = y;
		if (walk != null) npc.walk = walk;
		if (idle != null) npc.idle = idle;
		if (pose != null) npc.pose = pose;
		if (plane != null) npc.plane = plane;
		if (models != null) npc.models = models;
		if (configs != null) npc.configs = configs;
		callbacks.post(spawned ? new NpcSpawned(npc) : new NpcChanged(npc));
	}

	private EngineWorld loaded() {
		var area = view;
		if (area == null) throw new Usage("needs a logged-in world: state LOGGED_IN");
		return area;
	}

	private static void count(String[] words, int min, int max) {
		if (words.length < min || words.length > max) throw new Usage(null);
	}

	/** The line after its first words (spacing inside the rest kept), or "". */
	private static String rest(String line, int words) {
		var parts = line.strip().split(" +", words + 1);
		return parts.length > words ? parts[words] : "";
	}

	private static String pick(String name, List<String> names) {
		if (!names.contains(name)) throw new Usage("one of " + String.join(", ", names));
		return name;
	}

	private static int integer(String text) {
		long value = number(text);
		if (value != (int) value) throw new Usage("not an int: " + text);
		return (int) value;
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.strip());
		} catch (NumberFormatException e) {
			throw new Usage("not a number: " + text);
		}
	}

	private static int[] integers(String text) {
		return text.isEmpty() ? new int[0] : Arrays.stream(text.split(",")).mapToInt(client::integer).toArray();
	}

	private static boolean bool(String text) {
		if (!text.equals("true") && !text.equals("false")) throw new Usage("true or false");
		return text.equals("true");
	}

	/** A packed widget id: -1, a packed number, or group:child. */
	private static int widgetId(String text) {
		int split = text.indexOf(':');
		return split < 0 ? integer(text) : integer(text.substring(0, split)) << 16 | integer(text.substring(split + 1));
	}

	// ---- Game state and the logged-in world

	private void setState(GameState next, Long hash) {
		var previous = state;
		if (next == GameState.LOGIN_SCREEN || next == GameState.LOGIN_SCREEN_AUTHENTICATOR) {
			if (view != null) {
				view = null;
				widgets.clear();
				open.clear();
				destination = null;
				varcStrings.remove(CHAT_DRAFT);
			}
			accountHash = -1;
		} else if (next == GameState.LOADING && view != null) view.load(view.getPlane());
		else if (next == GameState.LOGGED_IN && view == null) enterWorld();
		if (hash != null) accountHash = hash;
		else if (next == GameState.LOGGED_IN && accountHash == -1) accountHash = 1;
		if (next == GameState.LOGGED_IN && previous != GameState.LOGGED_IN) tickTime = System.nanoTime();
		state = next;
		if (next != previous) callbacks.post(new GameStateChanged(next));
	}

	/** The logged-in world: a scene with the local player, and the chatbox (its shell with a key listener and the input line). */
	private void enterWorld() {
		view = new EngineWorld(START_X, START_Y, 0);
		var shell = created(CHATBOX);
		shell.setBounds(CHAT_AREA);
		shell.setOnKeyListener(new Object[] {-1});
		var box = created(WidgetInfo.CHATBOX.getPackedId());
		box.setParentId(CHATBOX);
		box.setBounds(new Rectangle(CHAT_AREA.x, CHAT_AREA.y, CHAT_AREA.width, CHAT_AREA.height - 23));
		var input = created(WidgetInfo.CHATBOX_INPUT.getPackedId());
		input.setParentId(CHATBOX);
		input.setBounds(new Rectangle(CHAT_AREA.x + 4, CHAT_AREA.y + CHAT_AREA.height - 23, CHAT_AREA.width - 8, 20));
		input.setText(PLAYER_NAME + ": *");
		varcStrings.put(CHAT_DRAFT, "");
	}

	private EngineWidget created(int id) {
		return widgets.computeIfAbsent(id, packed -> new EngineWidget(this, packed, null));
	}

	@Override
	public GameState getGameState() {
		return state;
	}

	@Override
	public Canvas getCanvas() {
		return canvas;
	}

	@Override
	public int getRevision() {
		return REVISION;
	}

	@Override
	public int getWorld() {
		return world;
	}

	@Override
	public int getCanvasWidth() {
		return canvas.getWidth();
	}

	@Override
	public int getCanvasHeight() {
		return canvas.getHeight();
	}

	@Override
	public void setLoginScreen(SpritePixels pixels) {
		kp = pixels;
	}

	@Override
	public void setShouldRenderLoginScreenFire(boolean render) {
		fire = render;
	}

	@Override
	public int getLoginIndex() {
		return by.cg * LOGIN_INDEX_DECODER;
	}

	@Override
	public int getViewportWidth() {
		return VIEWPORT.width;
	}

	@Override
	public int getViewportHeight() {
		return VIEWPORT.height;
	}

	@Override
	public int getViewportXOffset() {
		return VIEWPORT.x;
	}

	@Override
	public int getViewportYOffset() {
		return VIEWPORT.y;
	}

	@Override
	public int getVarcIntValue(int varc) {
		return varcs.getOrDefault(varc, 0);
	}

	@Override
	public String getVarcStrValue(int varc) {
		return varcStrings.getOrDefault(varc, "");
	}

	@Override
	public void setVarcStrValue(int varc, String value) {
		varcStrings.put(varc, value == null ? "" : value);
	}

	@Override
	public int getVarbitValue(int varbit) {
		return varbits.getOrDefault(varbit, 0);
	}

	@Override
	public int getVarpValue(int varp) {
		return varps.getOrDefault(varp, 0);
	}

	// ---- What the client sends

	@Override
	public void runScript(Object... args) {
		// The game client runs the client script given by the arguments; this stub runs no script
		// and only prints the arguments.
		System.out.println("engine: runScript " + joined(args, 0));
	}

	/** Script 49 sends its text to the server (when it may send packets); other scripts only print. */
	@Override
	public ScriptEvent.Builder createScriptEventBuilder(Object... args) {
		var copy = args.clone();
		return () -> new ScriptEvent() {
			private boolean canSendPackets;

			@Override
			public ScriptEvent setCanSendPackets(boolean canSendPackets) {
				this.canSendPackets = canSendPackets;
				return this;
			}

			@Override
			public void run() {
				if (canSendPackets && copy.length > 1 && Objects.equals(copy[0], 49)) System.out.println("server <- " + copy[1]);
				else System.out.println("engine: script " + joined(copy, 0));
			}
		};
	}

	private static String joined(Object[] args, int from) {
		return Arrays.stream(args, from, args.length).map(String::valueOf).collect(Collectors.joining(" "));
	}

	@Override
	public void menuAction(int param0, int param1, MenuAction action, int id, int itemId, String option, String target) {
		var click = new MenuOptionClicked(option, id, param1, action);
		callbacks.post(click);
		if (click.isConsumed()) return;
		System.out.println("engine: menuAction " + option + " | " + target + " id=" + id + " p0=" + param0 + " p1=" + param1 + " " + action);
		var area = view;
		if (action != MenuAction.WALK || area == null) return;
		boolean inScene = param0 >= 0 && param0 < EngineWorld.SIZE && param1 >= 0 && param1 < EngineWorld.SIZE;
		var here = area.player.getLocalLocation();
		destination = inScene ? new LocalPoint(param0 * 128 + 64, param1 * 128 + 64, area) : new LocalPoint(here.getX() + 128, here.getY(), area);
	}

	/**
	 * The game client plays the sound effect; this stub plays nothing and only prints the id and
	 * volume.
	 */
	@Override
	public void playSoundEffect(int id, int volume) {
		System.out.println("engine: sound " + id + " " + volume);
	}

	/** Adds a chat line: subscribers see it first and may blank it; a line still holding text is printed and kept. */
	@Override
	public MessageNode addChatMessage(ChatMessageType type, String name, String message, String sender) {
		var node = new MessageNode() {
			private volatile String value = message;

			@Override
			public String getValue() {
				return value;
			}

			@Override
			public void setValue(String value) {
				this.value = value;
			}
		};
		callbacks.post(new ChatMessage(node, type, message));
		var text = node.getValue();
		if (text != null && !text.isEmpty()) {
			System.out.println("chat: " + text);
			chat.addLast(text);
			while (chat.size() > 50) chat.pollFirst();
		}
		return node;
	}

	/**
	 * The empty body does nothing here, unlike the game client, which rebuilds the chatbox lines;
	 * chat added through addChatMessage is drawn from the chat deque on every frame anyway.
	 */
	@Override
	public void refreshChat() {
	}

	// ---- Camera, player and world

	@Override
	public CameraFocusableEntity getCameraFocusEntity() {
		return getLocalPlayer();
	}

	@Override
	public int getCameraMode() {
		// Always 0 in this stub, whatever the camera is doing; the game client reports its current
		// camera mode.
		return 0;
	}

	@Override
	public long getAccountHash() {
		return accountHash;
	}

	@Override
	public int getCameraPitchTarget() {
		return pitch;
	}

	@Override
	public void setCameraPitchTarget(int pitch) {
		this.pitch = pitch;
		System.out.println("engine: camera pitch " + pitch);
	}

	@Override
	public int getCameraYawTarget() {
		return yaw;
	}

	@Override
	public void setCameraYawTarget(int yaw) {
		this.yaw = yaw;
		System.out.println("engine: camera yaw " + yaw);
	}

	@Override
	public Player getLocalPlayer() {
		var area = view;
		return area == null ? null : area.player;
	}

	@Override
	public WorldView getTopLevelWorldView() {
		return view;
	}

	@Override
	public LocalPoint getLocalDestinationLocation() {
		return destination;
	}

	// ---- Interfaces

	@Override
	public Widget getWidget(int packedId) {
		return widgets.get(packedId);
	}

	@Override
	public Widget getWidget(int group, int child) {
		return widgets.get(group << 16 | child);
	}

	@Override
	public Widget getWidget(WidgetInfo info) {
		return widgets.get(info.getPackedId());
	}

	@Override
	public int getTopLevelInterfaceId() {
		// Always the same group in this stub; the game client's top-level interface changes with
		// the client's layout mode.
		return TOP_LEVEL;
	}

	/** The open interfaces, as nodes whose id is the interface group. */
	@Override
	public HashTable getComponentTable() {
		return new HashTable() {
			@Override
			public Iterator<Object> iterator() {
				return new ArrayList<Object>(open.values()).iterator();
			}
		};
	}

	@Override
	public WidgetConfigNode getWidgetConfig(Widget widget) {
		return widget instanceof EngineWidget config ? config : null;
	}

	@Override
	public Widget getFocusedInputFieldWidget() {
		// Always null in this stub, so no widget ever counts as a focused input field; the game
		// client returns the widget that currently has input focus.
		return null;
	}

	// ---- Cycle, input state and sprites

	@Override
	public int getGameCycle() {
		return gameCycle;
	}

	@Override
	public Point getMouseCanvasPosition() {
		return mouse;
	}

	@Override
	public int getIntStackSize() {
		return intStackSize;
	}

	@Override
	public int[] getIntStack() {
		return intStack;
	}

	/** No sprite cache here: any archive gives one blank 24x24 sprite. */
	@Override
	public SpritePixels[] getSprites(IndexDataBase source, int archive, int file) {
		return new SpritePixels[] {new EnginePixels(new int[24 * 24], 24, 24)};
	}

	@Override
	public IndexDataBase getIndexSprites() {
		return SPRITE_INDEX;
	}

	@Override
	public SpritePixels createSpritePixels(int[] pixels, int width, int height) {
		return new EnginePixels(pixels, width, height);
	}
}
