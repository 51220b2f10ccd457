package net.vellabex.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.vellabex.client.StartedClient;

/** Side-panel tests' joins: Swing work on the EDT, the host's toolbar, components found in a panel's tree. */
final class Panels {
	static final StartedClient CLIENT = StartedClient.get();

	private Panels() {
	}

	/** Runs on the EDT (at once when called there) and returns the result. */
	@SuppressWarnings("unchecked")
	static <T> T get(Callable<T> task) {
		var result = new Object[1];
		try {
			if (SwingUtilities.isEventDispatchThread()) return task.call();
			SwingUtilities.invokeAndWait(() -> {
				try {
					result[0] = task.call();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return (T) result[0];
	}

	static void edt(Runnable task) {
		get(() -> {
			task.run();
			return null;
		});
	}

	/** The host's toolbar button with that tooltip, once the panel has added it. */
	static JToggleButton toolbar(String tooltip) {
		var button = new JToggleButton[1];
		CLIENT.waitFor(() -> get(() -> {
			for (var window : Window.getWindows()) {
				if (button[0] == null) button[0] = find(window, JToggleButton.class, b -> tooltip.equals(b.getName()));
			}
			return button[0] != null;
		}));
		return button[0];
	}

	/** Shows the panel of the toolbar button with that tooltip and returns it. */
	static <T extends Container> T show(String tooltip, Class<T> type) {
		var button = toolbar(tooltip);
		return get(() -> {
			if (!button.isSelected()) button.doClick();
			return find(SwingUtilities.getWindowAncestor(button), type, panel -> true);
		});
	}

	static <T> T find(Container root, Class<T> type, Predicate<? super T> test) {
		for (var child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
			var found = child instanceof Container inner ? find(inner, type, test) : null;
			if (found != null) return found;
		}
		return null;
	}

	static AbstractButton button(Container root, String prefix) {
		return find(root, AbstractButton.class, b -> b.getText() != null && b.getText().startsWith(prefix));
	}

	/** Texts of the visible labels, buttons and text fields under root. */
	static List<String> texts(Container root) {
		var texts = new ArrayList<String>();
		for (var child : root.getComponents()) {
			if (!child.isVisible()) continue;
			if (child instanceof JLabel label) texts.add(label.getText());
			if (child instanceof AbstractButton button) texts.add(button.getText());
			if (child instanceof JTextComponent text) texts.add(text.getText());
			if (child instanceof Container inner) texts.addAll(texts(inner));
		}
		return texts;
	}

	static String b64(String text) {
		return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** What a panel sends to the server from now on (lines {@code server <- <prefix><sequence> <command>}), read in order. */
	static final class Requests {
		private final Pattern pattern;
		private final StartedClient.Output out = CLIENT.output();
		private int seen;

		Requests(String prefix) {
			pattern = Pattern.compile("server <- " + Pattern.quote(prefix) + "(\\d+) (.*)");
		}

		/** Waits for the next request, checks its command and returns its sequence number. */
		int next(String command) {
			var request = new String[2];
			CLIENT.waitFor(() -> {
				var lines = out.lines();
				while (seen < lines.size()) {
					var matcher = pattern.matcher(lines.get(seen++));
					if (matcher.matches()) {
						request[0] = matcher.group(1);
						request[1] = matcher.group(2);
						return true;
					}
				}
				return false;
			});
			assertEquals(command, request[1]);
			return Integer.parseInt(request[0]);
		}

		/** Checks that nothing more was sent once the EDT and a few client cycles ran. */
		void none() {
			edt(() -> {
			});
			CLIENT.cycles(5);
			var lines = out.lines();
			assertTrue(lines.subList(seen, lines.size()).stream().noneMatch(line -> pattern.matcher(line).matches()), lines.toString());
		}
	}
}
