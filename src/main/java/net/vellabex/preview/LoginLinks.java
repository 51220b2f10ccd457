/*
 * Catches left clicks on fixed areas of the login screen and opens the matching link through the
 * supplied browser consumer. target maps a canvas point to a link, using the current View for
 * screen width and login page index. mousePressed decides whether to capture the click and opens
 * the link at once; the release, click and drag events of that gesture are then consumed too, so
 * the client never sees any part of it. An optional predicate can capture clicks that open no
 * link.
 */
package net.vellabex.preview;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.runelite.client.input.MouseAdapter;

/**
 * Opens the website, Discord, registration and password recovery links from the login screen.
 */
public final class LoginLinks extends MouseAdapter {
	public static final Rectangle WEBSITE = new Rectangle(290, 132, 86, 25);
	public static final Rectangle DISCORD = new Rectangle(388, 132, 86, 25);
	private static final Rectangle NEW_USER = new Rectangle(227, 271, 151, 41);
	private static final Rectangle RECOVERY_HELP = new Rectangle(262, 346, 240, 15);
	private static final Rectangle FORGOTTEN_PASSWORD = new Rectangle(307, 306, 151, 41);
	private static final Rectangle FAILED_LOGIN_RECOVERY = new Rectangle(242, 227, 281, 21);
	private static final Rectangle LEGACY_RECOVER = new Rectangle(227, 301, 151, 41);

	public record View(boolean active, int index, int width, int height) {
		/**
		 * A 765 by 503 view with index -1 that target always rejects because it is inactive.
		 */
		public static View inactive() { return new View(false, -1, 765, 503); }
	}

	private final Supplier<View> view;
	private final Consumer<URI> browser;
	private final BiPredicate<View, Point> suppressNativeClick;
	/**
	 * captured covers release and drag of the current press; swallowClick covers the click that
	 * follows; each is cleared after its event is consumed, and both are reset on every press.
	 */
	private boolean captured;
	private boolean swallowClick;

	public LoginLinks(Supplier<View> view, Consumer<URI> browser) {
		this(view, browser, (activeView, point) -> false);
	}

	public LoginLinks(Supplier<View> view, Consumer<URI> browser, BiPredicate<View, Point> suppressNativeClick) {
		this.view = view;
		this.browser = browser;
		this.suppressNativeClick = suppressNativeClick;
	}

	/** Returns the external target at a canvas position, or {@code null} when there is none. */
	public static URI target(View view, Point point) {
		if (!view.active() || view.width() <= 0 || view.height() <= 0) return null;
		// Rectangles are laid out for a 765-wide screen, and wider canvases center it: for width
		// 1025, extra is 130, so a click at x 420 becomes 290, inside WEBSITE.
		int extra = (view.width() - 765) / 2;
		Point logical = new Point(point.x - extra, point.y);
		if (WEBSITE.contains(logical)) return PreviewTheme.WEBSITE;
		if (DISCORD.contains(logical)) return PreviewTheme.DISCORD;
		// Website and Discord are checked on every page; the other areas count only on their page
		// index, and unknown indexes give null.
		return switch (view.index()) {
			case 0 -> NEW_USER.contains(logical) ? PreviewTheme.REGISTRATION : null;
			case 2 -> RECOVERY_HELP.contains(logical) ? PreviewTheme.PASSWORD_RECOVERY : null;
			case 3 -> FORGOTTEN_PASSWORD.contains(logical) || FAILED_LOGIN_RECOVERY.contains(logical)
				? PreviewTheme.PASSWORD_RECOVERY : null;
			case 5 -> LEGACY_RECOVER.contains(logical) || RECOVERY_HELP.contains(logical)
				? PreviewTheme.PASSWORD_RECOVERY : null;
			default -> null;
		};
	}

	@Override
	public MouseEvent mousePressed(MouseEvent event) {
		// Resetting here stops a stale capture from a press the handler skipped from swallowing
		// later events.
		captured = false;
		swallowClick = false;
		if (event.isConsumed() || event.getButton() != MouseEvent.BUTTON1) return event;
		View current = view.get();
		URI target = target(current, event.getPoint());
		// The browser opens on press, not release, and only when a link was found; a suppressed
		// point is consumed without opening anything.
		if (target != null || suppressNativeClick.test(current, event.getPoint())) {
			captured = true;
			swallowClick = true;
			event.consume();
			if (target != null) browser.accept(target);
		}
		return event;
	}

	@Override
	public MouseEvent mouseReleased(MouseEvent event) {
		if (captured && event.getButton() == MouseEvent.BUTTON1) {
			event.consume();
			captured = false;
		}
		return event;
	}

	@Override
	public MouseEvent mouseClicked(MouseEvent event) {
		if (swallowClick && event.getButton() == MouseEvent.BUTTON1) {
			event.consume();
			swallowClick = false;
		}
		return event;
	}

	@Override
	public MouseEvent mouseDragged(MouseEvent event) {
		// Drags are consumed while the captured button is held, so the client ignores them until
		// release.
		if (captured) event.consume();
		return event;
	}
}
