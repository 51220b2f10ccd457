/*
 * Starts the r243 client. It checks the Java version and arguments, validates the ready file's
 * place in the updater session layout, writes a fresh runtime config, hooks window theming and
 * starts RuneLite against the release config. After startup it installs the login branding and
 * features. Once the client is on the login screen or logged in, a Swing timer polls until the
 * canvas is showing and the branding has applied, then creates the ready file. With the single
 * argument --check-target, it runs a network self-check of the release binding instead.
 */
package net.vellabex.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Entry point of the r243 client. */
public final class VellabexClient243 {
	private VellabexClient243() {
	}

	public static void main(String[] args) throws Exception {
		// Only Java 21 is accepted, and the check runs before anything is written.
		if (Runtime.version().feature() != 21) throw new IllegalStateException("Expected Java 21 for VellaBex r243");
		var target = ReleaseBinding243.enginePath();
		// --check-target must be the only argument; any other non-empty argument list throws.
		if (args.length == 1 && args[0].equals("--check-target")) { checkOffline(); return; }
		if (args.length != 0) throw new IllegalArgumentException("Unexpected r243 launcher argument");
		var ready = readinessPath(target);
		var runtime = ready.resolveSibling("runelite-runtime.json");
		// Fresh runtime config beside the readiness file for this session.
		Files.writeString(runtime, "{\"props\":{},\"sysProps\":{}}\n", StandardOpenOption.CREATE_NEW);
		// CREATE_NEW above makes a launch fail if this file already exists in the session; the
		// path reaches RuneLite through runelite.rtconf.
		System.setProperty("runelite.rtconf", runtime.toString());
		System.setProperty("runelite.launcher.version", "VellaBex 243.1");
		LoginBranding243.prepareWindowTheme();
		// Telemetry and self-update are turned off, and the game config comes from the release
		// URL.
		RuneLite.main(new String[] {"--disable-telemetry", "--noupdate", "--jav_config=" + ReleaseBinding243.configUrl()});
		var injector = Objects.requireNonNull(RuneLite.getInjector(), "RuneLite startup failed");
		var loginBranding = LoginBranding243.install(injector);
		ClientFeatures243.install(injector, ReleaseBinding243.WORLD_ID);
		var client = injector.getInstance(Client.class);
		var clientThread = injector.getInstance(ClientThread.class);
		// Returning false leaves the check queued on the client thread, so it runs again until a
		// usable state is reached.
		clientThread.invokeLater(() -> {
			var state = client.getGameState();
			if (state != GameState.LOGIN_SCREEN && state != GameState.LOGGED_IN) return false;
			SwingUtilities.invokeLater(() -> signalWhenShowing(client, loginBranding, ready));
			return true;
		});
	}

