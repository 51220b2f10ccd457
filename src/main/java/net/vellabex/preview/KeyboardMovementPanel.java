/*
 * Builds the Swing side panel for keyboard movement: an enable checkbox with a status line, a grid
 * with one key button and one Clear button per direction, a reset button and a feedback line.
 * Buttons write changes straight to KeyboardMovementSettings and do not repaint themselves; the
 * panel shows new values only when update is called with fresh Bindings. Activating a key button
 * starts a capture: the direction is stored in the capture field, the button turns gold and gets
 * focus, and the feedback line explains what to press. Every other action, and losing focus or
 * visibility, calls cancelCapture first, so at most one button is ever highlighted.
 */
package net.vellabex.preview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.vellabex.preview.KeyboardMovementSettings.Direction;
import net.runelite.client.config.Keybind;
import net.runelite.client.ui.PluginPanel;

final class KeyboardMovementPanel extends PluginPanel {
	/**
	 * Idle background for key buttons; cancelCapture puts it back after the gold capture
	 * highlight.
	 */
	private static final Color KEY_BACKGROUND = new Color(0x393027);
	private final JCheckBox enabled = new JCheckBox("Enable movement");
	private final JTextArea status = note("", 2);
	private final JTextArea feedback = note("", 3);
	private final Map<Direction, JButton> keys = new EnumMap<>(Direction.class);
	private final Map<Direction, JButton> clearButtons = new EnumMap<>(Direction.class);
	/**
	 * Direction whose button is waiting for a key press, or null when no capture is running.
	 */
	private Direction capture;

