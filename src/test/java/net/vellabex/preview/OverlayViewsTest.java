/*
 * Checks the painting maths of two overlay views on a scratch image. Each view scales its panel
 * down to fit a box, centres it, returns null for an empty box and maps canvas points back into
 * panel space. The Varrock map's shop hotspots and the game mode hit targets are checked as well.
 */
package net.vellabex.preview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class OverlayViewsTest {
	@Test
	void viewsShrinkToFitCentredAndMapPointsBack() throws IOException {
		var g = Overlays.scratch();
		var none = new Point();
		// At scale 1 the panel is centred: 1000-2*236 and 800-2*216 give a 528x368 panel.
		assertEquals(new VarrockInfoView.Layout(236, 216, 1), VarrockInfoView.paint(g, new Rectangle(0, 0, 1000, 800), none, false, false, "", 0));
		var half = VarrockInfoView.paint(g, new Rectangle(10, 20, 264, 400), none, true, true, "", 0);
		// A 264-wide box halves the panel, so 264 fills the width at x 10 and y is 20+(400-184)/2
		// = 128.
		assertEquals(new VarrockInfoView.Layout(10, 128, 0.5), half);
		// 273 and 311 are the last pixels of the 264x184 scaled panel, and one past either edge
		// falls outside it.
		assertTrue(half.contains(half.local(new Point(10, 128))) && half.contains(half.local(new Point(273, 311))));
		assertFalse(half.contains(half.local(new Point(274, 200))) || half.contains(half.local(new Point(100, 312))));
		assertNull(VarrockInfoView.paint(g, new Rectangle(0, 0, 0, 400), none, false, false, "", 0));

		var map = ImageIO.read(VarrockInfoView.class.getResource("/varrock-info-map.png"));
		var area = VarrockInfoView.MAP;
		// Image pixel (808,257) is scaled into the MAP rectangle; the hotspot reaches 8 pixels to
		// the right of it but not 9.
		var melee = new Point(area.x + 808 * area.width / map.getWidth(), area.y + 257 * area.height / map.getHeight());
		assertEquals("Melee Store", VarrockInfoView.shopAt(new Point(melee.x + 8, melee.y)));
		assertNull(VarrockInfoView.shopAt(new Point(melee.x + 9, melee.y)));
		var magic = new Point(area.x + 1148 * area.width / map.getWidth(), area.y + 777 * area.height / map.getHeight());
		assertEquals("Magic Store", VarrockInfoView.shopAt(new Point(area.x + area.width - 1, magic.y)));
		assertNull(VarrockInfoView.shopAt(new Point(area.x + area.width, magic.y)), "outside the map");

		// A 250x320 box gives scale 0.5 and y 80, so the panel fills the width and 160 pixels of
		// the height.
		assertEquals(new GameModeView.Layout(0, 80, 0.5), GameModeView.paint(g, new Rectangle(0, 0, 250, 320), none, null, Set.of(), "", false, false, false));
		assertNull(GameModeView.paint(g, new Rectangle(0, 0, 250, 0), none, GameModeView.Mode.GROUP, Set.of(GameModeView.Mode.GROUP), "", true, true, true));
		var targets = new ArrayList<>(List.of(GameModeView.BACK, GameModeView.CONTINUE));
		for (var mode : GameModeView.Mode.values()) targets.add(mode.row());
		// Each target must lie inside the panel and overlap no target but itself, so a click lands
		// on one control only.
		for (var target : targets) {
			assertTrue(new Rectangle(GameModeView.WIDTH, GameModeView.HEIGHT).contains(target), target::toString);
			assertEquals(1, targets.stream().filter(target::intersects).count(), target::toString);
		}
	}
}
