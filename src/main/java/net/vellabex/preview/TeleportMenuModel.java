/*
 * Client side of a teleport menu protocol carried in prefixed console lines. receive first
 * reassembles chunked lines, then follows a handshake: a hello with the local nonce yields a
 * capability and an ack line to send, and a matching ready enables the rest. A begin opens a
 * pending snapshot, row lines fill its slots, and end makes it active only when every slot holds a
 * unique key. action builds numbered outbound lines against the active snapshot, and visible and
 * selection filter its destinations by search text or category.
 */
package net.vellabex.preview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Desktop-side state of the teleport menu protocol. It reassembles bounded
 * console payloads, tracks destination snapshots and builds outbound actions,
 * without any RuneLite interface references.
 */
final class TeleportMenuModel {
	static final String PREFIX = "@osatp2 ";
	private final Fragments fragments = new Fragments();
	String nonce, capability;
	boolean ready, busy;
	Snapshot active;
	private Pending pending;
	/**
	 * Highest snapshot generation seen; begins with an older generation are rejected.
	 */
	private long lastGeneration;
	/**
	 * Counter that numbers outbound actions; it restarts at 0 when a new generation begins.
	 */
	private long sequence;

	/** Reassembles chunked console messages into one payload. */
	private static final class Fragments {
		String id;
		/**
		 * Index of the chunk expected next; chunks must arrive in order, starting at 0.
		 */
		int next;
		int total;
		final StringBuilder data = new StringBuilder();

		void clear() {
			id = null; total = 0; next = 0; data.setLength(0);
		}

		String receive(String raw) {
			if (!raw.startsWith(PREFIX) || raw.length() > 240) return null;
			String body = raw.substring(PREFIX.length());
			// A line that is not a chunk drops any partial payload and is returned whole.
			if (!body.startsWith("chunk ")) {
				clear();
				return body;
			}
			String[] parts = body.split(" ", -1);
			try {
				// A chunk is 'chunk', a 32-hex id, an index, a count and up to 160 URL-safe Base64
				// characters.
				if (parts.length != 5 || !token(parts[1]) || parts[4].isEmpty()
					|| parts[4].length() > 160 || !parts[4].matches("[A-Za-z0-9_-]+")) {
					clear();
					return null;
				}
				int index = Integer.parseInt(parts[2]), count = Integer.parseInt(parts[3]);
				// Example: a chunk with index 0 and count 3 starts a three-part payload; indexes 1
				// and 2 must follow with the same id and count, and anything else discards it.
				if (count < 2 || count > 20 || index < 0 || index >= count) {
					clear();
					return null;
				}
				// Index 0 always restarts assembly, even over an unfinished payload.
				if (index == 0) {
					clear();
					id = parts[1];
					total = count;
				}
				if (!parts[1].equals(id) || count != total || index != next) {
					clear();
					return null;
				}
				data.append(parts[4]);
				next++;
				if (next != total) return null;
				String value = new String(Base64.getUrlDecoder()
					.decode(data.toString()), StandardCharsets.UTF_8);
				clear();
				// The decoded payload is refused if it is over 2048 characters, looks like a chunk
				// itself, or holds characters outside printable ASCII.
				if (value.length() > 2048 || value.startsWith("chunk ")
					|| value.chars().anyMatch(c -> c < 32 || c > 126)) return null;
				return value;
			} catch (IllegalArgumentException malformed) {
				clear();
				return null;
			}
		}
	}
	record Destination(String key, int categories, boolean favorite, boolean available,
		String name, String description) {}
	record Snapshot(String token, long generation, long revision, List<Destination> destinations, String previous) {}
	/**
	 * Snapshot under construction, with one slot for each announced row, filled by index.
	 */
	private static final class Pending {
		final String token, previous;
		final long generation, revision;
		final Destination[] rows;

		Pending(String token, long generation, long revision, int count, String previous) {
			this.token = token; this.generation = generation; this.revision = revision;
			this.previous = previous; rows = new Destination[count];
		}
	}
	String query = "";
	String selected = "";
	String status = "";
	/** Destination category index: 0 shows favourites, 1 to 6 select a category bit. */
	int category = 3;
	/**
	 * Scroll position, which selection clamps to the last visible row.
	 */
	int offset;
	boolean searchAll = true;

