/*
 * Checks the client's start-up wiring. The shared client must sit on world 302 with branding
 * applied and RuneLite's own injector. The HTTP client from ReleaseBinding243 must answer the
 * config from its embedded copy, admit public data URLs with byte limits and refuse other requests
 * before the network. An engine jar that differs from the expected one must be refused.
 */
package net.vellabex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.runelite.api.GameState;
import net.runelite.client.RuneLite;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

class StartTest {
	@Test
	void hostComesUpOnTheReleaseWorldWithTheBrandedLogin() {
		var started = StartedClient.get();
		// Other classes may leave the shared client in any state, so the login screen is set
		// first.
		started.server("state LOGIN_SCREEN");
		assertEquals(302, started.client.getWorld());
		assertEquals(GameState.LOGIN_SCREEN, started.client.getGameState());
		assertTrue(started.branding.isApplied());
		assertTrue(started.client.getCanvas().isShowing());
		// Identity, not equality: the client must run on the very injector RuneLite.main created.
		assertTrue(RuneLite.getInjector() == started.injector);
	}

	@Test
	void configIsAnsweredFromTheEmbeddedCopy() throws IOException {
		var http = ReleaseBinding243.build(new OkHttpClient.Builder());
		try (var response = http.newCall(new Request.Builder().url(ReleaseBinding243.configUrl()).build()).execute()) {
			assertEquals(200, response.code());
			// resolve(".") gives the directory of the config URL, which the embedded config must
			// name as its codebase.
			assertTrue(response.body().string().startsWith("codebase=" + ReleaseBinding243.configUrl().uri().resolve(".")));
		}
	}

	@Test
	void hubRoutesAreAdmittedWithTheirLimits() {
		String repo = "https://repo.runelite.net/plugins/", artifact = "0-xp-drops_UyHpEiLvRrjz7KpQ_InTBY65xnp62B_4HVaN8V0GkTQ";
		// Limits are bytes: 8 << 20 is 8 MiB for the manifest, then 4 MiB for an icon, 32 MiB for
		// a plugin jar and 1 MiB for the hub list.
		assertEquals(8 << 20, ReleaseBinding243.publicDataLimit(HttpUrl.get(repo + "manifest/1.13.8_full.js")));
		assertEquals(4 << 20, ReleaseBinding243.publicDataLimit(HttpUrl.get(repo + "icon/" + artifact + ".png")));
		assertEquals(32 << 20, ReleaseBinding243.publicDataLimit(HttpUrl.get(repo + "jar/" + artifact + ".jar")));
		assertEquals(1 << 20, ReleaseBinding243.publicDataLimit(HttpUrl.get("https://api.runelite.net/runelite-1.13.8/pluginhub")));
		// The same jar path with one percent-encoded character, or a URL carrying user info, gets
		// 0.
		assertEquals(0, ReleaseBinding243.publicDataLimit(HttpUrl.get(repo + "jar/%30-xp-drops_UyHpEiLvRrjz7KpQ_InTBY65xnp62B_4HVaN8V0GkTQ.jar")));
		assertEquals(0, ReleaseBinding243.publicDataLimit(HttpUrl.get("https://user@repo.runelite.net/plugins/manifest/1.13.8_full.js")));
	}

	@Test
	void forbiddenRequestsAreRefusedBeforeTheNetwork() {
		var http = ReleaseBinding243.build(new OkHttpClient.Builder());
		// An empty body, only so the request below can be a POST.
		var post = RequestBody.create(null, new byte[0]);
		// An extra query on the config URL, a POST to it, plain http and an account path must each
		// be refused with the same message.
		for (var request : new Request[] {
			new Request.Builder().url(ReleaseBinding243.configUrl().newBuilder().query("other=1").build()).build(),
			new Request.Builder().url(ReleaseBinding243.configUrl()).post(post).build(),
			new Request.Builder().url("http://api.runelite.net/runelite-1.13.8/item/prices.js").build(),
			new Request.Builder().url("https://api.runelite.net/runelite-1.13.8/account/session").build(),
		}) {
			var refused = assertThrows(IOException.class, () -> http.newCall(request).execute());
			assertTrue(refused.getMessage().contains("outside the approved"), refused.getMessage());
		}
	}

	@Test
	void anotherEngineJarIsRefused(@TempDir Path temp) throws Exception {
		var urls = new ArrayList<URL>();
		Path engine = null;
		// Keeps every class path entry except the engine-stub jar, which is set aside for copying;
		// if no entry matches, engine stays null and the copy fails.
		for (var entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			var path = Path.of(entry);
			if (path.getFileName().toString().startsWith("engine-stub")) engine = path;
			else urls.add(path.toUri().toURL());
		}
		var other = temp.resolve("engine.jar");
		Files.copy(engine, other);
		// Closing the zip file system writes the added entry into the copied jar, so the copy no
		// longer matches.
		try (var jar = FileSystems.newFileSystem(other)) {
			Files.writeString(jar.getPath("other.txt"), "another build");
		}
		urls.add(other.toUri().toURL());
		// With the platform loader as parent, the test's own classes stay out, so
		// ReleaseBinding243 loads afresh and finds the altered jar.
		try (var loader = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
			var enginePath = loader.loadClass(ReleaseBinding243.class.getName()).getDeclaredMethod("enginePath");
			enginePath.setAccessible(true);
			// Reflection wraps the thrown exception, so its message is read from the cause.
			var refused = assertThrows(InvocationTargetException.class, () -> enginePath.invoke(null));
			assertEquals("The injected engine differs from the signed r243 application", refused.getCause().getMessage());
		}
	}
}
