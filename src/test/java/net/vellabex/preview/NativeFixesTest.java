/*
 * Tests three client-side corrections. NativeBugReportFeedback completes a nonce handshake over
 * console messages and then, while script 1103 runs, replaces the bug report's submitted message
 * with a verdict worked out from the report fields. PerduWalkAnimation243 swaps animation 2155 for
 * 2154 on NPC 7456, and MortimerIdleAnimation243 gives NPC 16175 idle pose 14462 when its
 * composition, tile and world all fit. Some tests feed server lines to a started client and read
 * its output. Others install a class on a bare EventBus with Proxy fakes of RuneLite interfaces
 * whose getters read from a map.
 */
package net.vellabex.preview;

import static net.runelite.api.ChatMessageType.CONSOLE;
import static net.runelite.api.ChatMessageType.GAMEMESSAGE;
import static net.vellabex.preview.NativeBugReportFeedback.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.NPC;
import net.runelite.api.NPCComposition;
import net.runelite.api.WorldView;
import net.runelite.api.coords.LocalPoint;
import net.runelite.api.coords.WorldPoint;
import net.runelite.api.events.*;
import net.runelite.client.eventbus.EventBus;
import net.vellabex.client.StartedClient;

class NativeFixesTest {
	/**
	 * One started client is shared by all tests here, and each integration test calls login to
	 * start from a fresh world.
	 */
	private static final StartedClient C = StartedClient.get();

	/** Logs in afresh (a new world, no NPCs) and returns the output from then on. */
	private static StartedClient.Output login() {
		C.server("state LOGIN_SCREEN");
		var out = C.output();
		C.server("state LOGGED_IN");
		return out;
	}

	private static List<String> lines(StartedClient.Output out, String prefix) {
		return out.lines().stream().filter(l -> l.startsWith(prefix)).toList();
	}

	@Test
	void bugReportVerdictReplacesTheSubmittedMessage() {
		var out = login();
		// Offset 23 skips "server <- osabug hello ", leaving the nonce to echo back.
		var nonce = out.await(l -> l.startsWith("server <- osabug hello ")).substring(23);
		var chat = C.output();
		// Echoing hello and then open with the nonce arms the feedback for the next submission.
		C.server("console @osabug hello " + nonce);
		C.server("console @osabug open " + nonce);
		C.server("varcstr 372 The bridge is broken here");
		C.server("varcstr 373 walk|<north>");
		C.server("varbit 4931 3");
		C.server("script 1103 " + NATIVE_SUBMITTED);
		// The message posted while script 1103 runs becomes the verdict for the report fields set
		// above. The same text sent afterwards shows unchanged.
		C.server("game " + NATIVE_SUBMITTED);
		assertEquals(List.of("chat: " + SUBMISSION_ATTEMPTED, "chat: " + NATIVE_SUBMITTED), lines(chat, "chat:"));
	}

	@Test
	void perduWalksWithTheWalkingAnimation() {
		var out = login();
		C.server("npc 1 7456 3220 3218 walk=2155 pose=808");
		C.server("npc 2 7457 3221 3218 walk=2155 pose=2155");
		// NPC 1 moving one tile is what triggers the swap of both walk and pose to 2154. NPC 2 has
		// id 7457 and produces no engine line.
		C.server("npc 1 7456 3221 3218 pose=2155");
		C.server("npc 2 7457 3222 3218");
		assertEquals(List.of("engine: npc 1 walk 2154", "engine: npc 1 pose 2154"), lines(out, "engine: npc"));
	}

	@Test
	void mortimerGetsItsIdlePoseOnSpawnChangeAndTick() {
		var out = login();
		C.server("npc 1 16175 2589 8614 models=61792");
		C.server("npc 2 16175 2590 8614 models=61792");
		// NPC 2 stands one tile off and NPC 3 carries configs, so at first only NPC 1 gets the
		// idle pose.
		C.server("npc 3 16175 2589 8614 models=61792 configs=5");
		// Clearing NPC 1's idle pose makes the fix apply again, which is the second line.
		C.server("npc 1 16175 2589 8614 idle=-1");
		C.server("state LOADING");
		// NPC 2 reaches the right tile during LOADING but gets no pose until the client is logged
		// in and ticks.
		C.server("npc 2 16175 2589 8614 idle=-1");
		C.cycles(2);
		assertEquals(List.of("engine: npc 1 idle 14462", "engine: npc 1 idle 14462"), lines(out, "engine: npc"));
		C.server("state LOGGED_IN");
		out.await("engine: npc 2 idle 14462"::equals);
	}

