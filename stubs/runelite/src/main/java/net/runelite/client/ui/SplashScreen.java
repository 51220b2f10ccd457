/* Stand-in for RuneLite's splash screen: a small undecorated window with the logo and a status line. */
package net.runelite.client.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public final class SplashScreen extends JFrame {
	private final JLabel status = new JLabel("Starting", SwingConstants.CENTER);

	public SplashScreen() {
		super("RuneLite Launcher");
		setUndecorated(true);
		getContentPane().setBackground(Color.DARK_GRAY);
		// The logo here is a blank transparent 128x128 image, while RuneLite's splash shows its
		// logo.
		add(new JLabel(new ImageIcon(new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB))), BorderLayout.CENTER);
		status.setForeground(Color.LIGHT_GRAY);
		add(status, BorderLayout.SOUTH);
		setSize(240, 200);
		setLocationRelativeTo(null);
	}

	public void stage(String text) {
		status.setText(text);
	}
}
