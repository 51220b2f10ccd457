/* Stand-in for RuneLite's EventBus: subscribers by exact event class, higher priority first. */
package net.runelite.client.eventbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import com.google.inject.Singleton;

@Singleton
public class EventBus {
	private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

	public static final class Subscriber {
		private final Class<?> type;
		private final Consumer<Object> action;
		private final float priority;

		private Subscriber(Class<?> type, Consumer<Object> action, float priority) {
			this.type = type;
			this.action = action;
			this.priority = priority;
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> Subscriber register(Class<T> type, Consumer<T> action, float priority) {
		var subscriber = new Subscriber(type, (Consumer<Object>) action, priority);
		int at = 0;
		while (at < subscribers.size() && subscribers.get(at).priority >= priority) at++;
		subscribers.add(at, subscriber);
		return subscriber;
	}

	public void unregister(Subscriber subscriber) {
		subscribers.remove(subscriber);
	}

	public void post(Object event) {
		// An exception thrown by a subscriber escapes here and skips the rest, whereas RuneLite's
		// EventBus logs it and goes on to later subscribers.
		for (var subscriber : subscribers) if (subscriber.type == event.getClass()) subscriber.action.accept(event);
	}
}
