/*
 * Restyles the native login screen before each frame, but only for the release realm. It checks
 * for a login state, revision 243, the release world and a code base equal to the release config's
 * directory. It then swaps in a background sized to the canvas, redraws title sprites, rewrites
 * three native strings once and redirects some login panels. Native statics are bound by
 * reflection in the constructor, and each binding is checked for type and uniqueness, so a changed
 * client throws instead of writing a wrong field. It also themes RuneLite's Swing windows with an
 * icon, a renamed title and a splash wordmark.
 */
package net.vellabex.client;

import com.google.inject.Injector;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import net.vellabex.preview.LoginLinks;
import net.vellabex.preview.PreviewTheme;
import net.runelite.api.Client;
import net.runelite.api.ClientConfiguration;
import net.runelite.api.GameState;
import net.runelite.api.IndexedSprite;
import net.runelite.api.SpritePixels;
import net.runelite.api.events.BeforeRender;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.input.MouseManager;
import net.runelite.client.util.ImageUtil;

public final class LoginBranding243 {
	/** Multipliers the native client uses to decode and encode its stored login index. */
	private static final int INDEX_DECODER = -1968146077;
	private static final int INDEX_ENCODER = 2070204491;

	private final Client client;
	/**
	 * Handles resolved once in the constructor. All except configuration are static, so they are
	 * read and written with a null receiver.
	 */
	private final Field configuration, background, loginIndex;
	private final Field titleBox, titleButton, largeButton, titleLogo, musicIcons;
	private final Field greeting, helpHint, helpLink;
	/**
	 * The release config URL's directory, which render compares with the client's live code base.
	 */
	private final URI codeBase = ReleaseBinding243.configUrl().uri().resolve(".");
	/**
	 * Identity-based, so each sprite object is redrawn at most once. A different sprite object
	 * later stored in the same native field is redrawn again.
	 */
	private final Set<IndexedSprite> skinned = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Background built for width by height; it is rebuilt only when the canvas size changes.
	 */
	private SpritePixels art;
	private int width, height;
	/**
	 * The text is swapped only once because replace demands the original string; a second pass
	 * would find the new text and throw.
	 */
	private boolean textApplied;
	/**
	 * Written on the render path and read by the mouse listener, so it is volatile; the inactive
	 * view turns the link hit areas off.
	 */
	private volatile LoginLinks.View links = LoginLinks.View.inactive();
	private volatile boolean applied;

	private LoginBranding243(Client client) throws ReflectiveOperationException {
		this.client = client;
		var loader = client.getClass().getClassLoader();
		// Unlike the other handles, this is a public instance field of the client object, so it is
		// fetched with getField and must not be static.
		configuration = client.getClass().getField("zd");
		if (configuration.getType() != ClientConfiguration.class || Modifier.isStatic(configuration.getModifiers())) throw new IllegalStateException("Native title configuration binding changed");
		background = nativeField(loader, "client", "kp", SpritePixels.class);
		loginIndex = nativeField(loader, "by", "cg", int.class);
		titleBox = nativeField(loader, "fn", "cc", IndexedSprite.class);
		titleButton = nativeField(loader, "tn", "cb", IndexedSprite.class);
		largeButton = nativeField(loader, "abe", "cy", IndexedSprite.class);
		titleLogo = nativeField(loader, "br", "ct", IndexedSprite.class);
		musicIcons = nativeField(loader, "bp", "cs", IndexedSprite[].class);
		greeting = nativeField(loader, "kt", "jl", String.class);
		helpHint = nativeField(loader, "kt", "ky", String.class);
		helpLink = nativeField(loader, "kt", "kj", String.class);
	}

	static LoginBranding243 install(Injector injector) throws ReflectiveOperationException {
		var screen = new LoginBranding243(injector.getInstance(Client.class));
		injector.getInstance(MouseManager.class).registerMouseListener(new LoginLinks(() -> screen.links, PreviewTheme::openLink, LoginBranding243::hideLegacyControl));
		// The priority -Float.MAX_VALUE orders this handler after the other BeforeRender
		// subscribers.
		injector.getInstance(EventBus.class).register(BeforeRender.class, event -> screen.render(), -Float.MAX_VALUE);
		return screen;
	}

	boolean isApplied() {
		return applied;
	}