	TeleportMenuModel() {
		// Each model starts with a fresh nonce.
		reset();
	}

	void reset() {
		fragments.clear();
		nonce = UUID.randomUUID().toString().replace("-", "");
		capability = null;
		ready = busy = false;
		active = null;
		pending = null;
		lastGeneration = 0;
		sequence = 0;
		query = selected = status = "";
		offset = 0;
	}

	String receive(String raw) {
		// Chunked lines are ignored until ready, so hello and ready can only arrive as single
		// lines.
		if (!ready && raw.startsWith(PREFIX + "chunk ")) return null;
		String line = fragments.receive(raw);
		if (line == null) return null;
		String[] parts = line.split(" ", -1);
		try {
			// Returns the ack for the caller to send; a repeat hello with the same nonce replaces
			// the capability.
			if (parts.length == 3 && parts[0].equals("hello") && parts[1].equals(nonce) && token(parts[2])) {
				capability = parts[2];
				return "osatp ack " + capability;
			}
			if (parts.length == 2 && parts[0].equals("ready") && parts[1].equals(capability)) {
				ready = true;
				return null;
			}
			if (!ready) return null;
			// Fields after begin are capability, token, revision, generation, row count, and a
			// previous key or '-'.
			if (parts.length == 7 && parts[0].equals("begin") && parts[1].equals(capability) && token(parts[2])) {
				long revision = positive(parts[3]), generation = positive(parts[4]);
				int count = Integer.parseInt(parts[5]);
				if (count < 0 || count > 512 || generation < lastGeneration
					|| !(parts[6].equals("-") || key(parts[6]))) return null;
				// In the same generation, only a newer revision of the active token is accepted,
				// and it must also be newer than any pending revision.
				if (generation == lastGeneration) {
					if (active == null || !active.token().equals(parts[2])
						|| revision <= active.revision()) return null;
					if (pending != null && revision <= pending.revision) return null;
				}
				// A new generation drops the active snapshot and clears the sequence, search,
				// selection and scroll.
				if (generation > lastGeneration) {
					active = null; sequence = 0; query = ""; selected = ""; offset = 0;
				}
				lastGeneration = generation;
				// Replaces any earlier pending snapshot without sending a close for it.
				pending = new Pending(parts[2], generation, revision, count, parts[6]);
				return null;
			}
			if (parts.length == 10 && parts[0].equals("row") && matchesPending(parts[1], parts[2])) {
				// Each row fills one empty slot; masks must be 1 to 63, so at least one of six
				// category bits is set, and name and description are Base64 text capped at 120 and
				// 512 characters.
				int index = Integer.parseInt(parts[3]), masks = Integer.parseInt(parts[5]);
				if (index < 0 || index >= pending.rows.length || pending.rows[index] != null
					|| !key(parts[4]) || masks < 1 || masks > 63 || !parts[6].matches("[01]")
					|| !parts[7].matches("[01]")) return null;
				pending.rows[index] = new Destination(parts[4], masks, parts[6].equals("1"),
					parts[7].equals("1"), decode(parts[8], 120), decode(parts[9], 512));
				return null;
			}
			if (parts.length == 3 && parts[0].equals("end") && matchesPending(parts[1], parts[2])) {
				ArrayList<Destination> rows = new ArrayList<>();
				HashSet<String> keys = new HashSet<>();
				// A missing or duplicate row means the snapshot is incomplete even if the end arrives.
				for (Destination row : pending.rows) {
					// The close line from recoverIncomplete is returned for the caller to send.
					if (row == null || !keys.add(row.key())) return recoverIncomplete();
					rows.add(row);
				}
				active = new Snapshot(pending.token, pending.generation, pending.revision,
					List.copyOf(rows), pending.previous);
				pending = null;
				busy = false;
				status = "";
				// Checks the selection against the new rows and falls back to the first visible
				// one.
				selection();
				return null;
			}
			if (parts.length == 2 && parts[0].equals("close") && ((active != null && parts[1].equals(active.token()))
				|| (pending != null && parts[1].equals(pending.token)))) {
				active = null; pending = null; busy = false;
			}
			if (parts.length == 3 && parts[0].equals("error") && active != null && parts[1].equals(active.token())) {
				status = decode(parts[2], 512);
				busy = false;
			}
		} catch (IllegalArgumentException malformed) {
			// A malformed line aborts a pending snapshot; with none pending it is just ignored.
			if (pending != null) return recoverIncomplete();
		}
		return null;
	}

