/*
 * Stand-in for the RuneLite host's start: shows the splash, loads the jav_config through the client's
 * release binding (this host is a fork wired to net.vellabex.client.ReleaseBinding243, reached by
 * reflection since the stand-ins build first), creates the engine class "client", binds it in a Guice
 * injector with the host's managers, shows the client frame, starts the engine, and returns.
 */
package net.runelite.client;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.swing.SwingUtilities;

import com.google.inject.Guice;
import com.google.inject.Injector;

import net.runelite.api.Client;
import net.runelite.api.ClientConfiguration;
import net.runelite.client.callback.Hooks;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.ClientUI;
import net.runelite.client.ui.SplashScreen;
import net.runelite.http.api.worlds.WorldResult;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class RuneLite {
	private static volatile Injector injector;

	private RuneLite() {
	}

	public static Injector getInjector() {
		return injector;
	}

	public static void main(String[] args) throws Exception {
		String configUrl = null;
		for (var arg : args) if (arg.startsWith("--jav_config=")) configUrl = arg.substring("--jav_config=".length());
		if (configUrl == null) throw new IllegalArgumentException("Missing --jav_config");
		var splash = new SplashScreen[1];
		SwingUtilities.invokeAndWait(() -> {
			splash[0] = new SplashScreen();
			splash[0].setVisible(true);
		});
		var binding = Class.forName("net.vellabex.client.ReleaseBinding243");
		var http = (OkHttpClient) binding.getMethod("build", OkHttpClient.Builder.class).invoke(null, new OkHttpClient.Builder());
		SwingUtilities.invokeLater(() -> splash[0].stage("Loading configuration"));
		var config = new Properties();
		try (var response = http.newCall(new Request.Builder().url(configUrl).build()).execute()) {
			if (!response.isSuccessful() || response.body() == null) throw new IOException("Could not load " + configUrl);
			for (var line : response.body().string().split("\r?\n")) {
				int split = line.indexOf('=');
				if (split > 0) config.setProperty(line.substring(0, split), line.substring(split + 1));
			}
		}
		var codeBase = new URL(config.getProperty("codebase"));
		ClientConfiguration configuration = () -> codeBase;
		var world = ((WorldResult) binding.getMethod("one").invoke(null)).getWorlds().getFirst();
		var client = (Client) Class.forName("client").getConstructor().newInstance();
		var created = Guice.createInjector(binder -> binder.bind(Client.class).toInstance(client));
		client.setCallbacks(created.getInstance(Hooks.class));
		var toolbar = created.getInstance(ClientToolbar.class);
		SwingUtilities.invokeAndWait(() -> {
			new ClientUI((Component) client, toolbar).setVisible(true);
			splash[0].dispose();
		});
		injector = created;
		client.start(configuration, world.getId(), world.getAddress());
	}
}