	private void render() {
		var state = client.getGameState();
		// Leaving the login states clears the links, so stale hit areas do not outlive the screen.
		if (state != GameState.LOGIN_SCREEN && state != GameState.LOGIN_SCREEN_AUTHENTICATOR) { links = LoginLinks.View.inactive(); return; }
		try {
			var config = (ClientConfiguration) configuration.get(client);
			// A missing config or any other realm also turns the links off and leaves the native
			// screen unchanged.
			if (config == null || config.getCodeBase() == null || !ownRealm(client.getRevision(), client.getWorld(), URI.create(config.getCodeBase().toExternalForm()), codeBase)) { links = LoginLinks.View.inactive(); return; }
			int w = client.getCanvasWidth(), h = client.getCanvasHeight();
			// A zero-sized canvas skips this frame but keeps the previous links view.
			if (w <= 0 || h <= 0) return;
			if (art == null || width != w || height != h) {
				art = ImageUtil.getImageSpritePixels(PreviewTheme.releaseLoginBackground(w, h), client);
				width = w;
				height = h;
			}
			// Compared by identity: the background is set again only when the native field no
			// longer holds this cached sprite.
			if (background.get(null) != art) client.setLoginScreen(art);
			client.setShouldRenderLoginScreenFire(false);
			skin((IndexedSprite) titleBox.get(null), Skin.PANEL);
			skin((IndexedSprite) titleButton.get(null), Skin.BUTTON);
			skin((IndexedSprite) largeButton.get(null), Skin.BUTTON);
			skin((IndexedSprite) titleLogo.get(null), Skin.HIDDEN);
			// The pattern test also skips a null array.
			if (musicIcons.get(null) instanceof IndexedSprite[] icons) for (var icon : icons) skin(icon, Skin.HIDDEN);
			if (!textApplied) {
				replace(greeting, "Welcome to RuneScape", "Welcome to VellaBex.");
				replace(helpHint, "If you have upgraded to a Jagex Account, you", "If you forgot your password,");
				replace(helpLink, "need to log in using the <u=ffd200><col=ffd200>Jagex Launcher</col></u> instead.", "<u=ffd200><col=ffd200>reset your password here</col></u>");
				textApplied = true;
			}
			int current = client.getLoginIndex();
			// Panels are remapped only on LOGIN_SCREEN. On the authenticator state the index
			// passes through, so panel equals current and nothing is written.
			int panel = state == GameState.LOGIN_SCREEN ? vellabexPanel(current) : current;
			if (panel != current) {
				// Before writing, the stored value times the decoder must equal what getLoginIndex
				// reported. If it does not, this field is not the one the API reads, so the code
				// throws instead of writing.
				if (loginIndex.getInt(null) * INDEX_DECODER != current) throw new IllegalStateException("Native login index binding changed");
				// Stored multiplied by the encoder, the form in which the field is read back at
				// the check above.
				loginIndex.setInt(null, panel * INDEX_ENCODER);
			}
			links = new LoginLinks.View(true, panel, width, height);
			applied = true;
		} catch (ReflectiveOperationException e) {
			// Reflection failures become unchecked and propagate out of the BeforeRender handler.
			throw new IllegalStateException("Could not apply VellaBex login", e);
		}
	}

	static boolean ownRealm(int revision, int world, URI actual, URI expected) {
		// All three must match; the URIs are compared with java.net.URI equality, so any differing
		// component fails.
		return revision == 243 && world == ReleaseBinding243.WORLD_ID && expected.equals(actual);
	}

	static int vellabexPanel(int index) {
		// Indices 12 and 13 map to 0, and 38 maps to 2. Every other index, for example 7, maps to
		// itself, which render treats as no change.
		return switch (index) {
			case 12, 13 -> 0;
			case 38 -> 2;
			default -> index;
		};
	}

	/** Baseline of the first credential heading; it moves up when any message line is shown. */
	public static int credentialHeadingBaseline(String loginHint, String resetHint, String resetAction) {
		// Example: all three null or blank gives 220; one non-blank value, such as a resetHint of
		// "x", gives 189.
		return !hasMessage(loginHint) && !hasMessage(resetHint) && !hasMessage(resetAction) ? 220 : 189;
	}

	private static boolean hasMessage(String value) {
		return value != null && !value.isBlank();
	}

	private static boolean hideLegacyControl(LoginLinks.View view, Point point) {
		if (!view.active()) return false;
		// Centres a 765-wide layout in the view width. At width 1005 the offset is 120, so screen
		// x 130 becomes local x 10, and with y 460 it falls in the left box and returns true.
		int x = point.x - (view.width() - 765) / 2, y = point.y;
		// Left box: local x 0 to 144. Right box: local x 705 to 764. Both span y 448 to 502.
		return y >= 448 && y < 503 && ((x >= 0 && x < 145) || (x >= 705 && x < 765));
	}

	private enum Skin { PANEL, BUTTON, HIDDEN }

