/*
 * Holds the state of a preset list driven by prefixed server lines, and builds the commands sent
 * back. The exchange starts with a hello carrying the nonce, answered with an ack of the
 * capability, then a ready echoing it. After that a begin header, row and item lines and an end
 * build an incoming Snapshot. That snapshot replaces active only when its counts match the header.
 * Any bad number, token or name raises IllegalArgumentException, which drops the batch in progress
 * but keeps active.
 */
package net.vellabex.preview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

final class PresetModel
{
	static final String PREFIX = "__OSAPRESET__ ";
	static final int PAGE_SIZE = 7;
	static final int LIMIT = 20;
	static final String[] BOOKS = {"Standard", "Ancient", "Lunar", "Arceuus"};

	record Item(int id, int count) {}
	record Row(int slot, int icon, String name) {}

	static final class Snapshot
	{
		String token;
		String name;
		int revision;
		int selected;
		int icon;
		int book;
		int expectedRows;
		int expectedItems;
		boolean dirty;
		/**
		 * 28 + 14 = 42 item slots, indexed directly by item lines.
		 */
		final Item[] items = new Item[28 + 14];
		final List<Row> rows = new ArrayList<>();
	}

	/**
	 * The server must echo this in its hello, and the capability it sends is then required in
	 * ready.
	 */
	String nonce = newNonce();
	String capability;
	String status = "";
	String query = "";
	boolean ready;
	/**
	 * Set by action and cleared by a complete end, an incomplete end, or close, so only one action
	 * is outstanding.
	 */
	boolean busy;
	Snapshot active;
	Snapshot incoming;
	/**
	 * Numbers outgoing actions, and restarts at 0 whenever a snapshot with a new token becomes
	 * active.
	 */
	long sequence;
	int offset;

	String receive(String line)
	{
		// Lines over 240 characters are ignored outright.
		if (!line.startsWith(PREFIX) || line.length() > 240)
		{
			return null;
		}
		try
		{
			String[] parts = line.substring(PREFIX.length()).split(" ");
			switch (parts[0])
			{
				case "hello":
					if (!ready && parts.length == 3 && parts[1].equals(nonce) && token(parts[2]))
					{
						capability = parts[2];
						// The returned string is the only reply receive produces, and every other
						// case returns null.
						return "osapreset ack " + capability;
					}
					break;
				case "ready":
					if (parts.length == 2 && parts[1].equals(capability))
					{
						ready = true;
					}
					break;
				case "begin":
					begin(line);
					break;
				case "row":
					if (parts.length == 6 && matches(parts))
					{
						// Fields are token, revision, slot, icon, name. An out-of-range or
						// non-numeric field throws, because NumberFormatException is an
						// IllegalArgumentException.
						int slot = integer(parts[3], 0, LIMIT - 1);
						int icon = integer(parts[4], 0, 7);
						// A duplicate slot discards the whole batch instead of keeping either row.
						if (incoming.rows.stream().anyMatch(row -> row.slot == slot)) incoming = null;
						else incoming.rows.add(new Row(slot, icon, decode(parts[5])));
					}
					break;
				case "item":
					if (parts.length == 6 && matches(parts))
					{
						// Index must be 0..41, item id 0..1,000,000, and count at least 1. A
						// repeated index discards the batch.
						int index = integer(parts[3], 0, incoming.items.length - 1);
						if (incoming.items[index] != null) incoming = null;
						else incoming.items[index] = new Item(
							integer(parts[4], 0, 1_000_000),
							integer(parts[5], 1, Integer.MAX_VALUE));
					}
					break;
				case "end":
					if (parts.length == 3 && matches(parts))
					{
						// For example, a header expecting 3 rows and 5 items but ending after 2
						// rows is dropped and reported.
						if (incoming.rows.size() != incoming.expectedRows
							|| Arrays.stream(incoming.items).filter(Objects::nonNull).count()
							!= incoming.expectedItems)
						{
							incoming = null;
							busy = false;
							status = "Incomplete update. Reopen with ::presets.";
							break;
						}
						// A revision of the same token keeps paging and search, while a new token
						// starts them over.
						if (active == null || !active.token.equals(incoming.token))
						{
							sequence = 0;
							offset = 0;
							query = "";
						}
						active = incoming;
						incoming = null;
						busy = false;
						status = "";
						// Keeps the page start valid for the filtered rows of the new snapshot.
						clampOffset(visibleRows().size());
					}
					break;
				case "close":
					if (parts.length == 2 && active != null && parts[1].equals(active.token))
					{
						active = null;
						incoming = null;
						busy = false;
					}
					break;
				case "status":
					if (parts.length == 3 && active != null && parts[1].equals(active.token))
					{
						status = decode(parts[2]);
					}
					break;
				default:
					break;
			}
		}
		catch (IllegalArgumentException ex)
		{
			// Only the in-progress batch is lost, and the displayed snapshot stays.
			incoming = null;
		}
		return null;
	}

