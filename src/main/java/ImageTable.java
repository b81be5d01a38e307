import java.awt.Rectangle;

//column x row video zones, each with its title bar and audio volume meter
class ImageTable {
	int column;
	int row;
	int blockborder;
	int blockcount = 10; //volume 0..100 in tens
	Rectangle[] title;
	Rectangle[] zone;
	Rectangle[] audio;
	Rectangle[][] audioblock;

	private int width;
	private int height;
	private int gap;
	private int titleHeight;

	ImageTable(int width, int height, int column, int row, int blockborder, int gap, int titleHeight) {
		this.column = column;
		this.row = row;
		this.blockborder = blockborder;
		this.gap = gap;
		this.titleHeight = titleHeight;
		resize(width, height);
	}

	public void resize(int w, int h) {
		width = w;
		height = h;
		int n = column * row;
		title = new Rectangle[n];
		zone = new Rectangle[n];
		audio = new Rectangle[n];
		audioblock = new Rectangle[n][blockcount];
		for (int i = 0; i < n; i++) {
			Rectangle c = cell(i);
			c.grow(-gap, -gap);
			title[i] = new Rectangle(c.x, c.y, c.width, titleHeight);
			zone[i] = new Rectangle(c.x, c.y + titleHeight, c.width, c.height - titleHeight);
			//square blocks near the zone's bottom-left corner
			int size = Math.max(2 * blockborder + 2, Math.min(zone[i].width / (blockcount + 2), zone[i].height / 20));
			audio[i] = new Rectangle(zone[i].x + size, zone[i].y + zone[i].height - 2 * size, size * blockcount, size);
			for (int b = 0; b < blockcount; b++)
				audioblock[i][b] = new Rectangle(audio[i].x + b * size, audio[i].y, size, size);
		}
	}

	//cell i before the gap, numbered left to right, top to bottom
	private Rectangle cell(int i) {
		int c = i % column;
		int r = i / column;
		int x = c * width / column;
		int y = r * height / row;
		return new Rectangle(x, y, (c + 1) * width / column - x, (r + 1) * height / row - y);
	}

	//column * row when the point is in no cell
	public int getZoneNum(int x, int y) {
		int i;
		for (i = 0; i < column * row; i++)
			if (cell(i).contains(x, y))
				break;
		return i;
	}
}