	/** A stand-in whose getters answer from the map (by name, plus the argument if any) and setters write it. */
	static <T> T fake(Class<T> type, Map<String, Object> values) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
			var name = m.getName();
			// Identity hashCode and equals let a proxy be a map key or a list element like any
			// other object.
			if (name.equals("hashCode")) return System.identityHashCode(p);
			if (name.equals("equals")) return p == a[0];
			if (name.startsWith("set")) {
				// A setter stores its value under the matching getter's name, so the next get
				// returns what was set.
				values.put("get" + name.substring(3), a[0]);
				return null;
			}
			// A getter with an argument is looked up as name plus argument, for example
			// getVarcStrValue372.
			return values.get(a == null ? name : name + a[0]);
		}));
	}

	private static String chat(EventBus bus, ChatMessageType type, String text) {
		var node = new HashMap<String, Object>(Map.of("getValue", text));
		bus.post(new ChatMessage(fake(MessageNode.class, node), type, text));
		// The node's value is read after all subscribers ran, so a rewrite shows in the result,
		// and an empty string means the line was blanked.
		return (String) node.get("getValue");
	}

	@Test
	void submitLengthCountsBreaksBetweenTextAndEntitiesAndStopsAt501() {
		// Per the table, '<' and '>' count 4 each and a '|' between text counts 4, while a leading
		// or trailing '|' counts nothing. For example "a<b|c" is 1 + 4 + 1 + 4 + 1 = 11, and any
		// total above 500 reports 501.
		for (var k : new Object[][] {{null, 0}, {"", 0}, {"a<b|c", 11}, {"|a", 1}, {"a|", 1}, {"a||b", 10},
			{">".repeat(125), 500}, {">".repeat(126), 501}, {"a".repeat(500) + "|", 500}, {"a".repeat(497) + "|b", 501},
			{"a".repeat(9999), 501}})
			assertEquals(k[1], nativeSubmitLength((String) k[0]), String.valueOf(k[0]));
	}

	@Test
	void verdictFollowsSummaryCapAndFieldOrderOnlyWhileScript1103Runs() {
		var sent = new ArrayList<String>();
		var bus = new EventBus();
		var c = new HashMap<String, Object>(Map.of("getGameState", GameState.LOGGED_IN));
		new NativeBugReportFeedback(fake(Client.class, c), bus, sent::add);
		bus.post(new GameTick());
		var nonce = sent.get(0).substring(13);
		// The handshake reply on the console is blanked out of chat.
		assertEquals("", chat(bus, CONSOLE, PREFIX + "hello " + nonce));
		var ok = "Fifteen chars!!";
		// {summary, steps, varbit 4931, verdict}
		for (var k : new Object[][] {{null, null, 10, NATIVE_TOO_SHORT}, {"", null, 10, NATIVE_TOO_SHORT}, {ok, null, 10, NATIVE_LIMIT_REACHED},
			{"Fourteen chars", null, 10, NATIVE_LIMIT_REACHED}, {"Fourteen chars", null, 9, NATIVE_TOO_SHORT}, {ok, null, 9, SUBMISSION_ATTEMPTED},
			{"x".repeat(501), null, 0, NATIVE_OVERFLOW}, {ok, "<".repeat(126), 0, NATIVE_OVERFLOW}}) {
			c.put("getVarcStrValue372", k[0]);
			c.put("getVarcStrValue373", k[1]);
			c.put("getVarbitValue4931", k[2]);
			// Each case arms afresh with open, then runs the message inside script 1103's start
			// and end events.
			assertEquals("", chat(bus, CONSOLE, PREFIX + "open " + nonce));
			bus.post(new ScriptPreFired(1103));
			assertEquals(k[3], chat(bus, GAMEMESSAGE, NATIVE_SUBMITTED), Arrays.toString(k));
			bus.post(new ScriptPostFired(1103));
		}
		// Armed but with script 1103 ending before any message, the next message becomes
		// SUBMISSION_UNCONFIRMED.
		chat(bus, CONSOLE, PREFIX + "open " + nonce);
		bus.post(new ScriptPreFired(1103));
		bus.post(new ScriptPostFired(1103));
		assertEquals(SUBMISSION_UNCONFIRMED, chat(bus, GAMEMESSAGE, NATIVE_SUBMITTED));
		// Without a new open, a second run of script 1103 leaves the message untouched, so each
		// open arms only one verdict.
		bus.post(new ScriptPreFired(1103));
		assertEquals(NATIVE_SUBMITTED, chat(bus, GAMEMESSAGE, NATIVE_SUBMITTED));
	}

	@Test
	void handshakeSendsEightHellosAndOnlyTheCurrentNonceArmsIt() {
		var sent = new ArrayList<String>();
		var bus = new EventBus();
		var c = new HashMap<String, Object>(Map.of("getGameState", GameState.LOGGED_IN, "getVarbitValue4931", 0));
		new NativeBugReportFeedback(fake(Client.class, c), bus, sent::add);
		for (int t = 0; t < 60; t++) {
			bus.post(new GameTick());
			// A hello goes out on the first tick and then every fifth tick, so t = 35 sends the
			// eighth and last, and all of them repeat one nonce.
			assertEquals(Math.min(8, t / 5 + 1), sent.size());
		}
		assertEquals(1, sent.stream().distinct().count());
		var old = sent.get(0).substring(13);
		// LOADING does not drop the handshake, so the old nonce still arms the verdict.
		bus.post(new GameStateChanged(GameState.LOADING));
		for (var line : List.of("open " + old, "hello " + old, "open " + old)) chat(bus, CONSOLE, PREFIX + line);
		bus.post(new ScriptPreFired(1103));
		assertEquals(NATIVE_TOO_SHORT, chat(bus, GAMEMESSAGE, NATIVE_SUBMITTED));
		// Only after the login screen does the next logged-in tick start a new handshake with a
		// different nonce.
		bus.post(new GameStateChanged(GameState.LOGIN_SCREEN));
		c.put("getGameState", GameState.LOGIN_SCREEN);
		bus.post(new GameTick());
		c.put("getGameState", GameState.LOGGED_IN);
		bus.post(new GameTick());
		assertEquals(9, sent.size());
		var fresh = sent.get(8).substring(13);
		assertNotEquals(old, fresh);
		// Neither the early open for the fresh nonce nor the lines with the old nonce arm
		// anything, so the message passes unchanged.
		for (var line : List.of("open " + fresh, "hello " + old, "open " + old)) chat(bus, CONSOLE, PREFIX + line);
		assertEquals(NATIVE_SUBMITTED, chat(bus, GAMEMESSAGE, NATIVE_SUBMITTED));
		chat(bus, CONSOLE, PREFIX + "hello " + fresh);
		// The hello reply for the fresh nonce stops the repeats, so ten more ticks send nothing.
		for (int t = 0; t < 10; t++) bus.post(new GameTick());
		assertEquals(9, sent.size());
	}

	@Test
	void perduFirstSightingAndWorldViewChangeAreNoMove() {
		var viewA = fake(WorldView.class, Map.of());
		var viewB = fake(WorldView.class, Map.of());
		var n = new HashMap<String, Object>(Map.of("getId", 7456, "getWalkAnimation", 2155, "getPoseAnimation", 2155, "getLocalLocation", new LocalPoint(64, 64, viewA)));
		var npc = fake(NPC.class, n);
		var c = new HashMap<String, Object>(Map.of("getWorld", 302, "getGameState", GameState.LOGGED_IN, "getTopLevelWorldView", fake(WorldView.class, Map.of("npcs", List.of(npc)))));
		var other = new EventBus();
		// Installed for world 301 while the client reports 302, the fix ignores the NPC on this
		// bus.
		PerduWalkAnimation243.install(fake(Client.class, c), other, 301);
		other.post(new NpcSpawned(npc));
		n.put("getLocalLocation", new LocalPoint(192, 64, viewA));
		other.post(new NpcChanged(npc));
		other.post(new ClientTick());
		assertEquals(List.of(2155, 2155), List.of(npc.getWalkAnimation(), npc.getPoseAnimation()));
		var bus = new EventBus();
		PerduWalkAnimation243.install(fake(Client.class, c), bus, 302);
		// {location x, world view, event, pose before, pose after}
		for (var k : new Object[][] {{192, viewA, new NpcSpawned(npc), 2155, 2155}, {320, viewA, new NpcChanged(npc), 2155, 2154},
			{448, viewB, new ClientTick(), 2155, 2155}, {576, viewB, new ClientTick(), 2155, 2154},
			{64, viewB, new NpcSpawned(npc), 2155, 2155}, {192, viewB, null, 2155, 2155}, {320, viewB, new NpcChanged(npc), 2155, 2155},
			{448, viewB, new NpcChanged(npc), 2155, 2154}}) {
			n.put("getLocalLocation", new LocalPoint((int) k[0], 64, (WorldView) k[1]));
			// The pose is reset to 2155 before each row, so 2154 afterwards shows that the row
			// changed it.
			n.put("getPoseAnimation", k[3]);
			if (k[2] == null) {
				c.put("getGameState", GameState.LOADING);
				bus.post(new ClientTick());
				c.put("getGameState", GameState.LOGGED_IN);
			} else bus.post(k[2]);
			assertEquals(k[4], npc.getPoseAnimation(), Arrays.toString(k));
			// The walk animation is swapped on every row, including the first spawn, while the
			// pose changes only when the NPC moves.
			assertEquals(2154, npc.getWalkAnimation());
		}
	}

	@Test
	void mortimerPoseNeedsOneModelNoConfigsItsTileAndTheTopLevelWorld() {
		var otherView = fake(WorldView.class, Map.of("isInstance", false));
		// {which stand-in, its getter, the value, idle pose after spawn}
		for (var k : new Object[][] {{"n", "getId", 16175, 14462}, {"m", "getConfigs", null, 14462}, {"m", "getConfigs", new int[] {0}, -1},
			{"m", "getModels", null, -1}, {"m", "getModels", new int[] {61792, 0}, -1}, {"m", "getModels", new int[] {61793}, -1},
			{"m", "getId", 16174, -1}, {"n", "getComposition", null, -1}, {"n", "getWorldView", otherView, -1},
			{"n", "getWorldLocation", new WorldPoint(2589, 8614, 1), -1}, {"n", "getIdlePoseAnimation", 808, 808},
			{"v", "isInstance", true, -1}, {"c", "getWorld", 301, -1}, {"c", "getGameState", GameState.LOADING, -1}}) {
			var m = new HashMap<String, Object>(Map.of("getId", 16175, "getModels", new int[] {61792}, "getConfigs", new int[0]));
			var v = new HashMap<String, Object>(Map.of("isInstance", false));
			var view = fake(WorldView.class, v);
			var n = new HashMap<String, Object>(Map.of("getId", 16175, "getIdlePoseAnimation", -1, "getWorldView", view,
				"getWorldLocation", new WorldPoint(2589, 8614, 0), "getComposition", fake(NPCComposition.class, m)));
			var c = new HashMap<String, Object>(Map.of("getWorld", 302, "getGameState", GameState.LOGGED_IN, "getTopLevelWorldView", view));
			// The row's letter picks which fake's map gets the override; copying into HashMap
			// allows the null values that Map.of refuses.
			Map.of("n", n, "m", m, "v", v, "c", c).get(k[0]).put((String) k[1], k[2]);
			var bus = new EventBus();
			MortimerIdleAnimation243.install(fake(Client.class, c), bus, 302);
			var npc = fake(NPC.class, n);
			bus.post(new NpcSpawned(npc));
			assertEquals(k[3], npc.getIdlePoseAnimation(), Arrays.toString(k));
		}
	}
}