	void begin(String line)
	{
		String[] parts = line.substring(PREFIX.length()).split(" ");
		try
		{
			// A header has exactly ten fields and is ignored before the handshake finishes.
			if (!ready || parts.length != 10 || !parts[0].equals("begin") || !token(parts[1])) return;
			int revision = integer(parts[2], 1, Integer.MAX_VALUE);
			// Stale revisions are ignored. With active at revision 5, a begin at 5 is dropped and
			// 6 is accepted. A different token simply replaces any pending batch.
			if (active != null && active.token.equals(parts[1]) && revision <= active.revision) return;
			if (incoming != null && incoming.token.equals(parts[1]) && revision <= incoming.revision) return;
			Snapshot next = new Snapshot();
			next.token = parts[1];
			next.revision = revision;
			// -1 is allowed as the selection.
			next.selected = integer(parts[3], -1, LIMIT - 1);
			next.icon = integer(parts[4], 0, 7);
			next.book = integer(parts[5], 0, BOOKS.length - 1);
			next.dirty = integer(parts[6], 0, 1) == 1;
			next.expectedRows = integer(parts[7], 0, LIMIT);
			next.expectedItems = integer(parts[8], 0, next.items.length);
			next.name = decode(parts[9]);
			incoming = next;
		}
		catch (IllegalArgumentException ignored)
		{
			incoming = null;
		}
	}

	private boolean matches(String[] parts)
	{
		return incoming != null
			&& parts[1].equals(incoming.token)
			&& Integer.parseInt(parts[2]) == incoming.revision;
	}

	String action(String operation, String payload)
	{
		if (active == null || busy)
		{
			return null;
		}
		busy = true;
		// Produces for example "osapreset a <token> 1 <revision> op payload", and returns null
		// when nothing is active or an action is pending.
		return "osapreset a " + active.token + " " + (++sequence)
			+ " " + active.revision + " " + operation + " " + payload;
	}

	List<Row> visibleRows()
	{
		if (active == null) return List.of();
		// Case-insensitive substring match, so an empty query shows every row.
		String needle = query.toLowerCase(Locale.ROOT);
		return active.rows.stream()
			.filter(row -> row.name.toLowerCase(Locale.ROOT).contains(needle))
			.toList();
	}

	void clampOffset(int count)
	{
		// With 10 rows and a page of 7, the offset is capped at 3. With 4 rows, count-7 is -3, so
		// it becomes 0.
		offset = Math.max(0, Math.min(offset, count - PAGE_SIZE));
	}

	void reset()
	{
		incoming = null;
		active = null;
		nonce = newNonce();
		capability = null;
		busy = false;
		ready = false;
		sequence = 0;
		offset = 0;
		query = "";
		status = "";
	}

	private static String newNonce()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}

	static boolean token(String value)
	{
		// Exactly 32 lowercase hex characters, the same shape newNonce produces.
		return value.matches("[a-f0-9]{32}");
	}

	static int integer(String value, int minimum, int maximum)
	{
		int parsed = Integer.parseInt(value);
		if (parsed < minimum || parsed > maximum) throw new IllegalArgumentException();
		return parsed;
	}

	static String encodeName(String value)
	{
		return HexFormat.of().formatHex(value.getBytes(StandardCharsets.UTF_8));
	}

	static String encode(String value)
	{
		return Base64.getUrlEncoder().withoutPadding()
			.encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	static String decode(String value)
	{
		String decoded = new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
		// Invalid Base64 also throws IllegalArgumentException from the decoder. Decoded text must
		// be at most 160 printable ASCII characters.
		if (decoded.length() > 160 || decoded.chars().anyMatch(c -> c < 32 || c > 126))
		{
			throw new IllegalArgumentException();
		}
		return decoded;
	}
}