	boolean receivingSnapshot() {
		return pending != null;
	}

	/** Abandons an incomplete snapshot and returns the close action for its session. */
	String recoverIncomplete() {
		if (pending == null) return null;
		// Example: with sequence 4, the line sent carries 5 and the close command with key '-'.
		String line = "osatp action " + pending.token + " " + (++sequence) + " close -";
		active = null; pending = null; busy = false; fragments.clear();
		return line;
	}

	/** Builds one numbered outbound action, or null when it is not allowed now. */
	String action(String command, String key) {
		// Close is allowed while busy or receiving; other commands must wait for the earlier one
		// to finish.
		if (!ready || active == null || (pending != null || busy) && !command.equals("close")) return null;
		if (!List.of("close", "favorite", "previous", "teleport").contains(command)) return null;
		if (command.equals("teleport") || command.equals("favorite")) {
			Destination row = active.destinations().stream().filter(d -> d.key().equals(key))
				.findFirst().orElse(null);
			// teleport and favorite need a key present in the active snapshot, and teleport also
			// needs the row to be available; close and previous need key '-'.
			if (row == null || command.equals("teleport") && !row.available()) return null;
		}
		else if (!key.equals("-")) return null;
		String line = "osatp action " + active.token() + " " + (++sequence) + " " + command + " " + key;
		// Close drops state at once; the other commands set busy until an end or error reply
		// clears it.
		if (command.equals("close")) {
			active = null; pending = null;
		}
		else {
			busy = true;
			status = command.equals("favorite") ? "Saving favourite..." : "Checking teleport...";
		}
		return line;
	}

	String previousName() {
		if (active == null || active.previous().equals("-")) return "";
		return active.destinations().stream().filter(d -> d.key().equals(active.previous()))
			.map(Destination::name).findFirst().orElse("");
	}

	List<Destination> visible() {
		if (active == null) return List.of();
		String needle = query.trim().toLowerCase(Locale.ROOT);
		return active.destinations().stream()
			.filter(d -> !needle.isEmpty() || (category == 0 ? d.favorite()
				: category >= 1 && category <= 6 && (d.categories() & (1 << (category - 1))) != 0))
			.filter(d -> needle.isEmpty() || d.name().toLowerCase(Locale.ROOT).contains(needle))
			.toList();
	}

	Destination selection() {
		List<Destination> rows = visible();
		// Keeps the selected key if it is still visible; otherwise it picks the first row, or
		// none.
		Destination chosen = rows.stream().filter(d -> d.key().equals(selected)).findFirst()
			.orElse(rows.isEmpty() ? null : rows.get(0));
		selected = chosen == null ? "" : chosen.key();
		// Example: with 5 visible rows offset is capped at 4, and with none it is capped at 0.
		offset = Math.min(offset, Math.max(0, rows.size() - 1));
		return chosen;
	}

	private boolean matchesPending(String token, String revision) {
		return pending != null && pending.token.equals(token)
			&& pending.revision == positive(revision);
	}

	private static boolean token(String value) {
		return value.matches("[0-9a-f]{32}");
	}

	private static boolean key(String value) {
		return value.matches("[a-z0-9_-]{1,80}");
	}

	private static long positive(String value) {
		long result = Long.parseLong(value);
		// Rejects zero, negatives and values over Integer.MAX_VALUE by throwing, which receive
		// treats as a malformed line.
		if (result <= 0 || result > Integer.MAX_VALUE) throw new IllegalArgumentException();
		return result;
	}

	private static String decode(String encoded, int maximum) {
		String value = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
		// Throws for text over the limit or text with control characters below 32.
		if (value.length() > maximum || value.chars().anyMatch(c -> c < 32)) throw new IllegalArgumentException();
		return value;
	}
}
