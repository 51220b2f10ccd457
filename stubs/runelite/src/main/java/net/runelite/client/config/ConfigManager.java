/* Stand-in for RuneLite's ConfigManager: values by group and key, saved to a properties file under user.home. */
package net.runelite.client.config;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;

@Singleton
public class ConfigManager {
	private final EventBus eventBus;
	private final Path file = Path.of(System.getProperty("user.home"), ".runelite", "settings.properties");
	private final Properties values = new Properties();
	/**
	 * A fixed string stands in for the profile, where RuneLite's getProfile returns a profile
	 * object.
	 */
	private final Object profile = "default";

	@Inject
	public ConfigManager(EventBus eventBus) {
		this.eventBus = eventBus;
		if (Files.exists(file)) try (Reader in = Files.newBufferedReader(file)) {
			values.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Object getProfile() {
		return profile;
	}

	public String getConfiguration(String group, String key) {
		return values.getProperty(group + "." + key);
	}

	/** Reads a stored Keybind; null when unset or unreadable. */
	public <T> T getConfiguration(String group, String key, Class<T> type) {
		var value = getConfiguration(group, key);
		// Only Keybind is parsed here, and any other type gives null, unlike RuneLite, which
		// converts ints, booleans, enums and more.
		if (value == null || type != Keybind.class) return null;
		var parts = value.split(":");
		try {
			return type.cast(new Keybind(Integer.parseInt(parts[0]), parts.length > 1 ? Integer.parseInt(parts[1]) : 0));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setConfiguration(String group, String key, Object value) {
		var text = value instanceof Keybind keybind ? keybind.getKeyCode() + ":" + keybind.getModifiers() : String.valueOf(value);
		synchronized (this) {
			if (text.equals(values.setProperty(group + "." + key, text))) return;
			try {
				Files.createDirectories(file.getParent());
				try (Writer out = Files.newBufferedWriter(file)) {
					values.store(out, "RuneLite settings");
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// The event carries only the group here, not the key and values that RuneLite's
		// ConfigChanged holds.
		eventBus.post(new ConfigChanged(group));
	}
}
