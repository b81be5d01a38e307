import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class GridTest {
	final Grid grid = new Grid(640, 480, 20, 12); //cells of 32 x 40

	//a mdBlock / pmBlock string with these cells (column, row, ...) selected
	static String block(int... cells) {
		char[] s = "0".repeat(240).toCharArray();
		for (int i = 0; i < cells.length; i += 2)
			s[cells[i + 1] * 20 + cells[i]] = '1';
		return new String(s);
	}

	@Test
	void dragSelectsAndDeselectsWholeCellsInEitherDirectionAndBeyondTheArea() {
		assertEquals(new Rectangle(32, 0, 96, 120), grid.getZoneDim(100, 90, 40, 10));
		assertEquals(new Rectangle(0, 0, 32, 40), grid.getZoneDim(-5, -5));

		grid.setMotionzone(100, 90, 40, 10);   //up and left: columns 1..3, rows 0..2
		grid.setMotionzone(630, 470, 700, 900); //leaves the area: the last cell
		grid.removeMotionzone(64, 119, 127, 0); //columns 2..3, rows 0..2
		assertEquals(block(1, 0, 1, 1, 1, 2, 19, 11), grid.getMotionzoneString());
		BufferedImage zones = (BufferedImage) grid.zoneImage;
		assertTrue(zones.getRGB(48, 60) >>> 24 > 0);
		assertEquals(0, zones.getRGB(80, 60) >>> 24);

		grid.clearMotionzone();
		assertEquals(block(), grid.getMotionzoneString());
	}

	@Test
	void mdBlockStringRoundTrip() {
		String mdBlock = block(0, 0, 5, 3, 19, 11);
		grid.setMotionzoneByMdBlockStr(mdBlock);
		assertEquals(mdBlock, grid.getMotionzoneString());

		grid.setMotionzoneByMdBlockStr("0111");
		assertEquals(block(1, 0, 2, 0, 3, 0), grid.getMotionzoneString());
		grid.setMotionzoneByMdBlockStr(null);
		assertEquals(block(), grid.getMotionzoneString());
	}

	@Test
	void resizeKeepsTheSelection() {
		grid.setMotionzone(639, 479, 639, 479);
		grid.resize(650, 490);
		assertEquals(block(19, 11), grid.getMotionzoneString());
		assertEquals(new Rectangle(617, 449, 33, 41), grid.getZoneDim(649, 489));
	}
}
