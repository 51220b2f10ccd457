/*
 * Checks the branded login flow of the one shared started client: window and splash branding,
 * login-page mapping, replaced engine art and text, which mouse clicks reach the engine, and how
 * camera zoom and angles are restored across logins. Most tests act as the server would. They send
 * console lines through S.server, wait engine cycles with S.cycles, and read engine output from an
 * Output taken before the action. PreviewTheme, LoginBranding243 and LoginLinks helpers are called
 * directly. All tests share one client, so each first sets the game state it needs, and afterAll
 * returns to the login screen.
 */
package net.vellabex.client;

import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static java.awt.event.MouseEvent.MOUSE_CLICKED;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static net.vellabex.preview.LoginLinks.target;
import static net.vellabex.preview.PreviewTheme.DISCORD;
import static net.vellabex.preview.PreviewTheme.PASSWORD_RECOVERY;
import static net.vellabex.preview.PreviewTheme.REGISTRATION;
import static net.vellabex.preview.PreviewTheme.WEBSITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import net.runelite.api.IndexedSprite;
import net.runelite.api.SpritePixels;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.SplashScreen;
import net.vellabex.preview.LoginLinks;
import net.vellabex.preview.LoginLinks.View;
import net.vellabex.preview.PreviewTheme;

class LoginScreenTest {
	/**
	 * Every test uses the same client, started once per JVM by StartedClient. Game state, camera
	 * and varcs left by one test are seen by the next.
	 */
	private static final StartedClient S = StartedClient.get();

	@Test
	void framesAreThemedWithTitleIconAndSplashWordmark() throws Exception {
		var frame = (ClientUI) List.of(Frame.getFrames()).stream().filter(ClientUI.class::isInstance).findFirst().orElseThrow();
		assertEquals("VellaBex", frame.getTitle());
		assertNotNull(frame.getIconImage());
		// A title set with the RuneLite prefix comes back with the branded name and the same
		// suffix; the next line puts the plain title back for later tests.
		frame.setTitle("RuneLite - Tester");
		assertEquals("VellaBex - Tester", frame.getTitle());
		frame.setTitle("VellaBex");
		// A one-element array lets the lambda that runs on the event thread hand back the splash
		// it creates.
		var splash = new SplashScreen[1];
		SwingUtilities.invokeAndWait(() -> (splash[0] = new SplashScreen()).setVisible(true));
		try {
			// The splash title changes after it is shown, so this polls every 10 ms, for up to 10
			// seconds, until the branded title appears.
			S.waitFor(() -> splash[0].getTitle().equals("VellaBex Launcher"));
			// An empty task on the event thread returns only after the tasks queued before it, so
			// component changes posted there have landed before the labels are read.
			SwingUtilities.invokeAndWait(() -> {});
			// labels walks depth-first, so this is the first icon-bearing label in component
			// order; its icon must be 180 px wide.
			var icon = (ImageIcon) labels(splash[0]).get(0).getIcon();
			assertEquals(180, icon.getIconWidth());
			var wordmark = (BufferedImage) icon.getImage();
			// left starts past the last column and right at 0. After the scan they hold the first
			// and last columns with any pixel other than the panel colour; right is simply
			// overwritten because x only grows.
			int gold = 0, left = 180, right = 0;
			for (int x = 0; x < 180; x++) for (int y = 0; y < 72; y++) {
				int rgb = wordmark.getRGB(x, y);
				if (rgb == PreviewTheme.GOLD.getRGB()) gold++;
				if (rgb != PreviewTheme.PANEL.getRGB()) { left = Math.min(left, x); right = x; }
			}
			assertTrue(gold > 0);
			// The wordmark must be centred: the blank margin on the left (left) and on the right
			// (179 - right) may differ by at most 2. For example, left 20 with right 158 gives
			// margins 20 and 21.
			assertTrue(Math.abs(left - (179 - right)) <= 2, left + " " + right);
		} finally {
			// Disposed in finally, on the event thread, so a failed assertion does not leave the
			// splash open.
			SwingUtilities.invokeAndWait(splash[0]::dispose);
		}
	}

