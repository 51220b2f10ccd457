/*
 * Learns whether the native bug-report form will accept a submission, and rewrites the game's
 * "submitted" message to match. A handshake starts it: the client repeatedly sends a "hello" with
 * a random nonce through client script 49. Once the server echoes that nonce on a prefixed console
 * line, ready is set, and a later "open" line with the same nonce sets formOpen. While the form is
 * open, each run of script 1103 first stores a verdict in submitFeedback. That verdict replaces
 * the native confirmation when it arrives. Leaving the logged-in and loading states resets
 * everything, including the nonce.
 */
package net.vellabex.preview;

import java.util.UUID;
import java.util.function.Consumer;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.ScriptPostFired;
import net.runelite.api.events.ScriptPreFired;
import net.runelite.client.eventbus.EventBus;

// Replaces the native bug-report confirmation with feedback that reflects
// whether the form that was opened through ::bug could actually be submitted.
public final class NativeBugReportFeedback
{
	static final String PREFIX = "@osabug ";
	static final String NATIVE_SUBMITTED = "Your bug report has been submitted. Thank you.";
	static final String SUBMISSION_ATTEMPTED =
		"Bug report submission attempted. The server will confirm receipt.";
	static final String SUBMISSION_UNCONFIRMED =
		"Bug report submission could not be confirmed. Use ::bug status before trying again.";
	static final String NATIVE_TOO_SHORT =
		"Report not sent: describe the bug in at least 15 characters. Open ::bug and try again.";
	static final String NATIVE_LIMIT_REACHED =
		"Report not sent: the native bug report limit has been reached. Please try again later.";
	static final String NATIVE_OVERFLOW =
		"Report not sent: the native form supports at most 500 characters per field, " +
		"including line breaks. Open ::bug and shorten it.";

	private static final int NATIVE_FIELD_LIMIT = 500;
	private static final int NATIVE_DESCRIPTION_MIN = 15;
	private static final int NATIVE_REPORT_CAP_VARBIT = 4931;

	private final Client client;
	private final Consumer<String> send;
	/**
	 * Thirty-two hex characters, and server lines act on state only when they carry exactly this
	 * value.
	 */
	private String nonce = nonce();
	private boolean ready;
	private boolean formOpen;
	private String submitFeedback;
	/**
	 * Counts ticks spent waiting for a handshake reply, which caps how many hellos are sent.
	 */
	private int handshakeTicks;

	public static void install(Client client, EventBus bus)
	{
		// Each command string runs client script 49 as its argument, with packet sending allowed.
		new NativeBugReportFeedback(
			client,
			bus,
			s -> client.createScriptEventBuilder(49, s)
				.build()
				.setCanSendPackets(true)
				.run());
	}

	NativeBugReportFeedback(Client client, EventBus bus, Consumer<String> send)
	{
		this.client = client;
		this.send = send;
		bus.register(ChatMessage.class, this::chat, 1000);
		bus.register(GameTick.class, t -> tick(), 0);
		bus.register(ScriptPreFired.class, e ->
		{
			if (ready && formOpen && e.getScriptId() == 1103)
			{
				// Cleared before recomputing so that an exception from the read leaves no earlier
				// verdict behind.
				submitFeedback = null;
				submitFeedback = nativeSubmitFeedback();
			}
		}, 1000);
		// Cleared after the script, so the verdict exists only while script 1103 runs. A
		// confirmation outside that window shows SUBMISSION_UNCONFIRMED.
		bus.register(ScriptPostFired.class, e ->
		{
			if (e.getScriptId() == 1103)
			{
				submitFeedback = null;
			}
		}, 1000);
		bus.register(GameStateChanged.class,
			e ->
			{
				// LOADING is kept so that scene loads while logged in do not restart the
				// handshake.
				if (e.getGameState() != GameState.LOGGED_IN
					&& e.getGameState() != GameState.LOADING)
				{
					reset();
				}
			},
			0);
	}

