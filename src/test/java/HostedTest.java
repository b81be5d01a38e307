import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.jupiter.api.AfterEach;

//the applet in the AppletViewer stand-in against a LilinCamera stand-in on a free port
abstract class HostedTest {
	static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	static {
		System.setOut(new PrintStream(new FilterOutputStream(System.out) {
			public void write(int b) throws IOException {
				super.write(b);
				printed.write(b);
			}
		}, true));
	}

	LilinCamera camera;
	AppletViewer viewer;
	LilinApplet applet;
	int printedMark;

	void startCamera(String args) throws Exception {
		camera = new LilinCamera(("--port 0 " + args).trim().split(" "));
	}

	//params: the applet's <param>s, %1$d standing for the camera's port
	void startApplet(String params) throws Exception {
		printedMark = printed.size();
		viewer = new AppletViewer(String.format(params + " codebase=http://127.0.0.1:%1$d/", camera.port()).trim().split(" "));
		applet = viewer.applet;
	}

	void open(String cameraArgs, String params) throws Exception {
		startCamera(cameraArgs);
		startApplet(params);
	}

	@AfterEach
	void close() throws Exception {
		if (viewer != null)
			viewer.close();
		if (camera != null) {
			waitFor("the streams to close", () -> camera.streams.get() == 0);
			camera.close();
		}
		viewer = null;
		camera = null;
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	void waitForPrinted(String text) throws InterruptedException {
		waitFor("\"" + text + "\"", () -> printed.toString().substring(printedMark).contains(text));
	}

	void waitForFrames() throws InterruptedException {
		waitFor("frames", () -> {
			LilinGetImageThread[] threads = applet.cgiGetImageThread;
			if (threads == null)
				return false;
			for (LilinGetImageThread thread : threads)
				if (thread == null || thread.frameNum == 0)
					return false;
			return true;
		});
	}

	//what the applet shows
	BufferedImage shot() {
		Dimension d = applet.getSize();
		BufferedImage image = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		applet.paint(g);
		g.dispose();
		return image;
	}

	static Color pixel(BufferedImage image, Point p) {
		return new Color(image.getRGB(p.x, p.y));
	}

	static Point center(Rectangle r) {
		return new Point((int) r.getCenterX(), (int) r.getCenterY());
	}

	//colours as drawn, JPEG aside
	static boolean near(Color a, Color b) {
		return Math.abs(a.getRed() - b.getRed()) < 40 && Math.abs(a.getGreen() - b.getGreen()) < 40
				&& Math.abs(a.getBlue() - b.getBlue()) < 40;
	}

	static int count(BufferedImage image, Rectangle r, Predicate<Color> which) {
		int n = 0;
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				if (which.test(new Color(image.getRGB(x, y))))
					n++;
		return n;
	}

	void waitForShot(String what, Predicate<BufferedImage> condition) throws InterruptedException {
		waitFor(what, () -> condition.test(shot()));
	}

	void mouse(int id, int modifiers, Point p, int clicks) {
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), modifiers, p.x, p.y, clicks, false));
	}

	void drag(int modifiers, Point from, Point to) {
		mouse(MouseEvent.MOUSE_PRESSED, modifiers, from, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, modifiers, to, 0);
		mouse(MouseEvent.MOUSE_RELEASED, modifiers, to, 1);
	}

	void doubleClick(int modifiers, Point p) {
		for (int clicks = 1; clicks <= 2; clicks++) {
			mouse(MouseEvent.MOUSE_PRESSED, modifiers, p, clicks);
			mouse(MouseEvent.MOUSE_RELEASED, modifiers, p, clicks);
			mouse(MouseEvent.MOUSE_CLICKED, modifiers, p, clicks);
		}
	}

	static final int LEFT = InputEvent.BUTTON1_MASK;
	static final int RIGHT = InputEvent.BUTTON3_MASK;
}
