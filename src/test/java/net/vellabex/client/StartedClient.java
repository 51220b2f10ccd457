package net.vellabex.client;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.google.inject.Injector;

import net.runelite.api.Client;
import net.runelite.client.RuneLite;
import net.runelite.client.callback.ClientThread;

/**
 * The one installed client a test JVM shares (ClientFeatures243.install runs once per JVM), started
 * through main's later lines on the stand-ins, with the engine's printed output recorded.
 */
public final class StartedClient {
	private static final List<String> OUTPUT = new CopyOnWriteArrayList<>();
	private static final StartedClient INSTANCE = start();

	public final Injector injector;
	public final Client client;
	final LoginBranding243 branding;

	private StartedClient(Injector injector, LoginBranding243 branding) {
		this.injector = injector;
		this.client = injector.getInstance(Client.class);
		this.branding = branding;
	}

	public static StartedClient get() {
		return INSTANCE;
	}

	private static StartedClient start() {
		var original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();

			@Override
			public synchronized void write(int b) {
				original.write(b);
				if (b == '\n') {
					OUTPUT.add(line.toString().stripTrailing());
					line.reset();
				} else line.write(b);
			}
		}, true));
		try {
			ReleaseBinding243.enginePath();
			LoginBranding243.prepareWindowTheme();
			RuneLite.main(new String[] {"--disable-telemetry", "--noupdate", "--jav_config=" + ReleaseBinding243.configUrl()});
			var injector = RuneLite.getInjector();
			var branding = LoginBranding243.install(injector);
			ClientFeatures243.install(injector, ReleaseBinding243.WORLD_ID);
			var started = new StartedClient(injector, branding);
			started.waitFor(branding::isApplied);
			return started;
		} catch (Exception e) {
			throw new IllegalStateException("The client did not start", e);
		}
	}

	/** Plays the game's server: one console line, run on the client thread before this returns. */
	public void server(String line) {
		try {
			client.getClass().getMethod("console", String.class).invoke(client, line);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs on the client thread and returns the result. */
	public <T> T onClientThread(Supplier<T> task) {
		var result = new CompletableFuture<T>();
		injector.getInstance(ClientThread.class).invoke(() -> {
			try {
				result.complete(task.get());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.orTimeout(10, TimeUnit.SECONDS).join();
	}

	/** Waits for the given number of engine cycles. */
	public void cycles(int count) {
		int start = client.getGameCycle();
		waitFor(() -> client.getGameCycle() - start >= count);
	}

	public void waitFor(Supplier<Boolean> condition) {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
		while (!condition.get()) {
			if (System.nanoTime() > end) throw new AssertionError("Timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Output lines printed from now on; read them with {@link Output#await}. */
	public Output output() {
		return new Output(OUTPUT.size());
	}

	public static final class Output {
		private final int from;

		private Output(int from) {
			this.from = from;
		}

		public List<String> lines() {
			// A copy first: a view of the live list fails when the engine prints while it is read.
			var all = List.copyOf(OUTPUT);
			return all.subList(from, all.size());
		}

		/** Waits for a line matching the test and returns it. */
		public String await(Predicate<String> test) {
			var found = new String[1];
			get().waitFor(() -> {
				for (var line : lines()) if (test.test(line)) {
					found[0] = line;
					return true;
				}
				return false;
			});
			return found[0];
		}
	}
}
