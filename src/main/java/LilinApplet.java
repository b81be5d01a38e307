/*
 * Shows live video from a networked camera or recorder inside an applet and lets the user draw
 * motion-detection and privacy-mask regions over it. Startup takes connection settings from applet
 * parameters or from a JavaScript call to ConnectVideo. It then queries the device with hand-built
 * HTTP GET requests and starts one image-fetching thread per channel, plus a volume thread for a
 * plain camera. A timer composes every frame into one off-screen buffer under bufferImageLock and
 * repaints, while a polling thread runs queued motion and mask requests under mdBlockThreadLock.
 * Mouse and key listeners change the shared view and edit flags that both threads read.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The applet is also the Runnable for socketThread: start() hands this object to a new thread
 * whose run() performs the device query and launches the stream threads.
 */
public class LilinApplet extends Applet implements Runnable
{
	public static final long serialVersionUID = 1L;
	/**
	 * Current component size; the grids, layout tables and every full-area fill are sized from it,
	 * and resize refreshes it before rescaling them.
	 */
	private Dimension dim;

	/**
	 * Off-screen frame that displayImage draws into and paint copies to the screen; both sides
	 * hold bufferImageLock so a half-composed frame is never shown.
	 */
	private Image bufferImage;
	private Graphics bufferGraphics;

	private Image readImage;
	private int readImageWidth;
	private int readImageHeight;
	
	private int imgId;
	/**
	 * Stays -1 until run() has started the stream threads and sets it to 0; displayImage draws
	 * nothing while it is negative.
	 */
	private int frameNum;
	private int gframeNum = 0;
	/**
	 * Number of displayMsg timers still pending, changed under timerLock; the message is hidden
	 * only when the last one expires and the count is back at zero.
	 */
	private int timerCount = 0;

    /**
     * Thread running this object's run(); start() creates one only while this is null, and stop()
     * clears it so the next start() creates a fresh thread.
     */
    private volatile Thread socketThread;
	private boolean running = true;

	// floating message
	private boolean displayMsgEnabled = false;
	/**
	 * Text of the floating message, drawn in displayImage while displayMsgEnabled is true.
	 */
	private String displayMsgString = null;

	// 使用 Javascript 傳入的資料
    private boolean usingDataFromPara = false;

	// Socket
	private Socket serverSock;
	private InputStream serverInStream;
	private OutputStream serverOutStream;

	// 帳號、密碼、網址、編碼、攝影機 有 Http 需要
	private String serverHost;
	/**
	 * Port from the "port" parameter, else the code base port, else that URL's default port;
	 * ConnectVideo later overrides it with the URL port or 80.
	 */
	private int serverPort;
	private String account;
	private String password;
	/**
	 * Base64 of "account:password", or empty when no account is set; composeRequest adds a Basic
	 * Authorization header only when this is non-empty.
	 */
	private String authorization;
	/**
	 * Command for the image threads; the DVR and CMX layouts append a two-digit channel index, for
	 * example "03" for channel 3.
	 */
	private String videoCgi;

	// 影像 Steam 所需
	final int MAX_BUFFER = 256*1024;
	private int imageSize;

	//　計算Frame Rate
	private long startMilliSec;
    /**
     * Start time of the current two-second carousel step; the poller advances it by whole 2000 ms
     * steps rather than resetting it to the current time.
     */
    private long startCircleMilliSec;

    // mouse 設定畫面
    Cursor m_cursorDefault; // default cursor
	Cursor m_cursorHand; // hand cursor

	/**
	 * Guards timerCount between displayMsg and its timer tasks.
	 */
	private final ReentrantLock timerLock = new ReentrantLock();
	/**
	 * Serializes composing the buffer, painting it and rescaling the grids and layout tables, so
	 * geometry never changes in the middle of a frame.
	 */
	private final ReentrantLock bufferImageLock = new ReentrantLock();

	// 方格實體 Class
	Grid gridline;
	/**
	 * Privacy-mask grid with the same 20 by 12 cell geometry as the motion grid; it holds only the
	 * rectangle being sent and is cleared after each send.
	 */
	Grid privacymask;

	// 記錄滑鼠拖移的Rect
	private int ptMousePressedX = 0;
	/**
	 * Press, drag and release points are in component pixels; the press and drag pairs define the
	 * live preview, and press plus release are handed to the grid on button release.
	 */
	private int ptMousePressedY = 0;
	private int ptMouseDraggedX = 0;
	private int ptMouseDraggedY = 0;
	private int ptMouseReleasedX = 0;
	private int ptMouseReleasedY = 0;
	/**
	 * Grid cell under the pointer as returned by getZoneDim, filled as a cyan highlight while
	 * showCurrentCursorRect is set.
	 */
	private Rectangle currentCursorRect = new Rectangle(0,0,1,1);
	private Rectangle mouseDraggedRect = new Rectangle(0,0,1,1);

    /**
     * Starts from the "motionUI" parameter; when both editing overlays are enabled, the motion
     * grid takes precedence in drawing and in mouse handling.
     */
    private boolean motionUIEnabled = false;
    private boolean drawDraggedRectEnabled = true; //功能開關
	private boolean draggingRect = false;
	private boolean drawCurrentCursorRectEnabled = true;//功能開關
	private boolean showCurrentCursorRect = false;
    /**
     * Set by a left press and a right press respectively; drawDraggedRect uses them to choose the
     * red add color or the gray remove color.
     */
    private boolean setMotionzoneMode = false;
    private boolean removeMotionzoneMode = false;

    private boolean audioInUIEnabled = false;

    /**
     * Mask id sent as pmID with the next privacy-mask set; clearPrivacyMaskId is the id handed to
     * the next queued clear.
     */
    private boolean privacyMaskUIEnabled = false;
    private int privacyMaskId = 1;
    private int clearPrivacyMaskId = 1;

	// 方格橫向、直向個數
	final int xDivide = 20;
	/**
	 * Both grids are xDivide columns by yDivide rows, 240 cells in total.
	 */
	final int yDivide = 12;

	/**
	 * Alpha values of 128 and 168 out of 255 let the video show through the add, remove and cursor
	 * highlights.
	 */
	final Color onSelectColor = new Color(255, 32, 32, 128);
	final Color onDeSelectColor = new Color(128, 128, 128, 168);
	final Color currentCursorRectColor = new Color(96, 255, 255, 128);
	final Color infoColor = new Color(0, 0, 255 ,255);

	// 裝置資訊
	private String deviceMAC = null;
	/**
	 * Replaced by the "Device type" line of the server reply; "CMX" is rewritten to "DVR" in run
	 * so the DVR-only mouse handling applies.
	 */
	private String deviceType = "IPCam";    // default type
	/**
	 * Channel count from the "JPEG channel" line, or from the "channels" parameter for CMX; it
	 * sizes the DVR and CMX thread arrays and bounds every channel loop.
	 */
	private int deviceJpegChannels = 1;
	/**
	 * Number of layout cells, n times n in the DVR and CMX layouts; cells past the last channel
	 * are drawn black.
	 */
	private int zones = 1;

	// Motion Detection blocks 資料
	private String mdBlockStr = null;

    // Motion Thread
    Thread mdBlockThread;
    /**
     * Request flags read and cleared by the polling thread; each is set under mdBlockThreadLock
     * and runs once on the next pass.
     */
    boolean getMdBlockThreadEnabled = false;
    boolean setMdBlockThreadEnabled = false;
    boolean clearPrivacyMaskThreadEnabled = false;
	final ReentrantLock mdBlockThreadLock = new ReentrantLock();

    // show hw info
    boolean pressF2 = false;

	/**
	 * Monitor that run() waits on until ConnectVideo supplies connection data and notifies.
	 */
	protected Object waitConnectVideoObj = new Object();

    // GetImage Thread
    volatile LilinGetImageThread[] cgiGetImageThread = null;

    // image channel
    ImageTable imageCoor;
    /**
     * Index of the highlighted or single-viewed channel; the carousel steps it modulo
     * deviceJpegChannels.
     */
    private int selectedJpegChannel = 0;
    /**
     * One-cell layouts for the single-channel view; singleResizeCoor is shrunk and centered when
     * the image is smaller than the cell.
     */
    ImageTable singleCoor;
    ImageTable singleResizeCoor;
    /**
     * Single view is entered by double-clicking a cell in a DVR grid; the carousel runs only
     * inside single view.
     */
    boolean viewSingleChannel = false;
    boolean viewCircleChannel = false;


