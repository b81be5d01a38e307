// Stand-in for the web page and its browser's Java plug-in: opens a window holding a LilinApplet,
// hands it its <param>s and code base, calls init() and start() as the plug-in does, and takes each
// line on standard input as a page-script call of one of the applet's public methods.
//   java -cp target/classes:target/test-classes AppletViewer [width=640] [height=480]
//        [codebase=http://127.0.0.1:8080/] [name=value ...]
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer implements AppletStub {
	final Frame frame = new Frame("LilinApplet");
	final LilinApplet applet = new LilinApplet();
	private final Map<String, String> params = new HashMap<>();

	public AppletViewer(String... args) throws Exception {
		params.put("width", "640");
		params.put("height", "480");
		params.put("codebase", "http://127.0.0.1:8080/");
		for (String arg : args) {
			String[] nameValue = arg.split("=", 2);
			params.put(nameValue[0].toLowerCase(), nameValue[1]);
		}
		applet.setStub(this);
		applet.setPreferredSize(new Dimension(Integer.parseInt(params.get("width")), Integer.parseInt(params.get("height"))));
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	public static void main(String[] args) throws Exception {
		AppletViewer viewer = new AppletViewer(args);
		viewer.frame.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			try {
				if (!line.isBlank())
					System.out.println(line + " -> " + viewer.call(line));
			} catch (Exception e) {
				System.out.println(line + " -> " + (e.getCause() != null ? e.getCause() : e));
			}
		}
	}

	//a page-script call "Method arg ...", as LiveConnect makes it
	Object call(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		for (Method method : LilinApplet.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++)
					args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
				return method.invoke(applet, args);
			}
		}
		throw new NoSuchMethodException(line);
	}

	void close() {
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	public boolean isActive() {
		return frame.isDisplayable();
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new URL(params.get("codebase"));
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getParameter(String name) {
		return params.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return null;
	}

	//fits the window to the applet's resize(w, h)
	public void appletResize(int width, int height) {
		applet.setPreferredSize(new Dimension(width, height));
		frame.pack();
	}
}
