/* Stand-in for RuneLite's ClientThread: tasks run on the engine's client thread, once each cycle. */
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import com.google.inject.Singleton;

@Singleton
public class ClientThread {
	private final Queue<BooleanSupplier> tasks = new ConcurrentLinkedQueue<>();
	private volatile Thread thread;

	public void invoke(Runnable task) {
		if (Thread.currentThread() == thread) task.run();
		else invokeLater(task);
	}

	public void invokeLater(Runnable task) {
		invokeLater(() -> {
			task.run();
			return true;
		});
	}

	/** Runs the task each cycle until it returns true. */
	public void invokeLater(BooleanSupplier task) {
		tasks.add(task);
	}

	/** Called by the host on the client thread once a cycle. */
	public void run() {
		thread = Thread.currentThread();
		for (int pending = tasks.size(); pending > 0; pending--) {
			var task = tasks.poll();
			if (task != null && !task.getAsBoolean()) tasks.add(task);
		}
	}
}
