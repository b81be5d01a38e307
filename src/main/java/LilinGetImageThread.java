/*
 * Runs a background thread that pulls a multipart JPEG stream from a camera video CGI over a
 * hand-built HTTP/1.1 request. It publishes the latest decoded frame, with its size, timestamp and
 * frame rate, in volatile fields. run makes up to 20 tries to connect, send the request and get a
 * 200 reply, then loops receiveImage until running turns false. Each receiveImage call finds the
 * next boundary, reads the part headers for the length and timestamp, reads that many bytes into
 * the shared inBuffer and checks the JPEG markers. It then decodes the frame through fetchImage,
 * which reads inBuffer and imageSize. An I/O error or end of stream clears running, which ends the
 * loop and closes the socket.
 */
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LilinGetImageThread extends Thread {
	Component comp;
	private String serverHost;
	private int serverPort = 80;
	private String authorization;
	private String videoCgi;

	private Socket serverSock;

	InputStream serverInStream;
	private OutputStream serverOutStream;

	/**
	 * Reused for every frame; frames longer than it are skipped rather than grown into.
	 */
	private byte[] inBuffer;
	private final int MAX_BUFFER = 256 * 1024; //256K
	/**
	 * Replaced each time fetchImage returns an image, and set to null when the thread finishes.
	 */
	volatile Image readImage = null;
	volatile int readImageWidth;
	volatile int readImageHeight;
	/**
	 * Byte count of the frame held in inBuffer, which fetchImage decodes.
	 */
	private int imageSize;
	/**
	 * Decoded frames since streaming began; divided by elapsed time since startMilliSec to give
	 * rate.
	 */
	volatile int frameNum;
	volatile String rate = "";
	volatile String stamp = "";
	private long startMilliSec;
	volatile boolean running = true;

	LilinGetImageThread(Component comp, String username, String password,
			String serverHost, int serverPort, String videoCgi) {
		super(videoCgi);
		this.comp = comp;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.videoCgi = videoCgi;
		if ("".equals(username)) {
			authorization = "";
		} else {
			final Base64 base64 = new Base64();
			authorization = base64.Base64EncodeString(username+":"+password);
		}
		inBuffer = new byte[MAX_BUFFER];
	}

	public void run() {
		// A non-200 reply closes the socket, waits 500 ms and retries; a connect failure ends the
		// thread at once.
		int maxConnectionAttemps = 20;
		int connectionCount = 0;
		
		for (connectionCount = 0; connectionCount < maxConnectionAttemps;
				connectionCount++) {
			//connect err ends the thread
			if (startConnection() == -1)
				return;
			sendRequest();
			if (receiveInfo())
				break;
			//no err, but still no image
			stopConnection();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
		}
		if (connectionCount == maxConnectionAttemps) {
			System.out.println(getName()+" don't like me");
			return;
		}

		// Marks the start of streaming, so rate counts from here rather than from the connection
		// attempts.
		startMilliSec = System.currentTimeMillis();
		while (running) {
			receiveImage();
		}
		// Dropped so the last frame is not held after streaming stops.
		readImage = null;
		System.out.println(getName() + " ready to stop");
		stopConnection();
	}
	//methods

	public int startConnection() {
		//try to open socket for read data
		try {
			serverSock = new Socket(serverHost, serverPort);
			serverInStream = serverSock.getInputStream();
			serverOutStream = serverSock.getOutputStream();
		} catch (UnknownHostException e) {
			serverSock = null;
			serverInStream = null;
			return -1;
		} catch (IOException e) {
			serverSock = null;
			serverInStream = null;
			return -1;
		}
		return 0;
	}

	public void stopConnection() {
		if(serverInStream!=null || serverSock!=null)
			System.out.println(getName() + " stopConnection start");
		try {
			if(serverInStream!=null)
			serverInStream.close();
			if(serverSock!=null)
			serverSock.close();
			serverInStream = null;
			serverSock = null;
			System.out.println(getName() + " stopConnection ok");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendRequest() {
		try {
			OutputStreamWriter outPrintWriter = new OutputStreamWriter(
					serverOutStream);
			StringBuffer strBuf = new StringBuffer();
			strBuf.append("GET /" + videoCgi + " HTTP/1.1\r\n");
			strBuf.append("Accept: */*\r\n");
			strBuf
					.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)\r\n");
			strBuf.append("Host: " + serverHost + ":" + serverPort + "\r\n");
			strBuf.append("Connection: Keep-Alive" + "\r\n");
			if (authorization != null && authorization != "") {
				strBuf.append("Authorization: Basic " + authorization + "\r\n");
			}
			strBuf.append("\r\n");
			outPrintWriter.write(strBuf.toString());
			outPrintWriter.flush();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean receiveInfo() {
		try {
			String line = null;
			int contentLength = 0;
			int responseCode = getStatusCode(serverInStream);
			if (responseCode != 200) {
				System.out.println(videoCgi + " - Error : " + responseCode);
				return false;
			}
			// Reads header lines up to the blank line that ends them, leaving the stream at the
			// body.
			while ((line = readLine(serverInStream, 0)) != null) {
				if (line.startsWith("Content-Length")) {
					contentLength = Integer.parseInt(line.split(":")[1].trim());
				}

				if (line.equals("\r\n") || !this.running)
					break;
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
			}
			e.printStackTrace();
		}
		return true;
	}

	public void receiveImage() {
		// Get response data.
		try {
			String line = null;
			int responseLength = 0; //readBytes

			//first read multipart info
			while ((line = readLine(serverInStream, 0)) != null) {
				if (line.contains("--myboundary") || !this.running) {
					break;
				}
			}
			// At end of stream readLine returns "" and clears running, so this stops the call
			// before parsing headers.
			if(!this.running){
				//exit when this.stop
				System.out.println(getName()+"return from receiveImage");
				return;
			}

			//keep read multipart info
			while ((line = readLine(serverInStream, 0)) != null) {
				if (line.startsWith("Content-Length")) {
					// Expects the decimal body length, then after a colon hex fields: four digits
					// of year, two each of month and day, a literal 00, then two each of hour,
					// minute and second, then one or two more hex pairs. Each field is read as
					// base 16, so a month of 0C prints as 12.
					Matcher matcher = Pattern
					.compile("^[^:]+: (\\d+) [^:]+:([0-9a-fA-F]{4})([0-9a-fA-F]{2})([0-9a-fA-F]{2}) 00([0-9a-fA-F]{2})([0-9a-fA-F]{2})([0-9a-fA-F]{2}) ([0-9a-fA-F]{2})(?: ([0-9a-fA-F]{2}))?")
					.matcher(line.trim());
					if (matcher.find()) {
						responseLength = Integer
								.parseInt(matcher.group(1));

						if(matcher.groupCount()>=7)
							stamp = String.format("%04d-%02d-%02d %02d:%02d:%02d",
										Integer.parseInt(matcher.group(2), 16),//year
										Integer.parseInt(matcher.group(3), 16),//month
										Integer.parseInt(matcher.group(4), 16),//day
										Integer.parseInt(matcher.group(5), 16),//hour 12/24				    
										Integer.parseInt(matcher.group(6), 16),//minute	
										Integer.parseInt(matcher.group(7), 16));//second
						else stamp = "";
					}
				}
				if (line.equals("\r\n") || !this.running)
					break;
			}
			
			//frames that do not fit the buffer are skipped
			if (responseLength < 0 || responseLength > inBuffer.length)
				return;

			// Reads in chunks of at most 4K at offset total; a 10000-byte frame asks for 4096,
			// 4096 and then 1808. A short read just adds fewer bytes and the loop asks again.
			int max_readable = 4*1024;// 4K
        	int cur_size = 0;
        	int total = 0; /* bytes read */
			do{
				cur_size = responseLength-total;
			    if(cur_size>max_readable) cur_size=max_readable;
			    int n = serverInStream.read(inBuffer, total, cur_size);
			    // Turned into an IOException so the catch below stops the thread.
			    if (n < 0)
			    	throw new IOException("end of stream");
			    total += n;
			} while ((total < responseLength) && this.running);

			//verify JPEG
			if(!parseJpeg(inBuffer, responseLength))
				return;
			
			// Set only after the body passes the marker check, so fetchImage decodes exactly this
			// frame.
			imageSize = responseLength;
			
			readImage = fetchImage();
			if (readImage != null) {
				frameNum++;
				readImageWidth = readImage.getWidth(comp);
				readImageHeight = readImage.getHeight(comp);
				// Very wide frames get their height doubled: a 1280x360 frame has ratio 3.56, so
				// 720 is reported.
				if ((double)readImageWidth/readImageHeight > 2)
					readImageHeight = readImageHeight * 2;
				long nowMilli = System.currentTimeMillis();
				// Average rate over the whole stream: 50 frames in 10000 ms gives 5.0, while 3
				// frames in 4000 ms gives 0.75, shown with two decimals because it is not above 1.
				double rateDouble = frameNum * 1000.0 / (nowMilli - startMilliSec);
				DecimalFormat df = rateDouble > 1 ? new DecimalFormat("0.0") : new DecimalFormat("0.00");
				rate = df.format(rateDouble);
			}
		} catch (IOException e2) {
			// Any I/O failure, end of stream included, pauses briefly and then clears running so
			// run closes the connection.
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
			System.out.println("receiveImage exception");
			e2.printStackTrace();
			//stop the thread on error
			this.running = false;
		}
	}

	//checks for SOI marker and walks the markers until EOI
	public boolean parseJpeg(byte data[], int len)
	{
	    int i=0;
		// Requires the SOI bytes FF D8 at the start.
		if( data[i]!=(byte)0xFF || data[i+1]!=(byte)0xD8 ) return false;
	
	    // Each step needs an FF byte and returns true when the byte after it is D9 (EOI).
	    // Otherwise it skips ahead to the next FF, and reaching len-1 without EOI returns false.
	    for(i+=2;i<len-1;)
	    {
		if( data[i] != (byte)0xFF )
		    return false;
		
		i++;

		switch( data[i] )
		{
		case (byte)0xD9: // EOI
		    return true;

		default:
		    i++;
		    while(data[i] != (byte)0xFF && i<len-1)
			i++;
		break;

		}
	    }
	    return false;
	}

	public int getStatusCode(InputStream responseStream) throws IOException {
		String status = null;
		status = readLine(responseStream, 0);

		Matcher matcher = Pattern.compile("HTTP/([^ ]*) ([^ ]*) (.*)")
				.matcher(status);
		int responseCode = 500;
		if (matcher.find()) {
			responseCode = Integer.parseInt(matcher.group(2));
		}
		return responseCode;
	}

	//invoke by receiveInfo & getStatusCode
	private String readLine(InputStream responseStream, int length)
			throws IOException {
		ArrayList<Byte> ret = new ArrayList<Byte>();
		byte b;
		int count = 0;
		if (length != 0) {
			//first handle exactly length bytes
			do {
				b = (byte) responseStream.read();
				ret.add(b);
			} while (++count < length && this.running);
		} else {
			//keep read until \n
			do {
				b = (byte) responseStream.read();
				if (b == -1) {
					this.running = false;
					break;
				}

				ret.add(b);
			} while (b != '\n' && this.running);
		}
		// Returns "" whenever running is false, whether it was cleared just above at end of stream
		// or by another thread.
		if (!this.running)
			return "";

		byte[] responseContent = new byte[ret.size()];
		for (int i = 0; i < ret.size(); i++) {
			responseContent[i] = ret.get(i);
		}
		ret.clear();
		return new String(responseContent);
	}
	
    public Image fetchImage() {
        //从byte数组转化为Image
        Image image = Toolkit.getDefaultToolkit().createImage(inBuffer,0,imageSize);
        MediaTracker tracker = new MediaTracker(comp);
		tracker.addImage(image, 0);
		try {
			// Blocks until loading finishes, so width and height are known when receiveImage reads
			// them; an interrupt returns null and the frame is not counted.
			tracker.waitForID(0);
			tracker.removeImage(image);
			return image;
		} catch (InterruptedException e) {
		}

		return null;
	}

}
