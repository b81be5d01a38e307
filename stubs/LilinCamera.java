// Stand-in for a LILIN IP camera, DVR, NVR or CMX: a small HTTP/1.1 server on this machine that
// answers what LilinApplet and its threads ask (/server, /motion, /privacymask, /getimage[NN],
// /getvolume), with JPEG frames drawn when sent and a volume level that changes over time.
//   java -cp target/test-classes LilinCamera [--port 8080] [--type IPCam|DVR|NVR|CMX] [--channels N]
//        [--account A --password P] [--mac MAC]
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class LilinCamera {
	static final int WIDTH = 320;
	static final int HEIGHT = 240;

	String type = "IPCam";
	int channels = 1;
	String authorization;
	String mac = "00:0F:FC:12:34:56";
	volatile String mdBlock = "0".repeat(240);
	final Map<String, String> masks = new ConcurrentHashMap<>(); //pmID -> pmBlock
	final List<String> requests = new CopyOnWriteArrayList<>();
	final AtomicInteger streams = new AtomicInteger();
	final ServerSocket server;

	public LilinCamera(String... args) throws IOException {
		int port = 8080;
		String account = null;
		String password = "";
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			switch (args[i]) {
			case "--port": port = Integer.parseInt(value); break;
			case "--type": type = value; break;
			case "--channels": channels = Integer.parseInt(value); break;
			case "--account": account = value; break;
			case "--password": password = value; break;
			case "--mac": mac = value; break;
			default: throw new IllegalArgumentException(args[i]);
			}
		}
		if (!type.equals("DVR") && !type.equals("CMX"))
			channels = 1;
		if (account != null)
			authorization = java.util.Base64.getEncoder().encodeToString((account + ":" + password).getBytes());
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::accept, "LilinCamera").start();
		System.out.println(type + " with " + channels + " channel(s) on 127.0.0.1:" + server.getLocalPort());
	}

	public static void main(String[] args) throws IOException {
		new LilinCamera(args);
	}

	int port() {
		return server.getLocalPort();
	}

	void close() throws IOException {
		server.close();
	}

	static Color background(int channel) {
		return Color.getHSBColor(0.55f + channel / 8f, 0.5f, 0.7f);
	}

	private void accept() {
		try {
			while (true) {
				Socket sock = server.accept();
				new Thread(() -> serve(sock)).start();
			}
		} catch (IOException e) {
			//closed
		}
	}

	private void serve(Socket sock) {
		try (sock) {
			BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "ISO-8859-1"));
			OutputStream out = sock.getOutputStream();
			String requestLine = in.readLine();
			if (requestLine == null)
				return;
			System.out.println(requestLine);
			requests.add(requestLine);
			String sent = null;
			for (String line; (line = in.readLine()) != null && !line.isEmpty(); )
				if (line.startsWith("Authorization: Basic "))
					sent = line.substring(21).trim();
			if (authorization != null && !authorization.equals(sent)) {
				reply(out, "401 Unauthorized", "unauthorized\r\n");
				return;
			}
			String[] target = requestLine.split(" ")[1].split("\\?", 2);
			String path = target[0];
			Map<String, String> query = new HashMap<>();
			if (target.length > 1)
				for (String pair : target[1].split("&")) {
					String[] nameValue = pair.split("=", 2);
					query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
				}
			int channel = path.matches("/getimage\\d\\d") ? Integer.parseInt(path.substring(9)) : 0;
			if (path.equals("/server")) {
				reply(out, "200 OK", "MAC address=" + mac + "\r\nDevice type=" + type + "\r\nJPEG channel=" + channels + "\r\n");
			} else if (path.equals("/motion") && "get".equals(query.get("cmd"))) {
				reply(out, "200 OK", "mdBlock=" + mdBlock + "\r\n");
			} else if (path.equals("/motion") && query.containsKey("mdBlock")) {
				mdBlock = query.get("mdBlock");
				reply(out, "200 OK", "OK\r\n");
			} else if (path.equals("/privacymask") && query.containsKey("pmClear")) {
				masks.remove(query.get("pmClear"));
				reply(out, "200 OK", "OK\r\n");
			} else if (path.equals("/privacymask") && query.containsKey("pmBlock")) {
				masks.put(query.get("pmID"), query.get("pmBlock"));
				reply(out, "200 OK", "OK\r\n");
			} else if (path.matches("/getimage(\\d\\d)?") && channel < channels) {
				stream(out, () -> imagePart(channel), 100);
			} else if (path.equals("/getvolume")) {
				stream(out, this::volumePart, 250);
			} else {
				reply(out, "404 Not Found", "not found\r\n");
			}
		} catch (Exception e) {
			//the applet closed the connection
		}
	}

	private static void reply(OutputStream out, String status, String body) throws IOException {
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
				+ "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
		out.flush();
	}

	//multipart/x-mixed-replace with boundary myboundary, a part every period ms until the applet leaves or close()
	private void stream(OutputStream out, Callable<byte[]> part, long period) throws Exception {
		streams.incrementAndGet();
		try {
			out.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=myboundary\r\n\r\n".getBytes());
			while (!server.isClosed()) {
				out.write(part.call());
				out.flush();
				Thread.sleep(period);
			}
		} finally {
			streams.decrementAndGet();
		}
	}

	private byte[] imagePart(int channel) throws IOException {
		LocalDateTime now = LocalDateTime.now();
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(background(channel));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.WHITE);
		g.drawString("CH " + (channel + 1) + "  " + now.format(DateTimeFormatter.ofPattern("HH:mm:ss")), 8, 16);
		g.fillRect((int) (System.currentTimeMillis() / 20 % (WIDTH - 20)), HEIGHT - 30, 20, 20); //moves
		//privacy masks: the '1' cells of 20 x 12, row by row from the top left
		g.setColor(Color.BLACK);
		for (String mask : masks.values())
			for (int i = 0; i < Math.min(mask.length(), 240); i++)
				if (mask.charAt(i) == '1') {
					int x = i % 20 * WIDTH / 20;
					int y = i / 20 * HEIGHT / 12;
					g.fillRect(x, y, (i % 20 + 1) * WIDTH / 20 - x, (i / 20 + 1) * HEIGHT / 12 - y);
				}
		g.dispose();
		ByteArrayOutputStream part = new ByteArrayOutputStream();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		part.write(String.format("--myboundary\r\nContent-Type: image/jpeg\r\nContent-Length: %d Stamp:%04X%02X%02X 00%02X%02X%02X %02X\r\n\r\n",
				jpeg.size(), now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
				now.getHour(), now.getMinute(), now.getSecond(), now.getDayOfWeek().getValue()).getBytes());
		jpeg.writeTo(part);
		part.write("\r\n".getBytes());
		return part.toByteArray();
	}

	//no microphone: the level rises from 0 to 100 and falls back every 4 s
	private byte[] volumePart() {
		long t = System.currentTimeMillis() % 4000;
		long volume = (t < 2000 ? t : 4000 - t) / 20;
		return ("--myboundary\r\nCamTime:" + LocalDateTime.now().withNano(0) + "\r\nVolume=" + volume + "\r\n\r\n").getBytes();
	}
}
