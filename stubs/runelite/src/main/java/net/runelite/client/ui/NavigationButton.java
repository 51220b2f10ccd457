/* Stand-in for RuneLite's NavigationButton: a toolbar button that opens a side panel. */
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

public final class NavigationButton {
	final String tooltip;
	final BufferedImage icon;
	final int priority;
	final PluginPanel panel;

	private NavigationButton(Builder builder) {
		tooltip = builder.tooltip;
		icon = builder.icon;
		priority = builder.priority;
		panel = builder.panel;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {
		private String tooltip;
		private BufferedImage icon;
		private int priority;
		private PluginPanel panel;

		public Builder tooltip(String tooltip) {
			this.tooltip = tooltip;
			return this;
		}

		public Builder icon(BufferedImage icon) {
			this.icon = icon;
			return this;
		}

		public Builder priority(int priority) {
			this.priority = priority;
			return this;
		}

		public Builder panel(PluginPanel panel) {
			this.panel = panel;
			return this;
		}

		public NavigationButton build() {
			return new NavigationButton(this);
		}
	}
}
