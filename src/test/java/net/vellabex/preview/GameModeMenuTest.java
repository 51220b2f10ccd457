/*
 * Checks that a drawn game-mode picker takes the place of interface 890 while the server has it
 * open. The picker hides the game's own root, and when Continue is clicked it sends the widget
 * menu action for the chosen mode. setup replays the server lines that build interface 890, and at
 * turns a view-space rectangle into a screen point by painting the picker once. The second test
 * drives RuneLiteGameModeMenu directly: its work is queued into a list and drained on the client
 * thread after each press, so the test controls exactly when a click takes effect.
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
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.vellabex.preview.GameModeView.Mode;

class GameModeMenuTest {
	/** Interface 890 as the game opens it: a root under the top level, the header and the seven mode children, op 1 set on those given. */
	static void setup(String header, int... enabled) {
		CLIENT.server("open 890");
		CLIENT.server("varp 266 1");
		CLIENT.server("widget 890 0 parent 548:0");
		CLIENT.server("widget 890 11 parent 890:0");
		CLIENT.server("widget 890 11 text " + header);
		for (var mode : Mode.values()) {
			CLIENT.server("widget 890 " + mode.child + " parent 890:0");
			// Only the children listed in enabled get op mask 1; every other mode child gets 0.
			CLIENT.server("widget 890 " + mode.child + " opmask " + (Arrays.stream(enabled).anyMatch(child -> child == mode.child) ? 1 : 0));
		}
	}

	static Point at(Rectangle area) {
		// The picker is painted once onto a scratch surface only to learn its origin and scale,
		// and Overlays.at maps the area into that placement.
		var layout = GameModeView.paint(Overlays.scratch(), Overlays.freeViewport(), new Point(), null, Set.of(), "", false, false, false);
		return Overlays.at(layout.x(), layout.y(), layout.scale(), area);
	}

	@Test
	void pickerStandsInForInterface890AndSendsTheChosenMode() {
		var out = Overlays.login();
		setup("Choose your game mode", 21, 22, 24, 25, 26);
		CLIENT.cycles(2);
		var root = CLIENT.client.getWidget(890, 0);
		// While the picker stands in, the game's root widget is hidden.
		assertTrue(root.isSelfHidden());
		assertTrue(Overlays.click(at(Mode.NORMAL.row())));
		CLIENT.cycles(2);
		Overlays.click(at(GameModeView.CONTINUE));
		// p1 packs interface 890 and child 21 as 890 × 65536 + 21 = 58327061, and CC_OP is the
		// widget-op action the game itself would send.
		out.await(line -> line.equals("engine: menuAction Select | Normal id=1 p0=-1 p1=58327061 CC_OP"));
		CLIENT.server("close 890");
		// Closing the interface gives the root back its visibility straight away, without waiting
		// for a cycle.
		assertFalse(root.isSelfHidden());
		CLIENT.cycles(2);
		// Once 890 is closed, the picker no longer takes clicks.
		assertFalse(Overlays.click(at(GameModeView.CONTINUE)));
	}

	@Test
	void clicksCountOnlyInTheirSessionAndOutsideTheBusyWindow() {
		var out = Overlays.login();
		setup("Choose your game mode", 21, 22, 24, 25, 26);
		var tasks = new ArrayList<Runnable>();
		// tasks::add collects the menu's work instead of running it, so a press and its effect can
		// be separated.
		var menu = new RuneLiteGameModeMenu(CLIENT.client, tasks::add);
		Runnable paint = () -> CLIENT.onClientThread(() -> menu.render(Overlays.scratch()));
		// Each task is drained once on the client thread and the list is then cleared, so no task
		// runs twice.
		Runnable run = () -> CLIENT.onClientThread(() -> { tasks.forEach(Runnable::run); tasks.clear(); return null; });
		Consumer<Rectangle> tap = area -> {
			paint.run();
			Overlays.press(menu.mouseInput(), at(area), MouseEvent.BUTTON1);
			run.run();
		};
		tap.accept(Mode.NORMAL.row());
		tap.accept(GameModeView.BACK);
		tap.accept(GameModeView.CONTINUE);
		tap.accept(Mode.ULTIMATE.row());
		tap.accept(GameModeView.CONTINUE);
		// This press is queued but not run before 890 is reopened, so its task executes in the new
		// session.
		Overlays.press(menu.mouseInput(), at(Mode.NORMAL.row()), MouseEvent.BUTTON1);
		CLIENT.server("close 890");
		CLIENT.server("open 890");
		paint.run();
		run.run();
		tap.accept(GameModeView.CONTINUE);
		tap.accept(Mode.IRONMAN.row());
		tap.accept(GameModeView.CONTINUE);
		tap.accept(Mode.NORMAL.row());
		tap.accept(GameModeView.CONTINUE);
		CLIENT.server("open 219");
		tap.accept(GameModeView.CONTINUE);
		CLIENT.server("close 219");
		tap.accept(GameModeView.CONTINUE);
		tap.accept(GameModeView.CONTINUE);
		// Ninety cycles pass before the next Continue, so this tap comes after any busy period
		// started by the earlier sends.
		CLIENT.cycles(90);
		tap.accept(GameModeView.CONTINUE);
		CLIENT.server("close 890");
		// A group header with only child 25 enabled, and then with 25 and 26, decides the last
		// send.
		setup("Loading your group", 25);
		tap.accept(GameModeView.CONTINUE);
		CLIENT.server("close 890");
		setup("Loading your group", 25, 26);
		tap.accept(GameModeView.CONTINUE);
		assertEquals(List.of("Ironman", "Ironman", "Ironman", "Group Ironman"), out.lines().stream()
				.filter(line -> line.startsWith("engine: menuAction Select | ")).map(line -> line.substring(28, line.indexOf(" id="))).toList());
		// With varp 266 cleared, the picker refuses the press and leaves the root widget visible.
		CLIENT.server("varp 266 0");
		paint.run();
		assertFalse(Overlays.press(menu.mouseInput(), at(GameModeView.CONTINUE), MouseEvent.BUTTON1));
		CLIENT.cycles(2);
		assertFalse(CLIENT.client.getWidget(890, 0).isSelfHidden());
	}
}