	/**
	 * Recurses into every child container, labels included, and collects the JLabels that carry an
	 * icon in depth-first order; an empty container gives an empty list.
	 */
	private static List<JLabel> labels(Container container) {
		var found = new ArrayList<JLabel>();
		for (Component child : container.getComponents()) {
			if (child instanceof JLabel label && label.getIcon() != null) found.add(label);
			if (child instanceof Container inner) found.addAll(labels(inner));
		}
		return found;
	}

	@Test
	void loginScreenIsBrandedAndNativePagesAreMapped() throws Exception {
		// Login index 12 must read back as 0 and 38 as 2, matching LoginBranding243.vellabexPanel;
		// two cycles let the client apply the mapping.
		S.server("state LOGIN_SCREEN");
		S.server("loginindex 12");
		S.cycles(2);
		assertEquals(0, S.client.getLoginIndex());
		S.server("loginindex 38");
		S.cycles(2);
		assertEquals(2, S.client.getLoginIndex());
		int w = S.client.getCanvasWidth(), h = S.client.getCanvasHeight();
		var art = ((SpritePixels) engine("client", "kp")).toBufferedImage();
		// Built at the canvas size read above. assertArrayEquals fails on a size mismatch as well
		// as on any differing pixel.
		var expected = PreviewTheme.releaseLoginBackground(w, h);
		assertArrayEquals(expected.getRGB(0, 0, expected.getWidth(), h, null, 0, expected.getWidth()), art.getRGB(0, 0, art.getWidth(), art.getHeight(), null, 0, art.getWidth()));
		var box = ((IndexedSprite) engine("fn", "cc")).getPixels();
		assertEquals(2, box[0]);
		for (var hidden : List.of((IndexedSprite) engine("br", "ct"), ((IndexedSprite[]) engine("bp", "cs"))[0], ((IndexedSprite[]) engine("bp", "cs"))[1])) {
			for (byte pixel : hidden.getPixels()) assertEquals(0, pixel);
		}
		assertEquals("Welcome to VellaBex.", engine("kt", "jl"));
		assertEquals("If you forgot your password,", engine("kt", "ky"));
		// The third string uses the engine's underline and colour tags.
		assertEquals("<u=ffd200><col=ffd200>reset your password here</col></u>", engine("kt", "kj"));
	}

	/**
	 * Loads and initialises the named class through the client's class loader and reads a public
	 * static field; get(null) works only for static fields.
	 */
	private static Object engine(String holder, String field) throws ReflectiveOperationException {
		return Class.forName(holder, true, S.client.getClass().getClassLoader()).getField(field).get(null);
	}

	@Test
	void legacyControlsAreSwallowedAndOtherClicksReachTheEngine() {
		S.server("state LOGIN_SCREEN");
		S.server("loginindex 0");
		S.cycles(2);
		var canvas = S.client.getCanvas();
		// x sits 40 px into a 765-wide area centred in the canvas: a 765 canvas gives 40, and a
		// 1025 canvas gives (1025 - 765) / 2 + 40 = 170. At y 460 that point is inside an area
		// hideLegacyControl covers, while y 300 is not.
		int x = (S.client.getCanvasWidth() - 765) / 2 + 40;
		var out = S.output();
		// Only the left click on the hidden control is swallowed; the right click there and the
		// left click higher up reach the engine.
		click(canvas, x, 460, BUTTON1);
		click(canvas, x, 460, BUTTON3);
		click(canvas, x, 300, BUTTON1);
		var expected = new ArrayList<String>();
		// Each click that reaches the engine prints pressed, released and clicked in dispatch
		// order, the right click at y 460 first.
		for (var at : List.of("3 at " + x + ",460", "1 at " + x + ",300")) for (var what : List.of("pressed", "released", "clicked")) expected.add("engine: login mouse " + what + " button " + at);
		// Other output lines are ignored.
		assertEquals(expected, out.lines().stream().filter(line -> line.startsWith("engine: login mouse")).toList());
	}