	// Audio
	volatile LilinAudioInThread[] cgiAudioInThread = null;
	/**
	 * A volume block turns red only when detection is on, the volume exceeds this value and the
	 * block's top value, (index+1)*10, exceeds it too.
	 */
	int audioVolumnDetectionThreshold = 30;
    boolean audioVolumnDetectionEnable = false;


	/**
	 * Reads parameters, builds the grids and off-screen buffer, installs listeners, then starts
	 * the request poller and the repaint timer; the device connection itself waits for run().
	 */
	@Override
	public void init()
	{
		dim = getSize();

        // Boolean.parseBoolean returns false for a missing parameter, so the motion overlay starts
        // off unless "motionUI" is "true".
        motionUIEnabled = Boolean.parseBoolean(getParameter("motionUI"));
		gridline = new Grid(dim.width, dim.height, xDivide, yDivide);
		privacymask = new Grid(dim.width, dim.height, xDivide, yDivide);

		imgId = 0;
		frameNum = -1;
		socketThread = null;

		// username + password
		account = getParameter("account");

		// A present "account" parameter alone switches to parameter mode, so run() does not wait
		// for JavaScript.
		if (account == null)   // not using data from paramter section
		{
			account = "";
		}
		else
		{
            // using data from parameter section
            usingDataFromPara = true;
		}

		password = getParameter("password");

		if (password == null)
		{
			password =  "";
		}

		// For example account "user" with an empty password encodes the string "user:".
		if (account.isEmpty())
		{
			authorization = "";
		}
		else
		{
			// base64 encoder
			Base64 base = new Base64();
			authorization = base.Base64EncodeString(account + ":" + password);
		}

        // host = IP address
		serverHost = getParameter("host");

		// Without a "host" parameter the applet talks to the host it was loaded from; only a given
		// host or account lets run() start without waiting.
		if (serverHost == null)   // not using data from paramter section
		{
			serverHost = getCodeBase().getHost();
		}
		else
		{
            // using data from parameter section
            usingDataFromPara = true;
		}

		// port
		String port;
		port = getParameter("port");

		// Integer.parseInt throws NumberFormatException for a non-numeric port, which ends init at
		// this point.
		if (port != null) // using data from paramter section
		{
			serverPort = Integer.parseInt(port);
		}
		else  // not using paramter section
		{
			serverPort = getCodeBase().getPort();

			// URL.getPort returns -1 when the code base has no explicit port, so the scheme's
			// default port is used instead, 80 for http.
			if (serverPort == -1)   // applet loaded from web server without portnumber defined
			{
				serverPort = getCodeBase().getDefaultPort();
			}
		}

		// video cgi
		videoCgi = getParameter("cgi");

		// In parameter mode a missing "cgi" falls back to "getimage"; otherwise it stays null
		// until ConnectVideo sets it.
		if ((videoCgi == null) && usingDataFromPara)
		{
			videoCgi = "getimage";
		}

		setBackground(Color.black);

		// The buffer is a fixed 1920 by 1080, so any applet size up to that is drawn without
		// recreating it; displayImage only uses the top-left dim region.
		bufferImage = createImage(1920, 1080);
		bufferGraphics = bufferImage.getGraphics();

        // Focus is needed for the F2 key listener; mouseMoved requests it when it is missing.
        setLayout(null);
		setFocusable(true);
        setupListener();

		// Poller: every 500 ms it takes mdBlockThreadLock and runs at most one queued request, set
		// before get before clear, then advances the carousel. Each flag is cleared before its
		// call, and the HTTP call runs with the lock held, so UpdateMotionUI and CleanPrivacyMask
		// block until it finishes.
		mdBlockThread = new Thread(new Runnable() {
            public void run() {

                while (true) {
                    mdBlockThreadLock.lock();
                    try {
                        if (setMdBlockThreadEnabled) {
                            setMdBlockThreadEnabled = false;
                            cgiMdBlockSet();
                        } else if (getMdBlockThreadEnabled) {
                            getMdBlockThreadEnabled = false;
                            cgiMdBlockGet();
                        } else if (clearPrivacyMaskThreadEnabled) {
                            clearPrivacyMaskThreadEnabled = false;
                            cgiPrivacyMaskClear(clearPrivacyMaskId);
                        }

                        if(viewCircleChannel) {
                            // Integer division means the step happens once at least 2000 ms have
                            // passed since the step start.
                            if( ((System.currentTimeMillis() - startCircleMilliSec)/1000) >= 2) {
                                // Adding 2000 keeps a fixed cadence: a step noticed 2.4 s after
                                // the start moves the start to 2.0 s, so the next step is due at
                                // 4.0 s, not 4.4 s.
                                startCircleMilliSec += 2000;   // avoid to accumulate the time error

                                // select next channel
                                selectedJpegChannel = ++selectedJpegChannel % deviceJpegChannels;
                            }
                        }
                    } finally {
                        mdBlockThreadLock.unlock();
                    }

                    try {
                        // sleep is static, so this pauses the polling thread itself.
                        Thread.currentThread().sleep(500);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
		});

		mdBlockThread.start();

		// Composes and repaints every 31 ms, about 32 frames per second.
		scheduleRepaint(31);
	}

	/**
	 * Only copies the composed buffer to the screen; the composing is done by displayImage on the
	 * timer thread.
	 */
	@Override
	public void paint(Graphics g)
	{
	    if(true) {
            // Update image
            bufferImageLock.lock();
            try {
                g.drawImage(bufferImage, 0, 0, this);
            } finally {
                bufferImageLock.unlock();
            }

            gframeNum++;
        } else {
            g.clearRect(0, 0, dim.width, dim.height);

            if (displayMsgEnabled) {
                g.setColor(new Color(128, 255, 128));
                g.drawString(displayMsgString, 25, 20);
            }
            else {
                g.setColor(new Color(128, 255, 128));
            }
            gframeNum++;
        }
	}

	/**
	 * Calling paint directly skips the default update, which clears the area first and would make
	 * the video flicker.
	 */
	@Override
	public void update(Graphics g)
	{
		paint(g);
    }

	/**
	 * Only a real size change does work; the grids and layout tables are rescaled under
	 * bufferImageLock so displayImage never draws with half-updated geometry.
	 */
	@Override
    public void resize(int w,int h)
    {
        dim = getSize();
        if(dim.width != w || dim.height != h) {
            super.resize(w, h);
	        bufferImageLock.lock();
            try {
                // Size is read again after super.resize so dim matches what the component now
                // reports.
                dim = getSize();

                if (gridline != null)
                    gridline.resize(w, h);

                if (privacymask != null)
                    privacymask.resize(w, h);

                if (imageCoor != null)
                    imageCoor.resize(w, h);

                if (singleCoor != null)
                    singleCoor.resize(w, h);

                if (singleResizeCoor != null)
                    singleResizeCoor.resize(w, h);

            } finally {
                bufferImageLock.unlock();
            }

        }
    }

	/**
	 * Overridden to only log, so a setSize call does not change the applet size; size changes go
	 * through resize.
	 */
	@Override
    public void setSize(int w,int h)
    {
        System.out.println("[setSize] w = " + w + " h = " +  h);
    }

	@Override
	public void start()
	{
        // A second start() while the first thread reference is still held creates no new thread.
        if(socketThread == null) {
			socketThread = new Thread(this);
			socketThread.start();
		}
	}

	/**
	 * Clears each image and volume thread's running flag and closes each image thread's input
	 * stream, then drops the arrays so displayImage returns early on later ticks.
	 */
	@Override
	public void stop()
	{
        System.out.println("stop all...");

        if (mdBlockThread != null)
        {
            mdBlockThread = null;
        }

        // stop cgi get image thread
        if (cgiGetImageThread != null)
        {
            for (int i=0; i<deviceJpegChannels; i++)
            {
                if (cgiGetImageThread[i] != null)
                {
                    System.out.println("delete " + cgiGetImageThread[i].getName() + " ...");
                    cgiGetImageThread[i].running = false;

                    try
                    {
                        if (cgiGetImageThread[i].serverInStream != null)
                        {
                            cgiGetImageThread[i].serverInStream.close();
                            cgiGetImageThread[i].serverInStream = null;
                        }
                    }
                    catch (IOException e)
                    {
                        // A failed close is only logged; the slot is still cleared below.
                        e.printStackTrace();
                    }

                    cgiGetImageThread[i] = null;
                }
            }

            cgiGetImageThread = null;
        }

        // stop audio in thread
		if (cgiAudioInThread != null) {
			for (int i = 0; i < deviceJpegChannels; i++) {
				if (cgiAudioInThread[i] != null) {
					cgiAudioInThread[i].running = false;
					cgiAudioInThread[i] = null;
				}
			}
			cgiAudioInThread = null;
		}

        if (socketThread != null)
        {
            socketThread = null;
        }
	}

	@Override
	public void destroy()
	{
		System.out.println("destroy");
		gridline = null;
        privacymask = null;
	}

	/**
	 * Builds one frame in the buffer from the latest image of each stream thread, in this order:
	 * gray background, video cells, selection border, editing overlay, floating message, then the
	 * drag preview on top. It returns without drawing until run() has set frameNum, the layout and
	 * the thread array.
	 */
	public void displayImage()
    {
        if(frameNum < 0) return;

        if (imageCoor == null) return;

        if (cgiGetImageThread == null) return;

        bufferImageLock.lock();
        try {
            int x = 0;
            int y = 0;
            int width  = dim.width;
            int height = dim.height;
            int ch;
            int z;

            Color oldColor = bufferGraphics.getColor();

            bufferGraphics.clearRect(0, 0, dim.width, dim.height);

            // Background
            bufferGraphics.setColor(Color.GRAY);
            bufferGraphics.fillRect(x, y, dim.width, dim.height);

            // In carousel mode a channel with no thread or no image yet is skipped, one channel
            // per frame, so the view moves on instead of showing black.
            if (viewCircleChannel) {
                    if( (cgiGetImageThread[selectedJpegChannel] == null) ||
                            (cgiGetImageThread[selectedJpegChannel].readImage == null) ) {
                        selectedJpegChannel = ++selectedJpegChannel % deviceJpegChannels;
                    }
            }


            if (!viewSingleChannel) {

                // Grid view draws every channel into its own cell of imageCoor, plus volume bars
                // when the audio overlay is on.
                for (ch = 0; ch < deviceJpegChannels; ch++)
                {
                    drawVideoRect(cgiGetImageThread[ch], imageCoor, ch);

                    if ((cgiAudioInThread != null) && (audioInUIEnabled)) {
                        drawAudioRect(cgiAudioInThread[ch], imageCoor, ch);
                    }
                }

                // Cells past the last channel get a null thread and are drawn black; 5 channels in
                // a 3 by 3 grid leave cells 5 to 8 empty.
                for (z = deviceJpegChannels; z < zones; z++)
                {
                    drawVideoRect(null, imageCoor, z);
                }

                // draw borders if multi zones view ( select channel )
                if ((deviceJpegChannels > 1) && (selectedJpegChannel < deviceJpegChannels))
                {
                    // draw selected channel outer border
                    bufferGraphics.setColor(Color.RED);
                    // The red frame encloses title and video one pixel outside the cell and is
                    // drawn only when there is more than one channel.
                    bufferGraphics.drawRect(imageCoor.title[selectedJpegChannel].x - 1,
                            imageCoor.title[selectedJpegChannel].y - 1,
                            imageCoor.title[selectedJpegChannel].width + 1,
                            imageCoor.title[selectedJpegChannel].height + imageCoor.zone[selectedJpegChannel].height + 1);
                }
            } else {
                // single zone view ( select channel )

                // determine the view angle / view crop / view fill
                Rectangle zone0 = singleCoor.zone[0];

                // Ratios of image size to cell size decide the fit; a 320 by 240 image in a 640 by
                // 480 cell gives 0.5 for both, so the image is drawn at its own size and centered.
                double widthRatio = (double)cgiGetImageThread[selectedJpegChannel].readImageWidth / (double)zone0.width;
                double heightRatio = (double)cgiGetImageThread[selectedJpegChannel].readImageHeight / (double)zone0.height;

                if ((widthRatio < 1.0) && (heightRatio < 1.0)) {    // image size smaller then zone size
                    // 影像小於區域時，將 singleResizeCoor.zone[0] 置中並縮為影像大小
                    singleResizeCoor.zone[0].x += (singleResizeCoor.zone[0].width - cgiGetImageThread[selectedJpegChannel].readImageWidth) / 2;
                    // singleResizeCoor is changed in place: with the numbers above x moves by
                    // (640-320)/2 = 160 and y by 120. On later frames the width already equals the
                    // image width, so the offset adds zero.
                    singleResizeCoor.zone[0].y += (singleResizeCoor.zone[0].height - cgiGetImageThread[selectedJpegChannel].readImageHeight) / 2;

                    singleResizeCoor.zone[0].width = cgiGetImageThread[selectedJpegChannel].readImageWidth;
                    singleResizeCoor.zone[0].height  = cgiGetImageThread[selectedJpegChannel].readImageHeight;

                    // 清除背景畫面
                    bufferGraphics.setColor(Color.BLACK);

                    // Fills the whole cell black so the margin around the smaller centered image
                    // is not left gray.
                    bufferGraphics.fillRect(zone0.x,
                            zone0.y,
                            zone0.width,
                            zone0.height);

                    drawVideoRect(cgiGetImageThread[selectedJpegChannel], singleResizeCoor, 0);
                }
                else {
                    // An image at least as large as the cell in one dimension is scaled to fill
                    // the cell, which can change its aspect.
                    drawVideoRect(cgiGetImageThread[selectedJpegChannel], singleCoor, 0);
                }

                // Volume bars use the full single cell regardless of which layout the image used.
                if ((cgiAudioInThread != null) && (audioInUIEnabled)) {
                    drawAudioRect(cgiAudioInThread[selectedJpegChannel], singleCoor, 0);
                }
            }

            // Grids
            if (motionUIEnabled) {
                // Equal source and destination rectangles copy the top-left dim region of the grid
                // images unscaled: first the filled cells, then the lines.
                bufferGraphics.drawImage(gridline.zoneImage, x, y, dim.width, dim.height, x, y, dim.width, dim.height, null);
                bufferGraphics.drawImage(gridline.gridlineImage, x, y, dim.width, dim.height, x, y, dim.width, dim.height, null);
                if (drawCurrentCursorRectEnabled && showCurrentCursorRect) {
                    bufferGraphics.setColor(currentCursorRectColor);
                    bufferGraphics.fillRect(currentCursorRect.x, currentCursorRect.y, currentCursorRect.width, currentCursorRect.height);
                }
            } else if (privacyMaskUIEnabled) {
                // The privacy overlay draws only when the motion overlay is off.
                bufferGraphics.drawImage(privacymask.zoneImage, x, y, dim.width, dim.height, x, y, dim.width, dim.height, null);
                bufferGraphics.drawImage(privacymask.gridlineImage, x, y, dim.width, dim.height, x, y, dim.width, dim.height, null);
                if (drawCurrentCursorRectEnabled && showCurrentCursorRect) {
                    bufferGraphics.setColor(currentCursorRectColor);
                    bufferGraphics.fillRect(currentCursorRect.x, currentCursorRect.y, currentCursorRect.width, currentCursorRect.height);
                }
            }

            // floating message
            if (displayMsgEnabled)
            {
                // The box starts at x 20 with its top at baseline 20 minus ascent and is 10 pixels
                // wider than the text, which is drawn at x 25, leaving 5 pixels on each side.
                FontMetrics fontmetrics = bufferGraphics.getFontMetrics();

                bufferGraphics.setColor(new Color(0, 0, 0));
                bufferGraphics.fillRect(20, 20 - fontmetrics.getAscent(), fontmetrics.stringWidth(displayMsgString) + 10, fontmetrics.getHeight());

                bufferGraphics.setColor(new Color(128, 255, 128));
                bufferGraphics.drawRect(20, 20 - fontmetrics.getAscent(), fontmetrics.stringWidth(displayMsgString) + 10, fontmetrics.getHeight());
                bufferGraphics.drawString(displayMsgString, 25, 20);
            }

            // show fps, frame no.
            if (false)
            {
                frameNum++;
                // Calculate fps
                double fps = 0.0;

                fps = 1000.0 * frameNum / (System.currentTimeMillis() - startMilliSec);

                DecimalFormat dFormat;

                if (fps > 1)
                {
                    dFormat = new DecimalFormat("0.0");
                }
                else
                {
                    dFormat = new DecimalFormat("0.00");
                }

                String FrameString = dFormat.format(fps);
                int drawTextOffset = 60;
                Point FrameRatePoint = new Point(20, dim.height-drawTextOffset-40);
                Point FrameNumberPoint = new Point(20, dim.height-drawTextOffset-20);
                String FrameRateString = "Frame refresh rate : " + FrameString;
                String FrameNumberString = "Frame number : " + frameNum;

                bufferGraphics.setColor(Color.white);
                bufferGraphics.drawString(FrameRateString, FrameRatePoint.x-1, FrameRatePoint.y);
                bufferGraphics.drawString(FrameRateString, FrameRatePoint.x+1, FrameRatePoint.y);
                bufferGraphics.drawString(FrameRateString, FrameRatePoint.x, FrameRatePoint.y-1);
                bufferGraphics.drawString(FrameRateString, FrameRatePoint.x, FrameRatePoint.y+1);

                bufferGraphics.drawString(FrameNumberString, FrameNumberPoint.x-1, FrameNumberPoint.y);
                bufferGraphics.drawString(FrameNumberString, FrameNumberPoint.x+1, FrameNumberPoint.y);
                bufferGraphics.drawString(FrameNumberString, FrameNumberPoint.x, FrameNumberPoint.y-1);
                bufferGraphics.drawString(FrameNumberString, FrameNumberPoint.x, FrameNumberPoint.y+1);

                bufferGraphics.setColor(new Color(255, 0, 255));
                bufferGraphics.drawString("Frame refresh rate : " + FrameString, FrameRatePoint.x, FrameRatePoint.y);
                bufferGraphics.drawString("Frame number : " + frameNum, FrameNumberPoint.x, FrameNumberPoint.y);
            }

            // The drag preview is drawn last so it sits above the grid and the message.
            if (motionUIEnabled && drawDraggedRectEnabled && draggingRect)
            {
                drawDraggedRect(gridline, ptMousePressedX, ptMousePressedY, ptMouseDraggedX, ptMouseDraggedY);
            }

            if (privacyMaskUIEnabled && drawDraggedRectEnabled && draggingRect)
            {
                drawDraggedRect(privacymask, ptMousePressedX, ptMousePressedY, ptMouseDraggedX, ptMouseDraggedY);
            }

            // Restores the color taken at the start, so the next frame begins from the same
            // graphics state.
            bufferGraphics.setColor(oldColor);

        } finally {
            bufferImageLock.unlock();
        }
	}

	/**
	 * Draws one layout cell: the thread's latest image scaled to the zone or a black fill, then
	 * the title bar with the thread's stamp, the F2 resolution and rate line, and the "CH n"
	 * carousel label. A null thread gives a black cell with an empty title bar.
	 */
	public void drawVideoRect(LilinGetImageThread cgiGetImageThread, ImageTable imageCoor, int ch)
    {
        // Returns when ch exceeds the layout's cell count, column times row.
        if (ch > imageCoor.column*imageCoor.row) {
            return;
        }

        Rectangle t = imageCoor.title[ch];   // title area
        Rectangle z = imageCoor.zone[ch];   // zone area

        // Draw Image
        if ((cgiGetImageThread != null) && (cgiGetImageThread.readImage != null))
        {
            // drawImage with a width and height scales the image to the zone.
            bufferGraphics.drawImage(cgiGetImageThread.readImage, z.x, z.y, z.width, z.height, null);
        }
        else
        {
            bufferGraphics.setColor(Color.BLACK);
            bufferGraphics.fillRect(z.x, z.y, z.width, z.height);
        }

        // The bar is drawn only when the layout gives the title rectangle a height above zero.
        if (t.height > 0)
        {
            // Draw Title
            bufferGraphics.setColor(Color.BLACK);
            bufferGraphics.fillRect(t.x, t.y, t.width, t.height);

            if (cgiGetImageThread != null)
            {
                // Draw Text
                Font oldFont = bufferGraphics.getFont();
                // Title text uses an 11-point copy of the current font, restored afterwards so
                // later drawing is unaffected.
                Font font = oldFont.deriveFont(11.0f);
                bufferGraphics.setFont(font);

                FontMetrics fontmetrics = bufferGraphics.getFontMetrics();
                String s = cgiGetImageThread.stamp;

                bufferGraphics.setColor(Color.WHITE);
                bufferGraphics.drawString(s, t.x + 2, t.y + fontmetrics.getAscent());

                bufferGraphics.setFont(oldFont);
            }
        }

        // Hardware Info Message
        if (pressF2)
        {
            if (cgiGetImageThread != null)
            {
                Font oldFont = bufferGraphics.getFont();
                Font font = null;
                // Picks the first size whose line height reaches a fifteenth of the zone height; a
                // 450-pixel zone asks for at least 30 pixels.
                font = oldFont.deriveFont((float) chooseF2FontSize(z.height/15));

                bufferGraphics.setFont(font);

                FontMetrics fontmetrics = bufferGraphics.getFontMetrics();

                String s = "";

                // The line stays empty until the thread has counted a frame, so no size is shown
                // before the first image.
                if (cgiGetImageThread.frameNum != 0)
                {
                    s = ""+cgiGetImageThread.readImageWidth+" X "+cgiGetImageThread.readImageHeight
                            +"  "+cgiGetImageThread.rate+" fps";
                }

                int x = 0;
                int y = 0;
                int w = 80;

                int w1 = fontmetrics.stringWidth(s);

                // Right-aligns the text against at least 80 pixels of width with a 10-pixel
                // margin, clamped to 10 from the left: a 640-wide zone with 120-pixel text gives x
                // = 640-120-10 = 510.
                x = z.width - (w1 > w ? w1 : w) - 10;
                x = (x < 10) ? 10 : x;
                y = z.y + fontmetrics.getAscent() + fontmetrics.getLeading();

                bufferGraphics.setColor(Color.WHITE);
                // Four one-pixel offset copies in white make an outline, then the text is drawn in
                // the info blue on top so it reads over any image.
                bufferGraphics.drawString(s, x-1+z.x, y);
                bufferGraphics.drawString(s, x+1+z.x, y);
                bufferGraphics.drawString(s, x+z.x, y-1);
                bufferGraphics.drawString(s, x+z.x, y+1);

                bufferGraphics.setColor(infoColor);
                bufferGraphics.drawString(s, x+z.x, y);

                bufferGraphics.setFont(oldFont);
            }
        }

        // Multi Channel
        if (viewCircleChannel)
        {
                Font oldFont = bufferGraphics.getFont();
                Font font = null;
                // Bold label sized to a twelfth of the zone height, drawn 20 pixels in from the
                // zone's left edge.
                font = oldFont.deriveFont(Font.BOLD, chooseF2FontSize(z.height/12));

                bufferGraphics.setFont(font);

                FontMetrics fontmetrics = bufferGraphics.getFontMetrics();
                String s = "";

                // Shows the channel number counted from 1, so index 0 reads "CH 1".
                s = "CH "+ (selectedJpegChannel+1);

                int x = 0;
                int y = 0;
                int w = 20;

                x = z.x + w;
                y = z.y + fontmetrics.getAscent() + fontmetrics.getLeading();

                bufferGraphics.setColor(Color.WHITE);
                bufferGraphics.drawString(s, x-1, y);
                bufferGraphics.drawString(s, x+1, y);
                bufferGraphics.drawString(s, x, y-1);
                bufferGraphics.drawString(s, x, y+1);

                bufferGraphics.setColor(infoColor);
                bufferGraphics.drawString(s, x, y);

                bufferGraphics.setFont(oldFont);
            }

    }

	/**
	 * Returns the smallest even size from 10 to 62 whose line height, using the current font, is
	 * at least compareHeight. If none reaches it the loop exits with size 64, and a compareHeight
	 * of zero or less returns 10.
	 */
	public int chooseF2FontSize(int compareHeight)
	{
		Font oldFont = bufferGraphics.getFont();
		FontMetrics fontMetrics;

		int size = 10;

		Font font = null;

		for (size = 10;size <= 62;size += 2)
		{
			font = oldFont.deriveFont((float) size);
			// Measuring the derived font does not change the font set on bufferGraphics.
			fontMetrics = bufferGraphics.getFontMetrics(font);

			if (fontMetrics.getHeight() >= compareHeight) break;
		}

		return size;
	}

	/**
	 * Draws a row of volume blocks for one channel into the layout's audio block rectangles; each
	 * block gets a black border blockborder pixels thick and is filled green or red when the
	 * volume reaches it.
	 */
	public void drawAudioRect(LilinAudioInThread cgiAudioInThread, ImageTable imageCoor, int ch)
	{
		int b;

		if (ch > imageCoor.column * imageCoor.row) {
			return;
		}

		Rectangle a = imageCoor.audio[ch];   // audio area
		Rectangle ab[] = imageCoor.audioblock[ch];   // audio block area

		int count = imageCoor.blockcount;
		int border = imageCoor.blockborder;

		// A missing thread or a negative reading draws nothing at all, not even the empty
		// outlines.
		if ((cgiAudioInThread == null) ||(cgiAudioInThread.readAudioInVolumn < 0))
		{
			return;
		}

		// draw audio volumn icons
		int volumn = cgiAudioInThread.readAudioInVolumn;
		// Rounds up to whole tens, so volume 0 fills no block, 1 to 10 fill one, 35 fills four and
		// 100 fills ten.
		int vcount = (volumn + 9) / 10;

		for (b = 0; b < count; b++) {

			bufferGraphics.setColor(Color.BLACK);
			int i;
			// The border is drawn as nested one-pixel rectangles, each inset one pixel further, up
			// to the border width.
			for (i = 0; i < border; i++) {
				bufferGraphics.drawRect(ab[b].x + i,
						ab[b].y + i,
						ab[b].width - 2 * i - 1,
						ab[b].height - 2 * i - 1);
			}

			// With threshold 30 and volume 45, blocks 3 and 4 (values 40 and 50) are red and the
			// three lower filled blocks stay green.
			if (audioVolumnDetectionEnable && (volumn > audioVolumnDetectionThreshold) && ((b+1)*10 > audioVolumnDetectionThreshold)) {
				bufferGraphics.setColor(Color.RED);
			} else {
				bufferGraphics.setColor(Color.GREEN);
			}

			// Filled blocks are inset by the border so the outline stays visible.
			if (b < vcount) {
				bufferGraphics.fillRect(ab[b].x + border,
						ab[b].y + border,
						ab[b].width - 2 * border,
						ab[b].height - 2 * border);
			}
		}
	}

	/**
	 * Waits for connection data, queries the device, checks its MAC prefix, builds the layout and
	 * starts the stream threads for the reported device type, then idles while running stays true.
	 */
	@Override
	public void run()
	{
        // In JavaScript mode no parameter set usingDataFromPara, so the thread blocks until
        // ConnectVideo sets it and notifies; the while loop rechecks the flag after each wake-up.
        if (!usingDataFromPara)
        {
            System.out.println("waiting for javascript ...");
            synchronized(waitConnectVideoObj)
            {
                try
                {
                    while (!usingDataFromPara)
                        waitConnectVideoObj.wait();
                }
                catch (InterruptedException e)
                {
                    // An interrupt only logs and falls through to the device query with whatever
                    // settings are present.
                    System.out.println(e);
                }
            }
        }

		// Server data
		System.out.println("main process thread start");

		System.out.println("retrieving server data ...");
		// get device information
		cgiServer();
		// The query has filled deviceMAC, deviceType and deviceJpegChannels; a reply without a MAC
		// line leaves deviceMAC null and the check below fails.
		System.out.println("server data got");

        // check if device MAC address is begin with "00:0F:FC:*"
        if ((deviceMAC != null) && (deviceMAC.matches("^00.0F.FC.*")))
        {
            // Motion block data is loaded into the grid only for "IPCam"; the other types start
            // with whatever the grid already holds.
            if (deviceType.compareTo("IPCam") == 0) {
                // motion block data
                System.out.println("retrieving motion block data ...");
                // This get runs on this thread directly, without taking the poller lock.
                cgiMdBlockGet();

                gridline.setMotionzoneByMdBlockStr(mdBlockStr);
                System.out.println("motion block data got");
            }

			startMilliSec = System.currentTimeMillis();

            // image channel
            singleCoor = new ImageTable(dim.width, dim.height, 1, 1, 1, 1, 16);
            singleResizeCoor = new ImageTable(dim.width, dim.height, 1, 1, 1, 1, 16);

            if (deviceType.compareTo("DVR") == 0) {
            	System.out.println("DVR start");
                Graphics g = getGraphics();
                FontMetrics fontMetrics = g.getFontMetrics();

                // n is the side of the smallest square grid that holds all channels: 1 gives 1, 4
                // gives 2, 5 and 9 give 3, 10 gives 4.
                int n = (int)Math.sqrt(deviceJpegChannels - 1) + 1;

                zones = n * n;

                imageCoor = new ImageTable(dim.width, dim.height, n, n, 1, 1, 16);

                cgiGetImageThread = new LilinGetImageThread[deviceJpegChannels];

                // image data
                frameNum = 0;

                // start get image threads
                for (int ch=0; ch<deviceJpegChannels; ch++)
                {
                    // Each channel thread gets the base command with a two-digit suffix, such as
                    // videoCgi plus "07" for channel 7.
                    cgiGetImageThread[ch] = new LilinGetImageThread(this, account, password, serverHost, serverPort, videoCgi+String.format("%02d", ch));
                    cgiGetImageThread[ch].start();
                }
            }
            else if (deviceType.compareTo("CMX") == 0) {
			System.out.println("CMX start");
                // Renamed so the double-click handlers, which test for "DVR", work for this type
                // too.
                deviceType = "DVR";

                // For CMX the channel count comes from the "channels" parameter and defaults to 1,
                // replacing the value from the server reply.
                String Channels = getParameter("channels");

                if (Channels != null) { // using data from paramter section
                    deviceJpegChannels = Integer.parseInt(Channels);
                } else {
                    deviceJpegChannels = 1;
                }

                int n = (int)Math.sqrt(deviceJpegChannels - 1) + 1;
                zones = n * n;

                imageCoor = new ImageTable(dim.width, dim.height, n, n, 1, 1, 16);

                cgiGetImageThread = new LilinGetImageThread[deviceJpegChannels];

                // image data
                frameNum = 0;

                // start get image threads
                for (int ch=0; ch<deviceJpegChannels; ch++)
                {
                    cgiGetImageThread[ch] = new LilinGetImageThread(this, account, password, serverHost, serverPort, videoCgi+String.format("%02d", ch));
                    cgiGetImageThread[ch].start();
                }
            }
            else if (deviceType.compareTo("NVR") == 0) {
				System.out.println("NVR start");
                // NVR and the default camera type get a single-cell layout and one image thread
                // using the command unchanged.
                imageCoor = new ImageTable(dim.width, dim.height, 1, 1, 1, 0, 0);

                cgiGetImageThread = new LilinGetImageThread[1];

                cgiGetImageThread[0] = new LilinGetImageThread(this, account, password, serverHost, serverPort, videoCgi);
                cgiGetImageThread[0].start();

                // image data
                frameNum = 0;
            }
            else {   // default: IPCam
				System.out.println("IPCam start");
                imageCoor = new ImageTable(dim.width, dim.height, 1, 1, 1, 0, 0);

                cgiGetImageThread = new LilinGetImageThread[1];

                cgiGetImageThread[0] = new LilinGetImageThread(this, account, password, serverHost, serverPort, videoCgi);
                cgiGetImageThread[0].start();

				// Only the camera type gets a volume thread, using the "getvolume" command.
				cgiAudioInThread = new LilinAudioInThread[1];

				cgiAudioInThread[0] = new LilinAudioInThread(this, account, password, serverHost, serverPort, "getvolume");
				cgiAudioInThread[0].start();

                // image data
                frameNum = 0;
            }

			// Keeps this thread alive; the stream threads and the timer do the work.
			while (running)
			{
				try {
					Thread.currentThread().sleep(33);  // about 30 fps
				}
				catch (InterruptedException e) {
					System.out.println(e);
				}

			}
		}
		else
		{
			// Devices that fail the MAC check get no layout and no stream threads, so displayImage
			// keeps returning without drawing.
			System.out.println("bye-bye! you are not my friend.");
		}
	}

	/**
	 * Shows s as a floating message for 3 seconds. Each call counts up and its own timer counts
	 * down, so overlapping messages hide only with the last: calls at 0 s and 2 s leave the count
	 * at 1 at 3 s, and the text disappears at 5 s.
	 */
	private void displayMsg(String s)
	{
		displayMsgEnabled = true;
		displayMsgString = s;

		Timer timer1 = new Timer();

		TimerTask task1 = new TimerTask()
		{
			public void run()
			{
				timerLock.lock();
				try{
					timerCount--;
				}finally{
					timerLock.unlock();
				}

                // Cancelling the one-shot timer ends its background thread after the task.
                timer1.cancel();

				if (timerCount == 0)
				{
					displayMsgEnabled = false;
				}
			}
		};

		timerLock.lock();
		try{
			timerCount++;
		}finally{
			timerLock.unlock();
		}

        timer1.schedule(task1, 3000);
	}

	// Composes a basic HTTP request message given the resource and host
	public String composeRequest(String host, String resource, String authorization)
	{
		// A StringBuffer for producing reasonably efficient string
		// concatenation
		StringBuffer retval = new StringBuffer();

		// Builds an HTTP/1.1 GET with CRLF line ends; for resource "/server" and host "cam:80" it
		// gives "GET /server HTTP/1.1", the Accept, User-Agent, Host and Keep-Alive lines, an
		// optional Authorization line, then an empty line that ends the headers. The resource is
		// sent as given, with no URL encoding.
		retval.append("GET " + resource + " HTTP/1.1\r\n");
		retval.append("Accept: */*\r\n");
		retval.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)\r\n");
		retval.append("Host: " + host + "\r\n");
		retval.append("Connection: Keep-Alive\r\n");

		// The header is left out for null or empty credentials, so devices without login get plain
		// requests.
		if ((authorization != null) && (!authorization.isEmpty())) {
			retval.append("Authorization: Basic " + authorization + "\r\n");
		}

		// Blank line to signal end of message
    	retval.append("\r\n");

    	return retval.toString();
    }

	/**
	 * Reads one line and returns its status code, or 500 when the line does not look like an HTTP
	 * status line; for "HTTP/1.1 204 No Content" group 2 is "204". The stream is left at the first
	 * header line.
	 */
	public int getStatusCode(InputStream inStr) throws IOException
	{
		int retval = 500;   // default

		// read the status line
		String firstLine = null;

		firstLine = readLine(inStr, 0);

		Pattern p = Pattern.compile("HTTP/([^ ]*) ([^ ]*) (.*)");   // HTTP/protocol code message

		Matcher m = p.matcher(firstLine);

		if (m.find())
		{
			// A non-numeric second field throws NumberFormatException out of this method.
			retval = Integer.parseInt(m.group(2));   //get HTTP status
		}

		return retval;
	}

	/**
	 * With a non-zero contentLength it reads exactly that many bytes; with zero it reads up to and
	 * including the first LF byte or until end of stream. The text keeps its CR LF, which callers
	 * use to spot the blank "\r\n" line ending the headers and to count body bytes by length.
	 * Bytes are decoded with the platform default charset.
	 */
	private static String readLine(InputStream is, int contentLength) throws IOException
	{
		ArrayList<Byte> lineByte = new ArrayList<Byte>();
		byte readByte;
		int total = 0;
		if (contentLength != 0)
		{
			do {
				// read() returns an int from 0 to 255 or -1; the cast to byte keeps only the low
				// eight bits.
				readByte = (byte) is.read();
				lineByte.add(readByte);

				total += 1;

			} while (total < contentLength) ;
		}
		else {
			do {
				readByte = (byte) is.read();

				// Stops at end of stream without adding anything, so a closed connection returns
				// the text read so far, possibly empty.
				if (readByte == -1) {
					break;
				}

				lineByte.add(readByte);

				total += 1;

			} while (readByte != 10);   // \n
		}

		byte[] ret = new byte[lineByte.size()];

		for(int i = 0 ; i < lineByte.size() ; i++)
		{
			ret[i] = lineByte.get(i);
		}

		lineByte.clear();

		return new String(ret);
	}

    // start Get Image
    public boolean ConnectVideo(String urlStr)
    {
        boolean retval = false;
        System.out.println("hello javascript");

        Pattern p = Pattern.compile("http://(?:([^:@]*)(?::([^:@]*))?(?::(\\d+))?@)?([^/:]+)(?::(\\d+))?/(.+)"); // user:password@host:port/cgi_command
        Matcher m = p.matcher(urlStr);

        // A pattern with six capturing groups always reports groupCount 6, so find() decides the
        // outcome.
        if (m.find() && (m.groupCount() == 6))
        {
            account = m.group(1);

            if (account == null)
            {
                account = "";
            }

            password = m.group(2);

            if (password == null)
            {
                password = "";
            }

            serverHost = m.group(4);

            if (m.group(5) != null)
            {
                serverPort = Integer.parseInt(m.group(5));
            }
            else
            {
                // Without an explicit port the http default 80 is used, unlike init, which falls
                // back to the code base port.
                serverPort = 80;
            }

            // The command is stored without its leading slash.
            videoCgi = m.group(6);

            if (account.isEmpty())
            {
                authorization = "";
            }
            else
            {
                // base64 encoder
                Base64 base = new Base64();
                authorization = base.Base64EncodeString(account + ":" + password);
            }

            retval = true;

            // start connectServer
            synchronized(waitConnectVideoObj)
            {
                // The flag is set inside the monitor so the waiting run() sees it when woken; if
                // run() is not waiting yet, its while check finds the flag already set.
                usingDataFromPara = true;
                waitConnectVideoObj.notify();
            }
        }

        return retval;
    }

    /**
     * Editing overlays are offered only in grid view; the call is ignored in single-channel view.
     */
    public void EnableMotionUI()
    {
        if (!viewSingleChannel) {
			motionUIEnabled = true;
        }
    }

	public void DisableMotioinUI()
	{
		motionUIEnabled = false;
	}

    /**
     * Queues the current motion grid for upload; the poller sends it on its next pass, within
     * about 500 ms.
     */
    public void UpdateMotionUI()
    {
        if (motionUIEnabled) {
			mdBlockThreadLock.lock();
			try {
                setMdBlockThreadEnabled = true;
            } finally {
                mdBlockThreadLock.unlock();
            }
        }
    }

	/**
	 * Clears only the local grid; the device keeps its zones until UpdateMotionUI sends the grid.
	 */
	public void CleanMotionGrid()
	{
		if (motionUIEnabled)
		{
			gridline.clearMotionzone();
		}
	}

	/**
	 * Same toggle as releasing F2.
	 */
	public void ShowHwInfo()
	{
		pressF2 = !pressF2;
	}

	public void EnablePrivacyMaskUI()
	{
        if (!viewSingleChannel) {
			privacyMaskUIEnabled = true;
        }
	}

	public void DisablePrivacyMaskUI()
	{
		privacyMaskUIEnabled = false;
	}

	/**
	 * Takes effect on the next mask drag; no request is sent here.
	 */
	public void SetPrivacyMaskUI(int id)
	{
        privacyMaskId = id;
    }

	/**
	 * Queues a clear for this id on the poller; ignored unless the privacy overlay is on.
	 */
	public void CleanPrivacyMask(int id)
	{
		if (privacyMaskUIEnabled)
		{
			mdBlockThreadLock.lock();
            try {
                clearPrivacyMaskId = id;
				clearPrivacyMaskThreadEnabled = true;
            } finally {
                mdBlockThreadLock.unlock();
            }
		}
	}

	public void EnableAudioInUI()
	{
		audioInUIEnabled = true;
	}

	public void DisableAudioInUI()
	{
		audioInUIEnabled = false;
	}

	public void SetAudioVolumnDetectionThreshold(int threshold)
    {
        audioVolumnDetectionThreshold = threshold;
    }

    public void EnableAudioVolumnDetection()
    {
        audioVolumnDetectionEnable = true;
    }

    public void DisableAudioVolumnDetection()
    {
        audioVolumnDetectionEnable = false;
    }

    /**
     * Installs key, motion and button listeners. Left drags add cells and right drags remove them
     * in the motion grid, left drags in the privacy overlay send a mask at once, and double-clicks
     * on a DVR switch between grid, single view and carousel.
     */
    public void setupListener() {

        // Keeps the cursor in use now so a finished drag can restore it.
        m_cursorDefault = this.getCursor();
        m_cursorHand = new java.awt.Cursor(Cursor.HAND_CURSOR);

        addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                // Acting on release means holding F2 down toggles only once.
                if (evt.getKeyCode()== KeyEvent.VK_F2) {
                    pressF2 = !pressF2;
                }
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent evt) {
                int xx = evt.getX();
                int yy = evt.getY();

                if (!hasFocus()) {
                    // Focus is taken on any mouse movement so F2 works without a click first.
                    requestFocus();
                }

                // Tracks the cell under the pointer for the highlight; the motion overlay wins
                // when both are enabled.
                if (motionUIEnabled) {
                    showCurrentCursorRect = true;
                    currentCursorRect = gridline.getZoneDim(xx,yy);
                } else if (privacyMaskUIEnabled) {
                    showCurrentCursorRect = true;
                    currentCursorRect = privacymask.getZoneDim(xx,yy);
                }
            }
            public void mouseDragged(MouseEvent evt) {
                if (motionUIEnabled || privacyMaskUIEnabled) {
                    int xx = evt.getX();
                    int yy = evt.getY();
                    // getModifiers must equal one button mask exactly, so a drag with Shift or
                    // Ctrl held, or with two buttons, leaves the preview end unchanged.
                    switch (evt.getModifiers()) {
                    case InputEvent.BUTTON1_MASK:
                        ptMouseDraggedX = xx;
                        ptMouseDraggedY = yy;
                        break;
                    case InputEvent.BUTTON3_MASK:
                        ptMouseDraggedX = xx;
                        ptMouseDraggedY = yy;
                        break;
                    }
                }
            }
        });

