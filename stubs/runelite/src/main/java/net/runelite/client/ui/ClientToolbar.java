/* Stand-in for RuneLite's ClientToolbar: the frame's button column, by priority; a button shows its panel in the sidebar. */
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import com.google.inject.Singleton;

@Singleton
public class ClientToolbar {
	final JPanel buttons = new JPanel();
	final JPanel sidebar = new JPanel(new BorderLayout());
	private final Map<NavigationButton, JToggleButton> shown = new LinkedHashMap<>();
	private NavigationButton selected;

	public ClientToolbar() {
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
		sidebar.setVisible(false);
	}

	/**
	 * This stub builds and orders the Swing buttons itself on the event thread, while RuneLite's
	 * ClientToolbar only keeps the button set and posts NavigationButtonAdded for the client
	 * window to show.
	 */
	public void addNavigation(NavigationButton navigation) {
		SwingUtilities.invokeLater(() -> {
			if (shown.containsKey(navigation)) return;
			var button = new JToggleButton(navigation.icon == null ? null : new ImageIcon(navigation.icon));
			button.setToolTipText(navigation.tooltip);
			button.setName(navigation.tooltip);
			button.setMaximumSize(new Dimension(36, 36));
			button.addActionListener(click -> select(selected == navigation ? null : navigation));
			shown.put(navigation, button);
			buttons.removeAll();
			shown.keySet().stream().sorted(Comparator.comparingInt(n -> n.priority)).forEach(n -> buttons.add(shown.get(n)));
			buttons.revalidate();
		});
	}

	public void removeNavigation(NavigationButton navigation) {
		SwingUtilities.invokeLater(() -> {
			var button = shown.remove(navigation);
			if (button == null) return;
			if (selected == navigation) select(null);
			buttons.remove(button);
			buttons.revalidate();
		});
	}

	private void select(NavigationButton navigation) {
		selected = navigation;
		shown.forEach((n, button) -> button.setSelected(n == navigation));
		sidebar.removeAll();
		if (navigation != null && navigation.panel != null) {
			JComponent content = navigation.panel.wrap ? new JScrollPane(navigation.panel) : navigation.panel;
			sidebar.add(content, BorderLayout.CENTER);
		}
		sidebar.setVisible(navigation != null);
		var window = SwingUtilities.getWindowAncestor(sidebar);
		if (window != null) window.pack();
		if (navigation != null && navigation.panel != null) navigation.panel.onActivate();
	}
}