	private static Path readinessPath(Path target) throws Exception {
		// Missing LOCALAPPDATA or VELLABEX_READY_FILE throws NullPointerException, and a missing
		// directory makes toRealPath throw.
		var appData = Path.of(Objects.requireNonNull(System.getenv("LOCALAPPDATA")), ReleaseBinding243.storageName()).toRealPath();
		var profileState = Path.of(System.getProperty("user.home")).toRealPath();
		var runtime = target.getParent();
		var clientJar = Path.of(VellabexClient243.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toRealPath();
		var session = runtime.getParent().getParent();
		var ready = Path.of(Objects.requireNonNull(System.getenv("VELLABEX_READY_FILE"))).toAbsolutePath().normalize();
		// Required layout: user.home is profiles/1 or profiles/2 under the storage directory. The
		// engine directory is session-N/app/lib under updates/CHANNEL and holds this class's jar.
		// The ready file is session-N/ready.
		if (!appData.resolve("profiles").equals(profileState.getParent())
				|| !Set.of("1", "2").contains(profileState.getFileName().toString())
				|| !appData.resolve("updates").resolve(ReleaseBinding243.CHANNEL).equals(session.getParent())
				|| !session.getFileName().toString().matches("session-[0-9]+")
				|| !session.resolve("app/lib").equals(runtime)
				|| !runtime.equals(clientJar.getParent())
				|| !session.resolve("ready").equals(ready)) throw new IOException("Expected a matching r243 updater session and Windows launcher profile");
		return ready;
	}

	private static void signalWhenShowing(Client client, LoginBranding243 loginBranding, Path ready) {
		// Runs every 100 ms on the Swing thread. The timer stops itself before createFile, so a
		// failure, such as the file already existing, is thrown once on the event thread.
		new Timer(100, tick -> {
			if (!client.getCanvas().isShowing() || !loginBranding.isApplied()) return;
			((Timer) tick.getSource()).stop();
			try {
				Files.createFile(ready);
			} catch (IOException e) {
				throw new IllegalStateException("Could not confirm the r243 client window", e);
			}
		}).start();
	}

	private static void checkOffline() throws Exception {
		// The first world in the release list must be the bound world.
		if (ReleaseBinding243.one().getWorlds().getFirst().getId() != ReleaseBinding243.WORLD_ID) throw new IOException("Release world list differs");
		var client = ReleaseBinding243.build(new OkHttpClient.Builder());
		var config = new Request.Builder().url(ReleaseBinding243.configUrl()).build();
		try (var response = client.newCall(config).execute()) {
			// A failed status, a missing body or an unknown or zero content length all count as
			// not served.
			if (!response.isSuccessful() || response.body() == null || response.body().contentLength() <= 0) throw new IOException("The approved application config was not served");
		}
		String repo = "https://repo.runelite.net/plugins/", hash = "UyHpEiLvRrjz7KpQ_InTBY65xnp62B_4HVaN8V0GkTQ";
		for (var route : List.of(
			repo + "manifest/1.13.8_full.js",
			repo + "manifest/1.13.8_lite.js",
			repo + "icon/0-xp-drops_" + hash + ".png",
			repo + "jar/0-xp-drops_" + hash + ".jar",
			"https://api.runelite.net/runelite-1.13.8/pluginhub"
		)) {
			// Each official Plugin Hub route must get a nonzero publicDataLimit.
			if (ReleaseBinding243.publicDataLimit(HttpUrl.get(route)) == 0) throw new IllegalStateException("Official Plugin Hub route not admitted: " + route);
		}
		var post = RequestBody.create(null, new byte[0]);
		for (var forbidden : List.of(
			config.newBuilder().url(config.url().newBuilder().query("other=1").build()).build(),
			new Request.Builder().url("https://api.runelite.net/runelite-1.13.8/item/prices.js?account=1").build(),
			new Request.Builder().url("http://api.runelite.net/runelite-1.13.8/item/prices.js").build(),
			new Request.Builder().url("https://api.runelite.net/runelite-1.13.8/item/prices.js").post(post).build(),
			new Request.Builder().url("https://api.runelite.net/runelite-1.13.8/pluginhub").post(post).build(),
			new Request.Builder().url("https://api.runelite.net/runelite-1.13.8/account/session").build(),
			new Request.Builder().url(repo + "manifest/1.13.8_full.js?other=1").build(),
			new Request.Builder().url(repo + "manifest/1.13.9_full.js").build(),
			new Request.Builder().url(repo + "jar/unknown.jar").build(),
			new Request.Builder().url("https://repo.runelite.net.invalid/plugins/jar/0-xp-drops_" + hash + ".jar").build(),
			new Request.Builder().url("https://static.runelite.net/item/other.json").build()
		)) {
			// Each request must fail with an IOException whose message contains "outside the
			// approved". Any response throws IllegalStateException, which the catch does not take,
			// and any other IOException is rethrown.
			try (var response = client.newCall(forbidden).execute()) {
				throw new IllegalStateException("Unapproved HTTP request was admitted");
			} catch (IOException expected) {
				if (!expected.getMessage().contains("outside the approved")) throw expected;
			}
		}
		// Reached only when every check above has passed.
		System.out.println("PASS r243 release engine, single world and embedded config");
	}
}
