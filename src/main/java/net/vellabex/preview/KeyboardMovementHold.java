/*
 * Tracks the one movement key being held. A press becomes ready after 250 ms, or at once if
 * running carries over. A 100 ms grace after release lets a quick switch to another key keep
 * running. All methods are synchronized, so one instance can be shared across threads.
 */
package net.vellabex.preview;

import java.util.concurrent.TimeUnit;

final class KeyboardMovementHold {
	private static final long HOLD_DELAY = TimeUnit.MILLISECONDS.toNanos(250);
	private static final long SWITCH_GRACE = TimeUnit.MILLISECONDS.toNanos(100);

	private Intent intent;
	private boolean running;
	private Long releasedAt;

	record Intent(
		KeyboardMovementKeys.Key key,
		KeyboardMovementSettings.Direction direction,
		long generation,
		long pressedAt,
		boolean continuesRun)
	{
		int sector(int displayRotation)
		{
			return direction.compassSector(displayRotation);
		}
	}

	synchronized Intent start(KeyboardMovementKeys.Key key, KeyboardMovementSettings.Direction direction, long generation, long now)
	{
		// Running carries over only for the same generation and a different key, and only while
		// the old key is still held or was released under 100 ms ago. The intent dereference is
		// reached only when running is true, and running is never true while intent is null.
		running = running && intent.generation() == generation && !intent.key().equals(key)
			&& (releasedAt == null || now - releasedAt < SWITCH_GRACE);
		intent = new Intent(key, direction, generation, now, running);
		releasedAt = null;
		return intent;
	}

	synchronized void release(KeyboardMovementKeys.Key key, long now)
	{
		if (intent == null || releasedAt != null || !intent.key().equals(key))
			return;
		// While running, the intent is kept with a release time for the grace window instead of
		// being cleared.
		if (running)
			releasedAt = now;
		else
			clear();
	}

	synchronized void clear()
	{
		intent = null;
		running = false;
		releasedAt = null;
	}

	synchronized Intent ready(long generation, long now)
	{
		return intent == null || releasedAt != null || intent.generation() != generation
			|| !running && now - intent.pressedAt() < HOLD_DELAY
			? null : intent;
	}

	synchronized boolean markRunning(Intent stamp)
	{
		// The identity check rejects a stamp from an earlier press that start has since replaced.
		if (stamp == null || intent != stamp || releasedAt != null)
			return false;

		running = true;
		return true;
	}
}
