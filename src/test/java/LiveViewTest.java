import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

//the live views, started from parameters or from the page's script
class LiveViewTest extends HostedTest {
	final Point middle = new Point(320, 240);

	void waitForFrameDrawn() throws InterruptedException {
		waitForShot("the frame drawn", shot -> near(pixel(shot, middle), LilinCamera.background(0)));
	}

	@Test
	void ipcamFromParametersShowsFramesAndStreamsAudio() throws Exception {
		open("--account admin --password 1234", "host=127.0.0.1 port=%1$d account=admin password=1234");
		waitForFrameDrawn();
		waitFor("a volume", () -> applet.cgiAudioInThread[0].readAudioInVolumn >= 0);
	}

	@Test
	void refusesWrongCredentialsAndForeignDevices() throws Exception {
		open("--account admin --password 1234", "host=127.0.0.1 port=%1$d account=admin password=wrong");
		waitForPrinted("bye-bye! you are not my friend.");
		assertEquals(List.of("GET /server HTTP/1.1"), camera.requests);
		assertNull(applet.cgiGetImageThread);
		close();

		open("--mac 00:11:22:33:44:55", "host=127.0.0.1 port=%1$d");
		waitForPrinted("bye-bye! you are not my friend.");
		assertEquals(List.of("GET /server HTTP/1.1"), camera.requests);
		assertNull(applet.cgiGetImageThread);
	}

	@Test
	void pageScriptConnectsVideo() throws Exception {
		open("--account admin --password 1234", "");
		String connect = String.format("ConnectVideo http://admin:1234@127.0.0.1:%d/getimage", camera.port());
		waitForPrinted("waiting for javascript ...");
		Thread.sleep(200); //into wait()
		assertEquals(false, viewer.call("ConnectVideo ftp://127.0.0.1/getimage"));
		assertTrue(camera.requests.isEmpty());
		assertEquals(true, viewer.call(connect));
		waitForFrameDrawn();

		//a page that calls at once, before the applet's thread gets to its wait: held at its first print
		viewer.close();
		synchronized (System.out) {
			startApplet("");
			assertEquals(true, viewer.call(connect));
		}
		waitForFrameDrawn();
	}

	@Test
	void nvrStreamsVideoWithoutAudio() throws Exception {
		open("--type NVR", "host=127.0.0.1 port=%1$d");
		waitForFrameDrawn();
		assertNull(applet.cgiAudioInThread);
		assertEquals(List.of("GET /server HTTP/1.1", "GET /getimage HTTP/1.1"), camera.requests);
	}

	@Test
	void dvrShowsChannelsInAGridAndOneAloneOnDoubleClick() throws Exception {
		open("--type DVR --channels 4", "host=127.0.0.1 port=%1$d");
		waitForFrames();
		assertEquals(2, applet.imageCoor.column);
		waitForShot("the four channels with their titles", shot -> IntStream.range(0, 4).allMatch(ch ->
				count(shot, applet.imageCoor.title[ch], c -> c.getRed() > 200 && c.getBlue() > 200) > 10
				&& near(pixel(shot, center(applet.imageCoor.zone[ch])), LilinCamera.background(ch))));
		for (LilinGetImageThread thread : applet.cgiGetImageThread) {
			LocalDateTime stamp = LocalDateTime.parse(thread.stamp.replace(' ', 'T'));
			assertTrue(Duration.between(stamp, LocalDateTime.now()).abs().getSeconds() < 5, stamp.toString());
		}

		doubleClick(LEFT, center(applet.imageCoor.zone[3]));
		waitForShot("channel 4 alone", shot -> near(pixel(shot, middle), LilinCamera.background(3)));
		doubleClick(LEFT, middle);
		waitForShot("the grid again", shot -> near(pixel(shot, center(applet.imageCoor.zone[0])), LilinCamera.background(0)));
	}

	@Test
	void cmxTakesItsChannelsFromTheParameter() throws Exception {
		open("--type CMX --channels 4", "host=127.0.0.1 port=%1$d channels=2");
		waitForFrames();
		assertEquals(2, applet.cgiGetImageThread.length);
		assertEquals(2, applet.imageCoor.column);
		assertTrue(camera.requests.containsAll(List.of("GET /getimage00 HTTP/1.1", "GET /getimage01 HTTP/1.1")));
		assertEquals(3, camera.requests.size());
	}
}