	/**
	 * dispatchEvent delivers each event to the canvas listeners synchronously, in the order a real
	 * click produces them, with a click count of 1.
	 */
	private static void click(Canvas canvas, int x, int y, int button) {
		for (int id : new int[] {MOUSE_PRESSED, MOUSE_RELEASED, MOUSE_CLICKED}) canvas.dispatchEvent(new MouseEvent(canvas, id, 0, 0, x, y, 1, false, button));
	}

	@Test
	void cameraZoomAndAccountAngleAreRestoredAfterLoginSetup() {
		// Per the awaited line, -1 set in varc 73 comes out as 512 in the setup script call, while
		// 700 in varc 74 passes through.
		var out = login(4242, "varc 73 -1", "varc 1338 0", "varc 74 700", "varc 1340 0", "varc 1339 1", "varc 1341 1");
		out.await("engine: runScript 42 512 700"::equals);
		S.cycles(2);
		// Sets pitch 300 and yaw 1000 while logged in. The next login starts at 1 1, so the
		// restored angles can only come from this recorded move.
		S.server("camera 300 1000");
		S.cycles(3);
		out = login(4242, "camera 1 1");
		out.await("engine: camera yaw 1000"::equals);
		assertTrue(out.lines().contains("engine: camera pitch 300"));
	}

	/** Logs in to the account after the given lines, then runs the login setup script. */
	private static StartedClient.Output login(long account, String... lines) {
		S.server("state LOGIN_SCREEN");
		for (var line : lines) S.server(line);
		S.server("state LOGGED_IN " + account);
		// Taken after LOGGED_IN and before the setup script, so the caller sees every line the
		// script prints.
		var out = S.output();
		S.server("script 2498");
		return out;
	}

	@Test
	void publicHelpersThemeRenderAndPlaceTheHeading() {
		PreviewTheme.defaults();
		assertEquals(PreviewTheme.PANEL, UIManager.getColor("Panel.background"));
		assertEquals(PreviewTheme.GOLD, UIManager.getColor("Component.focusColor"));
		var plain = PreviewTheme.loginBackground();
		assertEquals(765, plain.getWidth());
		// Gold in the middle column of row 119 at both widths shows the heading is centred: 765 /
		// 2 = 382 and 1025 / 2 = 512.
		assertEquals(PreviewTheme.GOLD.getRGB(), plain.getRGB(382, 119));
		var wide = PreviewTheme.loginBackground(1025, 600);
		assertEquals(PreviewTheme.GOLD.getRGB(), wide.getRGB(512, 119));
		assertThrows(IllegalArgumentException.class, () -> PreviewTheme.loginBackground(0, 503));
		assertThrows(IllegalArgumentException.class, () -> PreviewTheme.loginBackground(765, -1));
		// With blank or null text in all three arguments the baseline is 220; text in the third
		// moves it up to 189.
		assertEquals(220, LoginBranding243.credentialHeadingBaseline(null, " ", ""));
		assertEquals(189, LoginBranding243.credentialHeadingBaseline(null, null, "Retry"));
	}

	@Test
	void brandingAppliesOnlyToTheReleaseRealmAndMapsNativePages() {
		var base = URI.create("https://config.example/r243/");
		// Only 243 and 302 with matching URIs count as the own realm; changing any one of the
		// three values gives false.
		assertTrue(LoginBranding243.ownRealm(243, 302, base, base));
		assertFalse(LoginBranding243.ownRealm(242, 302, base, base));
		assertFalse(LoginBranding243.ownRealm(243, 301, base, base));
		assertFalse(LoginBranding243.ownRealm(243, 302, base.resolve("other/"), base));
		// Engine indexes 12 and 13 map to 0 and 38 maps to 2; others, such as 3 and 11, stay as
		// they are.
		assertEquals(List.of(0, 0, 2, 3, 11), List.of(12, 13, 38, 3, 11).stream().map(LoginBranding243::vellabexPanel).toList());
	}

