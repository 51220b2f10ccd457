/* Stand-in for RuneLite's PluginPanel: a side panel shown beside the game by its toolbar button. */
package net.runelite.client.ui;

import java.awt.Dimension;

import javax.swing.JPanel;

public class PluginPanel extends JPanel {
	public static final int PANEL_WIDTH = 225;

	final boolean wrap;

	public PluginPanel() {
		this(true);
	}

	public PluginPanel(boolean wrap) {
		this.wrap = wrap;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(PANEL_WIDTH, super.getPreferredSize().height);
	}

	public void onActivate() {
	}
}