        addMouseListener(new MouseAdapter() {

            public void mouseEntered(MouseEvent evt) {
                if (motionUIEnabled) {
                }
            }

            public void mouseExited(MouseEvent evt) {
                // Hides the highlight when the pointer leaves; mouseEntered does nothing.
                if (motionUIEnabled || privacyMaskUIEnabled) {
                    showCurrentCursorRect = false;
                }
            }

            public void mousePressed(MouseEvent evt) {
                int xx = evt.getX();
                int yy = evt.getY();
                switch(evt.getModifiers()) {
                    // A right press starts a removal drag only in the motion overlay; the privacy
                    // overlay has no removal.
                    case InputEvent.BUTTON3_MASK:
                        if (motionUIEnabled) {
                            setCursor(m_cursorHand);
                            draggingRect = true;
                            showCurrentCursorRect = false;
                            removeMotionzoneMode = true;

                            ptMousePressedX = xx;
                            ptMousePressedY = yy;
                            // The drag end starts at the press point, so a click without movement
                            // previews a single cell.
                            ptMouseDraggedX = xx;
                            ptMouseDraggedY = yy;
                        }

                        break;
                    case InputEvent.BUTTON1_MASK:
                        if (motionUIEnabled || privacyMaskUIEnabled) {
                            setCursor(m_cursorHand);
                            draggingRect = true;
                            showCurrentCursorRect = false;
                            setMotionzoneMode = true;

                            ptMousePressedX = xx;
                            ptMousePressedY = yy;
                            ptMouseDraggedX = xx;
                            ptMouseDraggedY = yy;
                        }

                        break;
                }
            }

            public void mouseReleased(MouseEvent evt) {
                int xx = evt.getX();
                int yy = evt.getY();
                switch(evt.getModifiers()) {
                    case InputEvent.BUTTON3_MASK:

                        if (motionUIEnabled) {
                            // Removal applies only if this drag was started by a right press.
                            if (draggingRect) {
                                setCursor(m_cursorDefault);
                                draggingRect = false;
                                showCurrentCursorRect = true;
                                removeMotionzoneMode = false;

                                ptMouseReleasedX = xx;
                                ptMouseReleasedY = yy;

                                gridline.removeMotionzone(ptMousePressedX,
                                        ptMousePressedY,
                                        ptMouseReleasedX,
                                        ptMouseReleasedY);
                            }
                        }

                        break;
                    case InputEvent.BUTTON1_MASK:

                        if (motionUIEnabled && draggingRect) {
                            setCursor(m_cursorDefault);
                            draggingRect = false;
                            showCurrentCursorRect = true;
                            setMotionzoneMode = false;

                            ptMouseReleasedX = xx;
                            ptMouseReleasedY = yy;

                            // Cells are set only locally here; UpdateMotionUI sends them later.
                            gridline.setMotionzone(ptMousePressedX,
                                    ptMousePressedY,
                                    ptMouseReleasedX,
                                    ptMouseReleasedY);
                        } else if (privacyMaskUIEnabled && draggingRect) {
                            setCursor(m_cursorDefault);
                            draggingRect = false;
                            showCurrentCursorRect = true;
                            setMotionzoneMode = false;

                            ptMouseReleasedX = xx;
                            ptMouseReleasedY = yy;

                            // Privacy mask edits are sent at once, on the event thread, then the
                            // local grid is cleared so each drag sends only its own rectangle
                            // under the current privacyMaskId.
                            privacymask.setMotionzone(ptMousePressedX,
                                    ptMousePressedY,
                                    ptMouseReleasedX,
                                    ptMouseReleasedY);

                            cgiPrivacyMaskSet();
                            privacymask.clearMotionzone();
                        }

                        // multi-channel
                        if (imageCoor != null)
                        if ((!viewSingleChannel)) {
                            // Any left release in grid view also selects the channel under the
                            // pointer; cells past the last channel are ignored.
                            int n=imageCoor.getZoneNum(xx,yy);
                            if (n < deviceJpegChannels) {
                                selectedJpegChannel = n;
                            }
                        }

                        break;
                }
            }

            public void mouseClicked(MouseEvent evt) {
                int xx = evt.getX();
                int yy = evt.getY();
                switch(evt.getModifiers()) {
                    case InputEvent.BUTTON3_MASK:
                        if (!motionUIEnabled && !privacyMaskUIEnabled) {
                            // A right double-click in single view toggles the carousel and
                            // restarts its timing from now; it applies only to "DVR" devices with
                            // neither overlay on.
                            if ((evt.getClickCount() == 2) && deviceType.compareTo("DVR") == 0) {
                                if (imageCoor != null) {
                                    if (viewSingleChannel) {
                                        if (viewCircleChannel) {
                                            viewCircleChannel = false;
                                        } else {
                                            viewCircleChannel = true;
                                            startCircleMilliSec = System.currentTimeMillis();
                                        }
                                    }
                                }
                            }
                        }

                        break;
                    case InputEvent.BUTTON1_MASK:
                        if (!motionUIEnabled && !privacyMaskUIEnabled) {

                            // A left double-click on a channel cell enters single view for it; in
                            // single view it returns to the grid and stops the carousel.
                            if ((evt.getClickCount() == 2) && deviceType.compareTo("DVR") == 0) {
                                if (imageCoor != null) {
                                    if (!viewSingleChannel) {
                                        int n=imageCoor.getZoneNum(xx,yy);
                                        if (n < deviceJpegChannels) {
                                            selectedJpegChannel = n;
                                            viewSingleChannel = true;
                                        }
                                    } else {
                                        viewSingleChannel = false;
                                        viewCircleChannel = false;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * Fills the press-to-drag rectangle snapped to grid cells by getZoneDim, red in add mode and
     * gray in remove mode; with neither mode set the current color of bufferGraphics is used.
     */
    public void drawDraggedRect(Grid g, int x1, int y1, int x2, int y2)
    {
        if (setMotionzoneMode) {
            bufferGraphics.setColor(onSelectColor);
        } else if (removeMotionzoneMode) {
            bufferGraphics.setColor(onDeSelectColor);
        }

        mouseDraggedRect = g.getZoneDim(x1,y1,x2,y2);
        bufferGraphics.fillRect(mouseDraggedRect.x,
                mouseDraggedRect.y,
                mouseDraggedRect.width,
                mouseDraggedRect.height);
    }

    /**
     * Runs displayImage and repaint on a timer thread, first at once and then every msInterval
     * milliseconds; Timer.schedule with a period keeps a fixed delay, so a slow frame shifts later
     * ones rather than bunching them.
     */
    private void scheduleRepaint(int msInterval)
    {
        Timer timer1 = new Timer();
        timer1.schedule(new TimerTask()
        {
            @Override
            public void run() {
                displayImage();
				repaint();
			}
        }, 0, msInterval);
    }

    /**
     * Fetches the motion block string over a fresh connection: sends GET /motion?cmd=get, reads
     * status and headers, then reads body lines until one starts with "mdBlock" and stores its
     * value in mdBlockStr. A non-200 status is only logged and parsing goes on.
     */
    private void cgiMdBlockGet() {
        Socket serverSock = null;
        InputStream inStr = null;
        OutputStream outStr = null;
        OutputStreamWriter oStr = null;

        try {
            serverSock = new Socket(serverHost, serverPort);
            inStr = serverSock.getInputStream();
            outStr = serverSock.getOutputStream();
            oStr = new OutputStreamWriter(outStr);

            int contentLen = 0;

            oStr.write(composeRequest(serverHost + ":" + serverPort, "/motion?cmd=get", authorization));

            oStr.flush();

            int statusCode = getStatusCode(inStr);

            if (statusCode != 200) {
                System.out.print("cgiMdBlockGet Error\r\n");
            }

            String lineStr = "";

            String value = "";
            String[] line;

            // read the headers
            do
            {
                // Headers are read until the bare "\r\n" line; the Content-Length value is kept to
                // bound the body loop.
                lineStr = readLine(inStr, 0);

                if (lineStr.startsWith("Content-Length")) {
                    line = lineStr.split(":");
                    value = line[1];

                    contentLen = Integer.parseInt(value.trim());
                }
            } while (!lineStr.equals("\r\n"));

            // read the body until the mdBlock line
            do
            {
                lineStr = readLine(inStr, 0);

                // Subtracting each line's length counts down the body; a 40-byte body of two
                // 20-byte lines reaches 0 after the second, ending the loop even without an
                // mdBlock line.
                contentLen -= lineStr.length();

                if (lineStr.startsWith("mdBlock")) {
                    line = lineStr.trim().split("=");

                    // A line "mdBlock=" splits to one element, so the stored value is an empty
                    // string.
                    if (line.length == 1) {
                        mdBlockStr = "";
                    } else {
                        mdBlockStr = line[1].trim();
                    }
                    break;
                }

            } while (contentLen > 0);

            if (outStr != null)
            {
                outStr.close();
            }

            if (inStr != null)
            {
                inStr.close();
            }

            if (serverSock != null)
            {
                serverSock.close();
            }

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            outStr = null;
            inStr = null;
            oStr = null;
            serverSock = null;
        }
    }

    /**
     * Uploads the current grid with GET /motion?cmd=set&mdBlock= followed by the grid string, then
     * reads the reply according to its status.
     */
    private void cgiMdBlockSet() {
        Socket serverSock = null;
        InputStream inStr = null;
        OutputStream outStr = null;
        OutputStreamWriter oStr = null;

        try {
            serverSock = new Socket(serverHost, serverPort);
            inStr = serverSock.getInputStream();
            outStr = serverSock.getOutputStream();
            oStr = new OutputStreamWriter(outStr);

            int contentLen = 0;

            oStr.write(composeRequest(serverHost + ":" + serverPort, "/motion?cmd=set&mdBlock="+gridline.getMotionzoneString(), authorization));

            oStr.flush();

            int statusCode = getStatusCode(inStr);

            String lineStr = "";

            String value = "";
            String[] line;

            switch (statusCode) {
                // A 200 reply has its headers and body drained before closing; a 204 has no body
                // to read; any other status is only logged.
                case 200:
                    // read the headers
                    do
                    {
                        lineStr = readLine(inStr, 0);

                        if (lineStr.startsWith("Content-Length")) {
                            line = lineStr.split(":");
                            value = line[1];

                            contentLen = Integer.parseInt(value.trim());
                        }
                    } while (!lineStr.equals("\r\n"));

                    // skip the body
                    do
                    {
                        lineStr = readLine(inStr, 0);

                        contentLen -= lineStr.length();

                    } while (contentLen > 0);
                    break;
                case 204:
                    break;
                default:
                    System.out.print("cgiMdBlockSet Error\r\n");
                    break;
            }

            if (outStr != null)
            {
                outStr.close();
            }

            if (inStr != null)
            {
                inStr.close();
            }

            if (serverSock != null)
            {
                serverSock.close();
            }

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            outStr = null;
            inStr = null;
            oStr = null;
            serverSock = null;
        }
    }

    /**
     * Reads device information from GET /server; body lines of the form "key = value" set
     * deviceMAC, deviceType and deviceJpegChannels, and other lines are ignored.
     */
    private void cgiServer() {
        Socket serverSock = null;
        InputStream inStr = null;
        OutputStream outStr = null;
        OutputStreamWriter oStr = null;

        try {
            serverSock = new Socket(serverHost, serverPort);
            inStr = serverSock.getInputStream();
            outStr = serverSock.getOutputStream();
            oStr = new OutputStreamWriter(outStr);

            int contentLen = 0;

            oStr.write(composeRequest(serverHost + ":" + serverPort, "/server", authorization));

            oStr.flush();

            int statusCode = getStatusCode(inStr);

            if (statusCode != 200) {
                System.out.print("cgiServer Error\r\n");
            }

            String lineStr = "";

            String value = "";
            String[] line;

            // read the headers
            do
            {
                lineStr = readLine(inStr, 0);

                if (lineStr.startsWith("Content-Length")) {
                    line = lineStr.split(":");
                    value = line[1];

                    contentLen = Integer.parseInt(value.trim());
                }
            } while (!lineStr.equals("\r\n"));

            // read the device information
            do
            {
                lineStr = readLine(inStr, 0);

                contentLen -= lineStr.length();

                // The length is taken before trimming so CR LF counts toward Content-Length, while
                // trimming lets indented keys match.
                lineStr = lineStr.trim();

                if (lineStr.startsWith("MAC address")) {
                    line = lineStr.split("=");

                    // Uppercasing makes the prefix check in run() ignore the case of the hex
                    // letters.
                    deviceMAC = line[1].trim().toUpperCase();
                } else if (lineStr.startsWith("Device type")) {
                    line = lineStr.split("=");

                    // For "Device type = DVR" the split gives " DVR", trimmed to "DVR".
                    deviceType = line[1].trim();
                } else if (lineStr.startsWith("JPEG channel")) {
                    line = lineStr.split("=");

                    deviceJpegChannels = Integer.parseInt(line[1].trim());
                }

            } while (contentLen > 0);

            if (outStr != null)
            {
                outStr.close();
            }

            if (inStr != null)
            {
                inStr.close();
            }

            if (serverSock != null)
            {
                serverSock.close();
            }

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            outStr = null;
            inStr = null;
            oStr = null;
            serverSock = null;
        }
    }

    /**
     * Sends the privacy grid and privacyMaskId as pmBlock and pmID in one GET, then flushes and
     * closes without reading any reply.
     */
    private void cgiPrivacyMaskSet() {
        Socket serverSock = null;
        InputStream inStr = null;
        OutputStream outStr = null;
        OutputStreamWriter oStr = null;

        try {
            serverSock = new Socket(serverHost, serverPort);
            inStr = serverSock.getInputStream();
            outStr = serverSock.getOutputStream();
            oStr = new OutputStreamWriter(outStr);

            oStr.write(composeRequest(serverHost + ":" + serverPort, "/privacymask?cmd=set&pmBlock="+privacymask.getMotionzoneString()+"&pmID="+privacyMaskId, authorization));

            oStr.flush();

            if (outStr != null)
            {
                outStr.close();
            }

            if (inStr != null)
            {
                inStr.close();
            }

            if (serverSock != null)
            {
                serverSock.close();
            }

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            outStr = null;
            inStr = null;
            oStr = null;
            serverSock = null;
        }
    }

	/**
	 * Sends pmClear with the given id the same way, without reading the reply; only the poller
	 * calls it, with the id queued by CleanPrivacyMask.
	 */
	private void cgiPrivacyMaskClear(int id) {
        Socket serverSock = null;
        InputStream inStr = null;
        OutputStream outStr = null;
        OutputStreamWriter oStr = null;

        try {
            serverSock = new Socket(serverHost, serverPort);
            inStr = serverSock.getInputStream();
            outStr = serverSock.getOutputStream();
            oStr = new OutputStreamWriter(outStr);

            oStr.write(composeRequest(serverHost + ":" + serverPort, "/privacymask?cmd=set&pmClear="+id, authorization));

            oStr.flush();

            if (outStr != null)
            {
                outStr.close();
            }

            if (inStr != null)
            {
                inStr.close();
            }

            if (serverSock != null)
            {
                serverSock.close();
            }

        } catch (UnknownHostException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            outStr = null;
            inStr = null;
            oStr = null;
            serverSock = null;
        }
    }
}