	@Test
	void linkTargetsFollowThePageAndTheCentredWidth() {
		// Targets lie in a 765-wide frame centred in the canvas. At width 1025 they move right by
		// (1025 - 765) / 2 = 130, so the link at 300 is found at 430, and 300 misses.
		assertEquals(WEBSITE, target(view(0, 765), new Point(300, 140)));
		assertEquals(DISCORD, target(view(7, 765), new Point(400, 140)));
		assertEquals(WEBSITE, target(view(0, 1025), new Point(430, 140)));
		assertNull(target(view(0, 1025), new Point(300, 140)));
		// Links depend on the login page: registration only on page 0, password recovery on pages
		// 2, 3 and 5, none on page 1; an inactive view or a zero width finds nothing.
		assertEquals(REGISTRATION, target(view(0, 765), new Point(230, 280)));
		assertNull(target(view(2, 765), new Point(230, 280)));
		assertEquals(PASSWORD_RECOVERY, target(view(2, 765), new Point(300, 350)));
		assertNull(target(view(0, 765), new Point(300, 350)));
		assertEquals(PASSWORD_RECOVERY, target(view(3, 765), new Point(310, 310)));
		assertEquals(PASSWORD_RECOVERY, target(view(3, 765), new Point(250, 230)));
		assertEquals(PASSWORD_RECOVERY, target(view(5, 765), new Point(230, 305)));
		assertEquals(PASSWORD_RECOVERY, target(view(5, 765), new Point(300, 350)));
		assertNull(target(view(1, 765), new Point(230, 280)));
		assertNull(target(new View(false, 0, 765, 503), new Point(300, 140)));
		assertNull(target(view(0, 0), new Point(300, 140)));
		// openLink refuses a URI that is none of the theme's links.
		assertThrows(IllegalArgumentException.class, () -> PreviewTheme.openLink(URI.create("https://preview-site.example/other/")));
	}

	private static View view(int index, int width) {
		return new View(true, index, width, 503);
	}

	@Test
	void aCapturedPressSwallowsItsWholeGestureAndNothingElse() {
		var opened = new ArrayList<URI>();
		// The opener records URIs instead of opening them, and the hide rule treats everything
		// from y 448 down as a hidden control.
		var links = new LoginLinks(() -> view(0, 765), opened::add, (view, point) -> point.y >= 448);
		// A left press on a link is consumed and opens the link at once, not on release.
		assertTrue(links.mousePressed(event(MOUSE_PRESSED, 300, 140, BUTTON1)).isConsumed());
		assertEquals(List.of(WEBSITE), opened);
		// Drags are swallowed while the gesture lasts. A release of another button is not, so only
		// the left button's release ends the gesture.
		assertTrue(links.mouseDragged(event(MOUSE_DRAGGED, 310, 150, BUTTON1)).isConsumed());
		assertFalse(links.mouseReleased(event(MOUSE_RELEASED, 310, 150, BUTTON3)).isConsumed());
		assertTrue(links.mouseReleased(event(MOUSE_RELEASED, 310, 150, BUTTON1)).isConsumed());
		// After that release a drag passes through again, while the click that trails the gesture
		// is swallowed exactly once.
		assertFalse(links.mouseDragged(event(MOUSE_DRAGGED, 310, 150, BUTTON1)).isConsumed());
		assertTrue(links.mouseClicked(event(MOUSE_CLICKED, 310, 150, BUTTON1)).isConsumed());
		assertFalse(links.mouseClicked(event(MOUSE_CLICKED, 310, 150, BUTTON1)).isConsumed());
		// A left press in the hidden area is consumed without opening anything; a right press on a
		// link is not consumed.
		assertTrue(links.mousePressed(event(MOUSE_PRESSED, 20, 460, BUTTON1)).isConsumed());
		assertFalse(links.mousePressed(event(MOUSE_PRESSED, 300, 140, BUTTON3)).isConsumed());
		assertFalse(links.mouseReleased(event(MOUSE_RELEASED, 20, 460, BUTTON1)).isConsumed());
		// A press that another listener already consumed is left alone: it opens nothing, and the
		// click after it is not swallowed.
		var handled = event(MOUSE_PRESSED, 300, 140, BUTTON1);
		handled.consume();
		links.mousePressed(handled);
		assertFalse(links.mouseClicked(event(MOUSE_CLICKED, 300, 140, BUTTON1)).isConsumed());
		assertEquals(List.of(WEBSITE), opened);
	}

