/*
 * Tests the Varrock info panel protocol, whose server lines carry "@osainfo1 " and whose client
 * replies start with "osainfo". The first test runs the whole path on the shared client: hello
 * with a nonce, ready with that nonce and a token, open, then preference saves sent by clicking
 * the checkbox, and hiding by X or Close. The second builds a RuneLiteVarrockInfoMenu directly
 * with a task list and a reply list to check hello repetition, token matching and one outstanding
 * save at a time. Clicks are placed by at, from the painted layout.
 */
package net.vellabex.preview;

import static net.vellabex.preview.Overlays.CLIENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VarrockInfoMenuTest {
	static final String T = "f".repeat(32), OTHER = "e".repeat(32);

	static Point at(Rectangle area) {
		// The default view is painted into the free viewport only to read its position and scale,
		// which at then applies to the area.
		var layout = VarrockInfoView.paint(Overlays.scratch(), Overlays.freeViewport(), new Point(), false, false, "", 0);
		return Overlays.at(layout.x(), layout.y(), layout.scale(), area);
	}

	@Test
	void panelOpensOnRequestAndSendsThePreference() {
		var out = Overlays.login();
		var hello = "server <- osainfo hello ";
		var nonce = out.await(line -> line.startsWith(hello)).substring(hello.length());
		CLIENT.server("console @osainfo1 ready " + nonce + " " + T);
		CLIENT.server("console @osainfo1 open " + T + " 0");
		CLIENT.cycles(2);
		assertTrue(Overlays.click(at(VarrockInfoView.CHECK)));
		// After "open T 0" the first click sends save 1 with value 1, and the second, after saved,
		// sends save 2 with value 0.
		out.await(line -> line.equals("server <- osainfo preference " + T + " 1 1"));
		CLIENT.server("console @osainfo1 saved " + T + " 1 1");
		Overlays.click(at(VarrockInfoView.CHECK));
		out.await(line -> line.equals("server <- osainfo preference " + T + " 2 0"));
		assertTrue(Overlays.click(at(VarrockInfoView.X)));
		CLIENT.cycles(2);
		assertFalse(Overlays.click(at(VarrockInfoView.CHECK)), "X hid the panel");
		CLIENT.server("console @osainfo1 open " + T + " 1");
		CLIENT.cycles(2);
		assertTrue(Overlays.click(at(VarrockInfoView.CLOSE)));
		CLIENT.cycles(2);
		assertFalse(Overlays.click(at(VarrockInfoView.CHECK)), "Close hid the panel");
		assertTrue(out.lines().stream().noneMatch(line -> line.startsWith("chat:")), out.lines()::toString);
	}

	@Test
	void handshakeTokenAndOneSaveAtATime() {
		Overlays.login();
		var sent = new ArrayList<String>();
		var tasks = new ArrayList<Runnable>();
		var menu = new RuneLiteVarrockInfoMenu(CLIENT.client, tasks::add, sent::add);
		Runnable ticks8 = () -> { for (int i = 0; i < 8; i++) menu.tick(); };
		Runnable check = () -> {
			CLIENT.onClientThread(() -> menu.render(Overlays.scratch()));
			Overlays.press(menu.mouseInput(), at(VarrockInfoView.CHECK), MouseEvent.BUTTON1);
			CLIENT.onClientThread(() -> { tasks.forEach(Runnable::run); tasks.clear(); return null; });
		};
		menu.tick();
		// One tick and then eight more send two hellos, so hello repeats every eight ticks until a
		// token is accepted.
		ticks8.run();
		var nonce = sent.get(0).substring("osainfo hello ".length());
		assertEquals(List.of("osainfo hello " + nonce, "osainfo hello " + nonce), sent);
		// receive is false for a wrong prefix and for the padded over-long line, but true for a
		// wrong nonce or an uppercase token, though neither is accepted.
		assertFalse(menu.receive("@osainfo1x ready"));
		assertFalse(menu.receive("@osainfo1 ready " + nonce + " " + T + " ".repeat(200)));
		assertTrue(menu.receive("@osainfo1 ready " + PrestigeModel.token() + " " + T));
		assertTrue(menu.receive("@osainfo1 ready " + nonce + " " + T.toUpperCase()));
		ticks8.run();
		assertEquals(3, sent.size(), "no token yet, so the hello goes on");
		menu.receive("@osainfo1 ready " + nonce + " " + T);
		// Once T is accepted, a ready with another token and an open for that token are ignored.
		menu.receive("@osainfo1 ready " + nonce + " " + OTHER);
		menu.receive("@osainfo1 open " + OTHER + " 0");
		ticks8.run();
		check.run();
		assertEquals(3, sent.size(), "hello stops at the token; open needs that token");
		menu.receive("@osainfo1 open " + T + " 0");
		check.run();
		check.run();
		// A saved reply for sequence 0 does not match the pending save 1, so the click after it
		// sends nothing.
		menu.receive("@osainfo1 saved " + T + " 0 1");
		check.run();
		assertEquals(List.of("osainfo preference " + T + " 1 1"), sent.subList(3, sent.size()), "one save at a time");
		// Twenty ticks without a reply let the next click send save 2, and a failed reply for save
		// 2 lets the click after it send save 3.
		for (int i = 0; i < 20; i++) menu.tick();
		check.run();
		menu.receive("@osainfo1 failed " + T + " 2 1");
		check.run();
		assertEquals(List.of("osainfo preference " + T + " 2 1", "osainfo preference " + T + " 3 0"), sent.subList(4, sent.size()));
		CLIENT.onClientThread(() -> menu.render(Overlays.scratch()));
		assertTrue(Overlays.press(menu.mouseInput(), at(VarrockInfoView.MAP), MouseEvent.BUTTON3));
		assertFalse(Overlays.press(menu.mouseInput(), new Point(0, 0), MouseEvent.BUTTON1));
		// The right press on the map area is consumed, a press at the corner is not, and no task
		// is left queued.
		assertTrue(tasks.isEmpty());
	}
}