	private void tick()
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		// The post-increment tests the old count, so hellos go out on counts 0, 5, …, 35. That is
		// eight attempts, after which none are sent until reset.
		if (!ready && handshakeTicks < 40 && handshakeTicks++ % 5 == 0)
		{
			send.accept("osabug hello " + nonce);
		}
	}

	private void chat(ChatMessage m)
	{
		// Every prefixed console line is blanked, matched or not, so protocol lines never show in
		// chat.
		if (m.getType() == ChatMessageType.CONSOLE && m.getMessage().startsWith(PREFIX))
		{
			String command = m.getMessage().substring(PREFIX.length());
			if (command.equals("hello " + nonce))
			{
				ready = true;
			}
			else if (ready && command.equals("open " + nonce))
			{
				formOpen = true;
				submitFeedback = null;
			}
			if (m.getMessageNode() != null)
			{
				m.getMessageNode().setValue("");
			}
			return;
		}

		if (ready && formOpen
			&& m.getType() == ChatMessageType.GAMEMESSAGE
			&& NATIVE_SUBMITTED.equals(m.getMessage())
			&& m.getMessageNode() != null)
		{
			m.getMessageNode().setValue(
				submitFeedback == null ? SUBMISSION_UNCONFIRMED : submitFeedback);
			client.refreshChat();
			// Closing the form here means later identical native messages pass unchanged until the
			// next open.
			formOpen = false;
			submitFeedback = null;
		}
	}

	private String nativeSubmitFeedback()
	{
		// Empty or missing summary is reported as too short before the report cap is checked.
		String summary = client.getVarcStrValue(372);
		if (summary == null || summary.isEmpty())
		{
			return NATIVE_TOO_SHORT;
		}

		if (client.getVarbitValue(NATIVE_REPORT_CAP_VARBIT) >= 10)
		{
			return NATIVE_LIMIT_REACHED;
		}

		if (summary.length() < NATIVE_DESCRIPTION_MIN)
		{
			return NATIVE_TOO_SHORT;
		}

		String steps = client.getVarcStrValue(373);
		// A null steps value counts as length 0.
		if (nativeSubmitLength(summary) > NATIVE_FIELD_LIMIT
			|| nativeSubmitLength(steps) > NATIVE_FIELD_LIMIT)
		{
			return NATIVE_OVERFLOW;
		}

		return SUBMISSION_ATTEMPTED;
	}

	// Length of the value once each '|' becomes a line break tag and angle
	// brackets become entities; stops at one past the field limit.
	static int nativeSubmitLength(String value)
	{
		if (value == null || value.isEmpty())
		{
			return 0;
		}

		int length = 0;
		for (int start = 0; start < value.length();)
		{
			int sep = value.indexOf('|', start);
			int end = sep < 0 ? value.length() : sep;
			// A line break is counted only once something has been counted. For example, "a<b|c"
			// gives 1+4+1=6, plus 4 for the break, plus 1, for 11.
			if (length > 0)
			{
				length += "<br>".length();
			}
			if (length > NATIVE_FIELD_LIMIT)
			{
				// Stops at 501 so long input is not scanned fully, and callers only compare
				// against the limit.
				return NATIVE_FIELD_LIMIT + 1;
			}

			for (int i = start; i < end; i++)
			{
				char c = value.charAt(i);
				length += c == '<' || c == '>' ? "&lt;".length() : 1;
				if (length > NATIVE_FIELD_LIMIT)
				{
					return NATIVE_FIELD_LIMIT + 1;
				}
			}
			if (sep < 0)
			{
				// A trailing '|' leaves start equal to the length, so the loop ends without
				// counting a break.
				break;
			}
			start = sep + 1;
		}
		return length;
	}

	private void reset()
	{
		// A fresh nonce makes replies to the old handshake no longer match.
		nonce = nonce();
		ready = false;
		formOpen = false;
		submitFeedback = null;
		handshakeTicks = 0;
	}

	private static String nonce()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