	/**
	 * Each event gets a new Canvas as its source; the events go straight into the listener methods
	 * and are never dispatched.
	 */
	private static MouseEvent event(int id, int x, int y, int button) {
		return new MouseEvent(new Canvas(), id, 0, 0, x, y, 1, false, button);
	}

	@Test
	void legacyBottomControlsAreHiddenOnlyInTheirCentredAreas() throws Exception {
		// hideLegacyControl is private, so it is reached by reflection; a reflective failure
		// becomes an AssertionError that fails the test.
		var method = LoginBranding243.class.getDeclaredMethod("hideLegacyControl", View.class, Point.class);
		method.setAccessible(true);
		BiPredicate<View, Point> hide = (view, point) -> {
			try {
				return (boolean) method.invoke(null, view, point);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		};
		// x, y, width, hidden
		for (int[] c : new int[][] {{0, 448, 765, 1}, {144, 502, 765, 1}, {705, 460, 765, 1}, {764, 460, 765, 1}, {-1, 460, 765, 0}, {145, 460, 765, 0},
			{704, 460, 765, 0}, {765, 460, 765, 0}, {0, 447, 765, 0}, {0, 503, 765, 0}, {130, 460, 1025, 1}, {129, 460, 1025, 0}}) {
			// At width 765 the rows trace the edges: y 448 to 502 with x 0 to 144 or 705 to 764 is
			// hidden, and one step outside is not. At 1025 the areas shift right by 130, so x 130
			// is hidden and 129 is not.
			assertEquals(c[3] == 1, hide.test(view(0, c[2]), new Point(c[0], c[1])), () -> java.util.Arrays.toString(c));
		}
		assertFalse(hide.test(View.inactive(), new Point(0, 460)));
	}

	@Test
	void loginCameraBoundsTheZoomAndRecordsOnlyValidAnglesOfRealAccounts() {
		// With varc 1339 at 0 there is no setup script call 42. Setting it to 1 later brings the
		// call, with varc 74's 32767 kept.
		var out = login(5001, "varc 73 300", "varc 1338 400", "varc 74 32767", "varc 1340 0", "varc 1339 0", "varc 1341 1", "camera 64 64");
		S.cycles(3);
		assertTrue(out.lines().stream().noneMatch(line -> line.startsWith("engine: runScript 42")));
		S.server("varc 1339 1");
		out.await("engine: runScript 42 512 32767"::equals);
		S.cycles(2);
		// Each angle is out of range: pitch above 512, yaw 2048 or more, or a negative value. None
		// may replace the recorded 64 64 that the next login restores.
		for (var angle : List.of("513 100", "100 2048", "-1 5", "5 -1")) {
			S.server("camera " + angle);
			S.cycles(2);
		}
		// 400 in varc 73 is kept, and 32768 in varc 74 comes back as 512.
		out = login(5001, "varc 73 400", "varc 74 32768", "camera 0 0");
		out.await("engine: runScript 42 400 512"::equals);
		out.await("engine: camera yaw 64"::equals);
		S.cycles(2);
		// The largest valid pitch and yaw are recorded and restored at the next login.
		S.server("camera 512 2047");
		S.cycles(2);
		out = login(5001, "camera 0 0");
		out.await("engine: camera yaw 2047"::equals);
		assertTrue(out.lines().contains("engine: camera pitch 512"));
		// Accounts 0 and -1 still run the setup script, but their camera is never recorded or
		// restored, so no camera lines follow.
		for (long account : new long[] {0, -1}) {
			login(account).await(line -> line.startsWith("engine: runScript 42"));
			S.cycles(2);
			S.server("camera 7 7");
			S.cycles(2);
			out = login(account, "camera 1 1");
			out.await(line -> line.startsWith("engine: runScript 42"));
			S.cycles(3);
			assertTrue(out.lines().stream().noneMatch(line -> line.startsWith("engine: camera")));
		}
	}

	@AfterAll
	static void backToTheLoginScreen() {
		S.server("state LOGIN_SCREEN");
	}
}