	KeyboardMovementPanel(KeyboardMovementSettings settings) {
		super(false);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBackground(PreviewTheme.PANEL);
		setBorder(BorderFactory.createEmptyBorder(12, 10, 12, 10));

		JLabel title = new JLabel("Keyboard Movement");
		title.setForeground(PreviewTheme.TEXT);
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 3f));
		addBlock(title);

		JPanel statusCard = new JPanel(new BorderLayout(0, 3));
		statusCard.setBackground(PreviewTheme.CARD);
		statusCard.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(PreviewTheme.BORDER),
			BorderFactory.createEmptyBorder(6, 8, 4, 8)));
		enabled.setOpaque(false);
		enabled.setForeground(PreviewTheme.TEXT);
		enabled.setToolTipText("Enable keyboard movement");
		enabled.getAccessibleContext().setAccessibleName(enabled.getToolTipText());
		bindEnter(enabled);
		// Only writes the setting; the checkbox and status text follow the stored value through
		// the next update call.
		enabled.addActionListener(event -> settings.enable(enabled.isSelected()));
		statusCard.add(enabled, BorderLayout.NORTH);
		statusCard.add(status, BorderLayout.CENTER);
		add(Box.createVerticalStrut(8));
		addBlock(statusCard);

		add(Box.createVerticalStrut(9));
		addBlock(note("Tap for one tile. Hold to run.", 1));
		addBlock(note("Directions follow the compass. No diagonal steps.", 2));

		add(Box.createVerticalStrut(7));
		addBlock(createBindings(settings));
		JButton reset = button("Reset defaults");
		reset.addActionListener(event -> {
			cancelCapture();
			settings.reset();
		});
		JPanel resetRow = new JPanel(new BorderLayout());
		resetRow.setOpaque(false);
		resetRow.add(reset, BorderLayout.EAST);
		add(Box.createVerticalStrut(9));
		addBlock(resetRow);

		feedback.setForeground(PreviewTheme.GOLD);
		feedback.getAccessibleContext().setAccessibleName("Binding feedback");
		feedback.setVisible(false);
		addBlock(feedback);
		// Ends any running capture when the panel stops showing, so no button stays gold and
		// capture() returns null after the panel is hidden.
		addHierarchyListener(event -> {
			if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing()) {
				cancelCapture();
			}
		});
	}

	private JPanel createBindings(KeyboardMovementSettings settings) {
		JPanel grid = new JPanel(new GridBagLayout());
		grid.setOpaque(false);
		JLabel directionHeader = new JLabel("Direction");
		directionHeader.setForeground(PreviewTheme.MUTED);
		JLabel keyHeader = new JLabel("Key", SwingConstants.CENTER);
		keyHeader.setForeground(PreviewTheme.MUTED);
		grid.add(directionHeader, cell(0, 0, 0, 6));
		grid.add(keyHeader, cell(1, 0, 1, 6));
		for (Direction direction : Direction.values()) {
			// Row 0 holds the headers, so the direction with ordinal 0 goes in row 1.
			int row = direction.ordinal() + 1;
			JLabel label = new JLabel(direction.name());
			label.setForeground(PreviewTheme.TEXT);
			JButton key = button("");
			label.setLabelFor(key);
			keys.put(direction, key);
			key.setBackground(KEY_BACKGROUND);
			key.getAccessibleContext().setAccessibleDescription("Activate to capture a key. Escape cancels.");
			// cancelCapture runs first so a button that was already capturing gets its colours
			// back and capture is then replaced, never stacked.
			key.addActionListener(event -> {
				cancelCapture();
				capture = direction;
				key.setBackground(PreviewTheme.GOLD);
				key.setForeground(PreviewTheme.BACKGROUND);
				key.requestFocusInWindow();
				feedback("Press a key for " + direction + ". Escape cancels.");
			});
			// Only the button that owns the running capture cancels it, so focus moving between
			// other buttons leaves a capture alone.
			key.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent event) {
					if (capture == direction) cancelCapture();
				}
			});
			JButton clear = button("Clear");
			clearButtons.put(direction, clear);
			clear.setToolTipText("Clear " + direction + " binding");
			clear.getAccessibleContext().setAccessibleName(clear.getToolTipText());
			// Stores Keybind.NOT_SET for this direction, then moves focus back to the key button
			// so keyboard users stay on the same row.
			clear.addActionListener(event -> {
				cancelCapture();
				settings.bind(direction, Keybind.NOT_SET);
				key.requestFocusInWindow();
			});
			grid.add(label, cell(0, row, 0, 6));
			grid.add(key, cell(1, row, 1, 6));
			grid.add(clear, cell(2, row, 0, 0));
		}
		return grid;
	}

	/**
	 * Column 1 gets weight 1 and the others 0, so the key buttons take all extra width; right is
	 * the gap after the cell and every cell gets 4 pixels below.
	 */
	private static GridBagConstraints cell(int x, int y, double weight, int right) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.weightx = weight;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 0, 4, right);
		return c;
	}

	private void addBlock(JComponent component) {
		component.setAlignmentX(LEFT_ALIGNMENT);
		// BoxLayout would stretch a component to fill the column; capping the height at the
		// preferred height keeps each block at its natural height while it may still grow in
		// width.
		component.setMaximumSize(new Dimension(Integer.MAX_VALUE, component.getPreferredSize().height));
		add(component);
	}

	private static JButton button(String text) {
		JButton button = new JButton(text);
		button.setBackground(PreviewTheme.CARD);
		button.setForeground(PreviewTheme.TEXT);
		button.setMargin(new Insets(4, 7, 4, 7));
		// A minimum width of 0 lets the grid shrink buttons in a narrow panel instead of
		// overflowing.
		button.setMinimumSize(new Dimension(0, button.getPreferredSize().height));
		button.putClientProperty("JButton.buttonType", "roundRect");
		bindEnter(button);
		return button;
	}

	/**
	 * Maps Enter press and release to the button's "pressed" and "released" actions, so Enter
	 * activates a focused button the way Space does.
	 */
	private static void bindEnter(AbstractButton button) {
		InputMap input = button.getInputMap(WHEN_FOCUSED);
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "pressed");
		input.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "released");
	}

	private static JTextArea note(String text, int rows) {
		JTextArea note = new JTextArea(text, rows, 0);
		note.setEditable(false);
		note.setFocusable(false);
		note.setOpaque(false);
		note.setLineWrap(true);
		note.setWrapStyleWord(true);
		note.setForeground(PreviewTheme.MUTED);
		return note;
	}

	/**
	 * Rewrites every label, tooltip and accessible name from the given Bindings; with movement off
	 * the status reads "Off" and statusText is ignored.
	 */
	void update(KeyboardMovementSettings.Bindings bindings, String statusText) {
		enabled.setSelected(bindings.enabled());
		status.setText(bindings.enabled() ? statusText : "Off");
		status.setForeground(bindings.enabled() ? PreviewTheme.GOLD : PreviewTheme.MUTED);
		for (Direction direction : Direction.values()) {
			// keys is indexed by ordinal, so the list must hold one entry per Direction in
			// declaration order, as read() builds it.
			Keybind key = bindings.keys().get(direction.ordinal());
			boolean bound = !key.equals(Keybind.NOT_SET);
			String text = bound ? key.toString() : "Unbound";
			JButton button = keys.get(direction);
			button.setText(text);
			button.setToolTipText("Change " + direction + " binding (" + text + ")");
			button.getAccessibleContext().setAccessibleName(direction + " key, " + text);
			// Clear is disabled when the direction is already unbound, since clearing it would
			// change nothing.
			clearButtons.get(direction).setEnabled(bound);
		}
	}

	/**
	 * Returns the direction waiting for a key, or null when none.
	 */
	Direction capture() {
		return capture;
	}

	/**
	 * Hides the text area for an empty string so it takes no space, and shows it otherwise.
	 */
	void feedback(String text) {
		feedback.setText(text);
		feedback.setVisible(!text.isEmpty());
	}

	/**
	 * Safe to call with no capture running: it then only clears the feedback line.
	 */
	void cancelCapture() {
		if (capture != null) {
			JButton key = keys.get(capture);
			key.setBackground(KEY_BACKGROUND);
			key.setForeground(PreviewTheme.TEXT);
		}
		capture = null;
		feedback("");
	}

	/**
	 * Draws a 16 by 16 light-grey glyph: a rounded outline, two rows of three short dashes at x 3,
	 * 7 and 11, and a longer bar below them.
	 */
	static BufferedImage icon() {
		BufferedImage icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = icon.createGraphics();
		g.setColor(new Color(221, 224, 228));
		g.drawRoundRect(0, 3, 15, 10, 3, 3);
		for (int x = 3; x <= 11; x += 4) {
			g.fillRect(x, 6, 2, 1);
			g.fillRect(x, 8, 2, 1);
		}
		g.fillRect(4, 10, 8, 1);
		g.dispose();
		return icon;
	}
}
