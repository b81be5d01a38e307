/*
 * Keeps a yDivide by xDivide table of selected cells over a picture of the given pixel size, and
 * draws it as two translucent overlays: gridlines, rebuilt by resize, and the selected cells,
 * redrawn after every change. Pixel points and drags are snapped to whole cells through cell and
 * cellRect, which share one rounding rule, so marked and drawn cells line up. Each overlay is
 * drawn into a fresh image before it is stored in its volatile field, so a painting thread never
 * sees one half drawn.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

//xDivide x yDivide cells over the video: motion zones and privacy masks
class Grid {
	volatile Image zoneImage;
	volatile Image gridlineImage;

	private int width;
	private int height;
	private int xDivide;
	private int yDivide;
	private boolean[][] motionzone; //[row][column], true = selected

	final Color zoneColor = new Color(255, 32, 32, 96);
	final Color gridlineColor = new Color(255, 255, 255, 128);

	Grid(int width, int height, int xDivide, int yDivide) {
		this.xDivide = xDivide;
		this.yDivide = yDivide;
		// The table must exist before resize, because resize ends by drawing the selected cells
		// from it.
		motionzone = new boolean[yDivide][xDivide];
		resize(width, height);
	}

	public void resize(int w, int h) {
		width = w;
		height = h;
		Image image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(gridlineColor);
		for (int c = 1; c < xDivide; c++)
			g.drawLine(c * w / xDivide, 0, c * w / xDivide, h - 1);
		for (int r = 1; r < yDivide; r++)
			g.drawLine(0, r * h / yDivide, w - 1, r * h / yDivide);
		g.dispose();
		gridlineImage = image;
		drawZoneImage();
	}

	//the cell under pos; outside the area, the nearest edge cell
	private static int cell(int pos, int size, int divide) {
		int i = 0;
		// Walks the cell boundaries until pos falls below the next one: with size 320 and divide
		// 20, pos 35 passes 16 and 32 and stops before 48, giving cell 2.
		while (i < divide - 1 && pos >= (i + 1) * size / divide)
			i++;
		return i;
	}

	private Rectangle cellRect(int c1, int r1, int c2, int r2) {
		int x = c1 * width / xDivide;
		int y = r1 * height / yDivide;
		// Both edges use the same rounded-down formula, so neighbouring cells share an edge with
		// no gap: width 100 in 3 gives edges 0, 33, 66 and 100, and a last cell 34 wide.
		return new Rectangle(x, y, (c2 + 1) * width / xDivide - x, (r2 + 1) * height / yDivide - y);
	}

	public Rectangle getZoneDim(int x, int y) {
		return getZoneDim(x, y, x, y);
	}

	public Rectangle getZoneDim(int x1, int y1, int x2, int y2) {
		int c1 = cell(x1, width, xDivide);
		int c2 = cell(x2, width, xDivide);
		int r1 = cell(y1, height, yDivide);
		int r2 = cell(y2, height, yDivide);
		return cellRect(Math.min(c1, c2), Math.min(r1, r2), Math.max(c1, c2), Math.max(r1, r2));
	}

	public void setMotionzone(int x1, int y1, int x2, int y2) {
		markMotionzone(getZoneDim(x1, y1, x2, y2), true);
	}

	public void removeMotionzone(int x1, int y1, int x2, int y2) {
		markMotionzone(getZoneDim(x1, y1, x2, y2), false);
	}

	private void markMotionzone(Rectangle rect, boolean selected) {
		for (int r = 0; r < yDivide; r++)
			for (int c = 0; c < xDivide; c++)
				if (rect.contains(cellRect(c, r, c, r)))
					motionzone[r][c] = selected;
		drawZoneImage();
	}

	public void clearMotionzone() {
		setMotionzoneByMdBlockStr(null);
	}

	//row by row from the top left, '1' selected, '0' not
	public String getMotionzoneString() {
		StringBuffer strBuf = new StringBuffer();
		for (int r = 0; r < yDivide; r++)
			for (int c = 0; c < xDivide; c++)
				strBuf.append(motionzone[r][c] ? '1' : '0');
		return strBuf.toString();
	}

	public void setMotionzoneByMdBlockStr(String mdBlockStr) {
		// Cell i is row i / xDivide, column i % xDivide: with xDivide 20, i 45 is row 2, column 5.
		// A null or short string leaves the remaining cells unselected, and extra characters are
		// ignored.
		for (int i = 0; i < xDivide * yDivide; i++)
			motionzone[i / xDivide][i % xDivide] = mdBlockStr != null
					&& i < mdBlockStr.length() && mdBlockStr.charAt(i) == '1';
		drawZoneImage();
	}

	private void drawZoneImage() {
		Image image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(zoneColor);
		for (int r = 0; r < yDivide; r++)
			for (int c = 0; c < xDivide; c++)
				if (motionzone[r][c]) {
					Rectangle z = cellRect(c, r, c, r);
					g.fillRect(z.x, z.y, z.width, z.height);
				}
		g.dispose();
		zoneImage = image;
	}
}
