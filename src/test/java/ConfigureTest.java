import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

//configuring the camera from the view, and the view's own controls
class ConfigureTest extends HostedTest {
	//the centre of cell (column, row) of the 20 x 12 grid over 640 x 480
	static Point cell(int column, int row) {
		return new Point(column * 32 + 16, row * 40 + 20);
	}

	static final Predicate<Color> BLUE = c -> c.getBlue() > 200 && c.getRed() < 60 && c.getGreen() < 60;
	static final Predicate<Color> GREEN = c -> c.getGreen() > 200 && c.getRed() < 60 && c.getBlue() < 60;
	static final Predicate<Color> RED = c -> c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;

	boolean tinted(BufferedImage shot, Point p) {
		return pixel(shot, p).getRed() - LilinCamera.background(0).getRed() > 40;
	}

	@Test
	void motionZonesLoadEditAndUpdate() throws Exception {
		startCamera("");
		camera.mdBlock = GridTest.block(10, 5);
		startApplet("host=127.0.0.1 port=%1$d motionUI=true");
		waitForFrames();
		assertEquals(GridTest.block(10, 5), applet.gridline.getMotionzoneString());
		waitForShot("the stored zone shown", shot -> tinted(shot, cell(10, 5)) && !tinted(shot, cell(11, 5)));
		viewer.call("DisableMotioinUI");
		waitForShot("the grid hidden", shot -> !tinted(shot, cell(10, 5)));

		viewer.call("EnableMotionUI");
		drag(LEFT, cell(3, 8), cell(2, 7));
		drag(RIGHT, cell(3, 8), cell(3, 8));
		String edited = GridTest.block(10, 5, 2, 7, 3, 7, 2, 8);
		assertEquals(edited, applet.gridline.getMotionzoneString());
		viewer.call("UpdateMotionUI");
		waitFor("the camera to hold the grid", () -> camera.mdBlock.equals(edited));

		viewer.call("CleanMotionGrid");
		waitForShot("no zone shown", shot -> !tinted(shot, cell(10, 5)));
		viewer.call("UpdateMotionUI");
		waitFor("the camera to hold no zone", () -> camera.mdBlock.equals(GridTest.block()));
	}

	@Test
	void privacyMaskIsSentAndCleared() throws Exception {
		open("", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		Predicate<BufferedImage> masked = shot -> pixel(shot, cell(6, 4)).getRed() < 40 && pixel(shot, cell(7, 5)).getRed() < 40;
		viewer.call("EnablePrivacyMaskUI");
		viewer.call("SetPrivacyMaskUI 2");
		drag(LEFT, cell(6, 4), cell(7, 5));
		waitFor("mask 2", () -> GridTest.block(6, 4, 7, 4, 6, 5, 7, 5).equals(camera.masks.get("2")));
		waitForShot("the mask blacked out", masked);

		viewer.call("CleanPrivacyMask 2");
		waitFor("mask 2 removed", () -> camera.masks.isEmpty());
		waitForShot("the mask gone", masked.negate());

		viewer.call("DisablePrivacyMaskUI");
		int requests = camera.requests.size();
		drag(LEFT, cell(6, 4), cell(7, 5));
		Thread.sleep(300);
		assertEquals(requests, camera.requests.size());
	}

	@Test
	void audioMeterShowsVolumeAndTurnsRedAboveThreshold() throws Exception {
		open("", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		Rectangle[] blocks = applet.imageCoor.audioblock[0];
		viewer.call("EnableAudioInUI");
		viewer.call("SetAudioVolumnDetectionThreshold 30");
		viewer.call("EnableAudioVolumnDetection");
		//blocks 0..2 stand for volume up to 30, block 4 lit means a volume over 40
		waitForShot("a loud part", shot -> GREEN.test(pixel(shot, center(blocks[2]))) && RED.test(pixel(shot, center(blocks[3])))
				&& RED.test(pixel(shot, center(blocks[4]))));
		waitForShot("a quiet part", shot -> GREEN.test(pixel(shot, center(blocks[0]))) && !GREEN.test(pixel(shot, center(blocks[3])))
				&& count(shot, applet.imageCoor.audio[0], RED) == 0);

		viewer.call("DisableAudioVolumnDetection");
		waitForShot("a loud part, all green", shot -> GREEN.test(pixel(shot, center(blocks[4]))));
		viewer.call("DisableAudioInUI");
		waitForShot("no meter", shot -> count(shot, applet.imageCoor.audio[0], GREEN.or(RED)) == 0);

		LilinAudioInThread audio = applet.cgiAudioInThread[0];
		camera.close();
		waitFor("the audio thread to end with its stream", () -> !audio.isAlive());
	}

	@Test
	void f2AndShowHwInfoToggleHardwareInfo() throws Exception {
		open("", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		Rectangle top = new Rectangle(0, 0, 640, 60);
		applet.dispatchEvent(new KeyEvent(applet, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
		waitForShot("\"320 X 240  N fps\"", shot -> count(shot, top, BLUE) > 20);
		viewer.call("ShowHwInfo");
		waitForShot("no hardware info", shot -> count(shot, top, BLUE) == 0);
	}

	@Test
	void dvrSingleViewCyclesChannelsOnRightDoubleClick() throws Exception {
		open("--type DVR --channels 4", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		Point middle = new Point(320, 240);
		//"CH n" at the top of the frame, centred at its own size
		Predicate<BufferedImage> labelled = shot -> count(shot, new Rectangle(0, 100, 640, 80), BLUE) > 20;
		doubleClick(LEFT, center(applet.imageCoor.zone[0]));
		doubleClick(RIGHT, middle);
		waitForShot("\"CH 1\"", labelled.and(shot -> near(pixel(shot, middle), LilinCamera.background(0))));
		waitForShot("channel 2", labelled.and(shot -> near(pixel(shot, middle), LilinCamera.background(1))));
		doubleClick(RIGHT, middle);
		waitForShot("no label", labelled.negate());
	}

	@Test
	void resizeRelaysZonesAndGrid() throws Exception {
		open("", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		viewer.call("resize 800 600");
		assertEquals(new Dimension(800, 600), applet.getSize());
		assertEquals(new Rectangle(0, 0, 800, 600), applet.imageCoor.zone[0]);
		assertEquals(new Rectangle(760, 550, 40, 50), applet.gridline.getZoneDim(799, 599));
		waitForShot("the frame over 800 x 600", shot -> near(pixel(shot, new Point(780, 590)), LilinCamera.background(0)));
	}

	@Test
	void closingTheWindowStopsTheStreams() throws Exception {
		open("", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		waitFor("the audio stream", () -> camera.streams.get() == 2);
		viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING));
		waitFor("the streams to close", () -> camera.streams.get() == 0);
		assertNull(applet.cgiGetImageThread);
		assertFalse(viewer.frame.isDisplayable());
	}
}