	private void skin(IndexedSprite sprite, Skin kind) {
		// Skips null sprites and sprites already redrawn. Dimensions must be 1 to 1024 and must
		// match the pixel array length before the contents are replaced.
		if (sprite == null || !skinned.add(sprite)) return;
		int w = sprite.getWidth(), h = sprite.getHeight();
		if (w < 1 || h < 1 || w > 1024 || h > 1024 || sprite.getPixels().length != w * h) throw new IllegalStateException("Unexpected native title sprite dimensions");
		// Only indices 1, 2, 4 and 5 get colours. Index 0 stays 0, and every HIDDEN pixel uses it.
		int[] palette = new int[256];
		palette[1] = 0x171619;
		palette[2] = 0x65513A;
		palette[4] = 0x201E20;
		palette[5] = 0x393337;
		byte[] pixels = new byte[w * h];
		if (kind != Skin.HIDDEN) for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
			// edge is the distance to the nearest border. In a 10x6 sprite, pixel (0,2) gets index
			// 2 and (3,1) gets 5, while (4,3), with edge 2, gets 4 for BUTTON or 1 for PANEL.
			int edge = Math.min(Math.min(x, w - 1 - x), Math.min(y, h - 1 - y));
			pixels[y * w + x] = (byte) (edge == 0 ? 2 : edge == 1 ? 5 : kind == Skin.BUTTON ? 4 : 1);
		}
		sprite.setPixels(pixels);
		sprite.setPalette(palette);
	}

	/**
	 * Must run before RuneLite's windows open, since the listener reacts only to WINDOW_OPENED. A
	 * missing or unreadable icon resource throws NullPointerException; a read failure throws
	 * IOException.
	 */
	static void prepareWindowTheme() throws IOException {
		BufferedImage icon;
		try (InputStream input = LoginBranding243.class.getResourceAsStream("/vellabex.png")) {
			icon = Objects.requireNonNull(ImageIO.read(Objects.requireNonNull(input)), "VellaBex window icon");
		}
		var toolkit = Toolkit.getDefaultToolkit();
		toolkit.addAWTEventListener(event -> {
			// Ignores every event except the opening of a JFrame whose class name starts with
			// net.runelite.client.ui.
			if (!(event instanceof WindowEvent opened && opened.getID() == WindowEvent.WINDOW_OPENED) || !(opened.getWindow() instanceof JFrame frame) || !frame.getClass().getName().startsWith("net.runelite.client.ui.")) return;
			frame.setIconImage(icon);
			setTitle(frame);
			// Reapplies the rename on later title changes. setTitle's prefix test keeps this from
			// recursing, because the new title starts with VellaBex.
			frame.addPropertyChangeListener("title", title -> setTitle(frame));
			if (frame.getClass().getName().endsWith("SplashScreen")) {
				// A 180x72 panel-coloured image with the wordmark drawn at x 90, its horizontal
				// centre.
				var wordmark = new BufferedImage(180, 72, BufferedImage.TYPE_INT_RGB);
				var painter = wordmark.createGraphics();
				try {
					PreviewTheme.quality(painter);
					painter.setColor(PreviewTheme.PANEL);
					painter.fillRect(0, 0, wordmark.getWidth(), wordmark.getHeight());
					PreviewTheme.wordmark(painter, 90, 48, 36);
				} finally {
					painter.dispose();
				}
				replaceSplashIcon(frame, new ImageIcon(wordmark));
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	private static void setTitle(Frame frame) {
		var old = frame.getTitle();
		// For example, "RuneLite - x" becomes "VellaBex - x". Titles without the prefix, including
		// ones already renamed, are left alone.
		if (old.startsWith("RuneLite")) frame.setTitle("VellaBex" + old.substring("RuneLite".length()));
	}

	private static void replaceSplashIcon(Component component, ImageIcon icon) {
		// Walks the component tree depth-first and replaces the icon of each label whose current
		// icon is at least 100 pixels wide.
		if (component instanceof JLabel label && label.getIcon() != null && label.getIcon().getIconWidth() >= 100) label.setIcon(icon);
		if (component instanceof Container container) for (var child : container.getComponents()) replaceSplashIcon(child, icon);
	}

	private static Field nativeField(ClassLoader loader, String owner, String name, Class<?> type) throws ReflectiveOperationException {
		Field found = null;
		// Loads the owner class without initializing it, then requires exactly one static field
		// with that name whose type is assignable to the wanted type. Zero or two matches throw.
		for (var field : Class.forName(owner, false, loader).getDeclaredFields()) {
			if (field.getName().equals(name) && Modifier.isStatic(field.getModifiers()) && type.isAssignableFrom(field.getType())) {
				if (found != null) throw new IllegalStateException("Ambiguous native title binding: " + owner + "." + name);
				found = field;
			}
		}
		if (found == null) throw new IllegalStateException("Native title binding changed: " + owner + "." + name);
		found.setAccessible(true);
		return found;
	}

	private static void replace(Field field, String expected, String value) throws IllegalAccessException {
		// The current value must equal the expected text exactly, so changed native text aborts
		// instead of being overwritten.
		if (!expected.equals(field.get(null))) throw new IllegalStateException("Native title text changed: " + field.getName());
		field.set(null, value);
	}
}
