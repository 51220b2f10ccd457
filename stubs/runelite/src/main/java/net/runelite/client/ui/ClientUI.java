/* Stand-in for RuneLite's client window: the engine in the centre, the sidebar and the toolbar on the right. */
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JPanel;

public final class ClientUI extends JFrame {
	public ClientUI(Component engine, ClientToolbar toolbar) {
		super("RuneLite");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		add(engine, BorderLayout.CENTER);
		var side = new JPanel(new BorderLayout());
		side.add(toolbar.sidebar, BorderLayout.CENTER);
		side.add(toolbar.buttons, BorderLayout.EAST);
		add(side, BorderLayout.EAST);
		pack();
		setLocationRelativeTo(null);
	}
}
