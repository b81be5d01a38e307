import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import org.junit.jupiter.api.Test;

class ImageTableTest {
	@Test
	void twoByTwoCellsWithGapTitleAndMeter() {
		ImageTable table = new ImageTable(640, 480, 2, 2, 1, 1, 16);
		assertEquals(new Rectangle(1, 1, 318, 16), table.title[0]);
		assertEquals(new Rectangle(1, 17, 318, 222), table.zone[0]);
		assertEquals(new Rectangle(321, 241, 318, 16), table.title[3]);
		assertEquals(new Rectangle(321, 257, 318, 222), table.zone[3]);
		for (int i = 0; i < 4; i++) {
			assertTrue(table.zone[i].contains(table.audio[i]));
			for (int b = 0; b < table.blockcount; b++) {
				Rectangle block = table.audioblock[i][b];
				assertTrue(table.audio[i].contains(block));
				assertEquals(block.width, block.height);
				assertTrue(block.width >= 2 * table.blockborder + 2);
				assertEquals(table.audio[i].x + b * block.width, block.x);
			}
		}
		assertEquals(new Rectangle(0, 0, 640, 480), new ImageTable(640, 480, 1, 1, 1, 0, 0).zone[0]);
	}

	@Test
	void zoneNumberUnderAPoint() {
		ImageTable table = new ImageTable(640, 480, 2, 2, 1, 1, 16);
		assertEquals(0, table.getZoneNum(0, 0));
		assertEquals(1, table.getZoneNum(639, 0));
		assertEquals(2, table.getZoneNum(319, 479));
		assertEquals(3, table.getZoneNum(320, 240));
		assertEquals(4, table.getZoneNum(640, 10));
		assertEquals(4, table.getZoneNum(-1, 5));
	}
}
