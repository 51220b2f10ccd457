/*
 * Parses a line-based prestige protocol into snapshots and builds the outgoing action lines for
 * the panel they describe. A hello carrying the current nonce unlocks the stream; a begin row
 * opens an incoming Snapshot, category, skill, meta, level and bonus rows fill it, and an end row
 * validates it and promotes it to active. Any malformed row throws IllegalArgumentException, which
 * receive catches to drop the snapshot being built. action numbers each command with sequence and
 * blocks further commands until the next accepted snapshot clears pending; closing records the
 * panel so its later begin rows are ignored until reset.
 */
package net.vellabex.preview;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PrestigeModel {
    /**
     * Every accepted line starts with this marker; receive strips it before splitting the rest on
     * single spaces.
     */
    static final String PREFIX = "@osaprestige ";

    /**
     * Limit on the whole line, marker included; longer lines are dropped before any parsing.
     */
    static final int MAX_LINE = 240;

    /**
     * Splits a description at the first space followed by an optional sign and a digit, so "Drop
     * rate +5%" gives name "Drop rate" and value "+5%".
     */
    private static final Pattern BENEFIT = Pattern.compile("^(.+?) ([+-]?[0-9].*)$");
    /**
     * Whole-string match for a number with optional sign, fraction and exponent, followed directly
     * by the unit x, % or " pp"; group 1 is the number, group 2 the unit.
     */
    private static final Pattern AMOUNT = Pattern.compile("([+-]?[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?)(x|%| pp)");

    record Category(String name, String level, int prestige, String status) {
    }

    record BonusComparison(String name, String current, String compared) {
        /**
         * Both sides must be amounts with one shared unit, or one side may be the literal "None",
         * which counts as 1 for x and 0 otherwise; any other text gives false. For example "None"
         * to "5%" compares 5 with 0 and improves, while "2x" to "10%" fails the unit check.
         */
        boolean improves() {
            if (current.equals(compared)) {
                return false;
            }
            Matcher currentMatch = AMOUNT.matcher(current);
            Matcher comparedMatch = AMOUNT.matcher(compared);
            boolean currentAmount = currentMatch.matches();
            boolean comparedAmount = comparedMatch.matches();
            if (!currentAmount && !comparedAmount
                    || !currentAmount && !current.equals("None")
                    || !comparedAmount && !compared.equals("None")) {
                return false;
            }
            // The unit comes from whichever side parsed; when both did, the next check rejects a
            // mismatch.
            String unit = comparedAmount ? comparedMatch.group(2) : currentMatch.group(2);
            if (currentAmount && !unit.equals(currentMatch.group(2))) {
                return false;
            }
            double fallback = unit.equals("x") ? 1.0D : 0.0D;
            double currentValue = currentAmount ? Double.parseDouble(currentMatch.group(1)) : fallback;
            double comparedValue = comparedAmount ? Double.parseDouble(comparedMatch.group(1)) : fallback;
            // For these bonuses a lower value is better.
            return switch (name) {
                case "Prayer drain", "Unique denominator" -> comparedValue < currentValue;
                default -> comparedValue > currentValue;
            };
        }
    }

    /**
     * One panel state built from a begin row and the rows after it; the final fields come from the
     * begin row and the maps fill as rows arrive, each capped by add or addDescription.
     */
    static final class Snapshot {
        final String panel;
        final int revision;
        final int categoryCount;
        final int maximum;
        final String selected;
        final int current;
        final int required;
        final Map<String, Category> categories = new LinkedHashMap<>();
        final Map<String, String> skills = new LinkedHashMap<>();
        final Map<String, String> meta = new LinkedHashMap<>();
        /**
         * Keyed by milestone level from 1 to milestoneCount; each list holds up to ten
         * descriptions in slot order.
         */
        final Map<Integer, List<String>> levels = new LinkedHashMap<>();
        /**
         * Keys must already be in categories; overviewRows counts these rows so the end row can
         * check them.
         */
        final Map<String, List<String>> overviewBonuses = new LinkedHashMap<>();
        boolean overview;
        int overviewRows;
        String confirmation;
        boolean claim;

        /**
         * Reads begin fields by position, skipping index 2, which holds the word begin; a
         * non-numeric field or an out-of-range value throws, and receive then drops the row.
         */
        Snapshot(String[] begin) {
            panel = begin[0];
            revision = Integer.parseInt(begin[1]);
            categoryCount = Integer.parseInt(begin[3]);
            maximum = Integer.parseInt(begin[4]);
            selected = begin[5];
            current = Integer.parseInt(begin[6]);
            required = Integer.parseInt(begin[7]);
            if (revision <= 0 || categoryCount < 1 || categoryCount > 24
                    || maximum < 2 || maximum > 10
                    || current < 1 || current > 10
                    || required < 1 || required > 99 || !selected.matches("[a-z]+")) {
                throw new IllegalArgumentException("Invalid prestige snapshot");
            }
        }

        /**
         * Taking the larger value keeps a level for current even when it exceeds maximum.
         */
        int milestoneCount() {
            return Math.max(maximum, current);
        }

        /**
         * Current 3 of 5 previews 4; current 5 of 5 previews itself.
         */
        int defaultPreview() {
            return current < maximum ? current + 1 : current;
        }

        /**
         * Pairs each bonus name at the current level with the same name at the preview level,
         * current names first, using "None" for a missing side; a preview level with no rows gives
         * an all-"None" side.
         */
        List<BonusComparison> compare(int preview) {
            Map<String, String> currentBonuses = namedBenefits(levels.get(current));
            Map<String, String> previewBonuses = namedBenefits(levels.getOrDefault(preview, List.of()));
            Set<String> names = new LinkedHashSet<>(currentBonuses.keySet());
            names.addAll(previewBonuses.keySet());
            return names.stream().map(name -> new BonusComparison(name,
                    currentBonuses.getOrDefault(name, "None"),
                    previewBonuses.getOrDefault(name, "None"))).toList();
        }

        /**
         * Because levels only accepts keys 1 to milestoneCount, the size test means every level is
         * present, so compare always finds the current level. Combat needs six skills, other
         * selections one.
         */
        boolean complete() {
            Category chosen = categories.get(selected);
            return chosen != null && chosen.prestige == current
                    && categories.size() == categoryCount
                    && levels.size() == milestoneCount()
                    && skills.size() == (selected.equals("combat") ? 6 : 1)
                    && meta.containsKey("mode")
                    && meta.containsKey("requirement");
        }
    }

    /**
     * 32-hex token that hello and begin rows must echo; reset replaces it, so lines carrying an
     * older token stop matching.
     */
    String nonce = token();
    boolean ready;
    Snapshot active;
    /**
     * Snapshot under construction; cleared on end, on any bad row and on close.
     */
    Snapshot incoming;
    /**
     * Last number given to an outgoing action; restarts at 0 when a different panel becomes
     * active.
     */
    long sequence;
    /**
     * Set by a non-close action and cleared by the next accepted snapshot; while set, action
     * refuses other commands.
     */
    boolean pending;
    int preview;
    /**
     * Panel closed by the client; its begin rows are ignored until reset.
     */
    String closedPanel;

    void reset() {
        nonce = token();
        ready = false;
        incoming = null;
        active = null;
        pending = false;
        preview = 0;
        sequence = 0L;
        closedPanel = null;
    }

    // Store only complete, well-formed snapshots.
    void receive(String payload) {
        if (!payload.startsWith(PREFIX) || payload.length() > MAX_LINE) {
            return;
        }
        // The -1 limit keeps trailing empty fields, so a line ending in a space yields a blank
        // last field instead of a shorter row.
        String[] row = payload.substring(PREFIX.length()).split(" ", -1);
        if (row.length == 2 && row[0].equals("hello") && row[1].equals(nonce)) {
            ready = true;
            return;
        }
        // Every row other than hello must start with a 32-hex panel id.
        if (!ready || row.length < 3 || !row[0].matches("[a-f0-9]{32}")) {
            return;
        }
        try {
            if (row[2].equals("begin") && row.length == 9 && row[8].equals(nonce)) {
                if (row[0].equals(closedPanel)) {
                    return;
                }
                Snapshot next = new Snapshot(row);
                // An older or repeated revision of the active panel is ignored; an accepted begin
                // replaces any snapshot still being built.
                if (active != null && active.panel.equals(next.panel) && next.revision <= active.revision) {
                    return;
                }
                incoming = next;
                return;
            }
            Snapshot pendingSnapshot = incoming;
            // Non-begin rows apply only to the snapshot being built, matched on panel id and
            // revision.
            if (pendingSnapshot == null || !pendingSnapshot.panel.equals(row[0])
                    || pendingSnapshot.revision != Integer.parseInt(row[1])) {
                return;
            }
            if (row[2].equals("end") && (row.length == 5 || row.length == 6)) {
                // Cleared first so the end row finishes the build whether or not it passes.
                incoming = null;
                if (!pendingSnapshot.complete() || !row[3].matches("-|[a-f0-9]{32}")
                        || !row[4].matches("[01]")) {
                    return;
                }
                // A sixth field marks an overview snapshot: it must carry no confirmation and no
                // claim, and its count must equal the bonus rows received; a plain snapshot must
                // have received none.
                pendingSnapshot.overview = row.length == 6;
                if (pendingSnapshot.overview) {
                    if (!row[3].equals("-") || !row[4].equals("0")
                            || Integer.parseInt(row[5]) != pendingSnapshot.overviewRows) {
                        return;
                    }
                } else if (pendingSnapshot.overviewRows != 0) {
                    return;
                }
                pendingSnapshot.confirmation = row[3].equals("-") ? null : row[3];
                pendingSnapshot.claim = row[4].equals("1");
                if (active != null && active.panel.equals(pendingSnapshot.panel)
                        && active.selected.equals(pendingSnapshot.selected)
                        && active.confirmation != null && pendingSnapshot.confirmation == null
                        && pendingSnapshot.current == active.current + 1) {
                    // The confirmed claim advanced the prestige; close instead of showing the follow-up.
                    closePanel();
                    return;
                }
                // Refreshes of the same panel keep counting, so sequence numbers stay increasing
                // per panel.
                if (active == null || !active.panel.equals(pendingSnapshot.panel)) {
                    sequence = 0L;
                }
                active = pendingSnapshot;
                // Each accepted snapshot resets the preview and releases the action lock.
                preview = pendingSnapshot.defaultPreview();
                pending = false;
                return;
            }
            // Data rows have exactly five fields: panel, revision, kind, a key and a Base64url
            // value, where a dash stands for empty.
            if (row.length != 5) {
                throw new IllegalArgumentException("Invalid prestige row");
            }
            String key = row[3];
            // Bad Base64 makes the decoder throw IllegalArgumentException, which reaches the catch
            // below like any other bad row.
            String value = row[4].equals("-") ? "" : new String(Base64.getUrlDecoder()
                    .decode(row[4]), StandardCharsets.UTF_8);
            switch (row[2]) {
                case "category" -> {
                    // Name, level, prestige and status; the -1 limit keeps empty fields so the
                    // count stays four.
                    String[] fields = value.split("\\|", -1);
                    if (!key.matches("[a-z]+") || fields.length != 4) {
                        throw new IllegalArgumentException("Invalid category");
                    }
                    int prestige = Integer.parseInt(fields[2]);
                    if (prestige < 1 || prestige > 10) {
                        throw new IllegalArgumentException("Invalid prestige");
                    }
                    add(pendingSnapshot.categories, key, new Category(fields[0], fields[1], prestige, fields[3]),
                            pendingSnapshot.categoryCount);
                }
                case "skill" -> add(pendingSnapshot.skills, key, value, 6);
                case "meta" -> add(pendingSnapshot.meta, key, value, 4);
                case "level" -> {
                    // Key is level.slot, for example 2.0 for the first description of level 2.
                    String[] address = key.split("\\.", -1);
                    if (address.length != 2) {
                        throw new IllegalArgumentException("Invalid milestone row");
                    }
                    int level = Integer.parseInt(address[0]);
                    int slot = Integer.parseInt(address[1]);
                    if (level < 1 || level > pendingSnapshot.milestoneCount()) {
                        throw new IllegalArgumentException("Invalid milestone");
                    }
                    addDescription(pendingSnapshot.levels, level, slot, value);
                }
                case "bonus" -> {
                    // Key is category.slot; the category must already exist, so bonus rows must
                    // follow category rows.
                    int separator = key.indexOf('.');
                    if (separator == -1) {
                        throw new IllegalArgumentException("Invalid overview row");
                    }
                    String category = key.substring(0, separator);
                    if (!pendingSnapshot.categories.containsKey(category)) {
                        throw new IllegalArgumentException("Unknown bonus category");
                    }
                    int slot = Integer.parseInt(key.substring(separator + 1));
                    addDescription(pendingSnapshot.overviewBonuses, category, slot, value);
                    pendingSnapshot.overviewRows++;
                }
                default -> throw new IllegalArgumentException("Unknown prestige row");
            }
        } catch (IllegalArgumentException ignored) {
            incoming = null;
        }
    }

    /**
     * Returns null with no active panel, or while a previous command awaits its snapshot. Close is
     * always allowed and closes locally at once. The pre-increment makes the first command after a
     * panel change number 1.
     */
    String action(String command, String value) {
        if (active == null || pending && !command.equals("close")) {
            return null;
        }
        String actionPayload = "osaprestige " + active.panel + " " + ++sequence + " " + command + " " + value;
        if (command.equals("close")) {
            closePanel();
        } else {
            pending = true;
        }
        return actionPayload;
    }

    private void closePanel() {
        closedPanel = active.panel;
        incoming = null;
        active = null;
        pending = false;
    }

    /**
     * Text without an amount is kept whole as a name with an empty value, which improves treats as
     * no gain; a repeated name keeps its last value.
     */
    private static Map<String, String> namedBenefits(List<String> descriptions) {
        Map<String, String> benefits = new LinkedHashMap<>();
        for (String description : descriptions) {
            Matcher match = BENEFIT.matcher(description);
            if (match.matches()) {
                benefits.put(match.group(1), match.group(2));
            } else {
                benefits.put(description, "");
            }
        }
        return benefits;
    }

    /**
     * Slots must arrive as 0, 1, 2 and so on for each key, at most ten and none empty; a gap,
     * repeat or eleventh slot throws.
     */
    private static <K> void addDescription(Map<K, List<String>> map, K key, int slot, String value) {
        List<String> descriptions = map.computeIfAbsent(key, ignored -> new ArrayList<>());
        if (slot != descriptions.size() || slot >= 10 || value.isEmpty()) {
            throw new IllegalArgumentException("Invalid prestige description slot");
        }
        descriptions.add(value);
    }

    /**
     * Rejects a repeated key or an entry past the maximum; putIfAbsent leaves an existing value in
     * place.
     */
    private static <K, V> void add(Map<K, V> map, K key, V value, int maximum) {
        if (map.size() == maximum || map.putIfAbsent(key, value) != null) {
            throw new IllegalArgumentException("Duplicate or excess prestige row");
        }
    }

    static String token() {
        // Without hyphens this is 32 lowercase hex characters, the same shape receive requires of
        // panel ids.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
