/*
 * Runs a background thread that makes one HTTP request to an audio CGI on a camera server and
 * checks the status line. It then keeps reading multipart part headers and publishes the latest
 * volume value and camera timestamp in volatile fields that other threads can read. run calls
 * startConnection, sendRequest and receiveInfo in that order. Only after a 200 reply does it loop
 * receiveAudioIn, until running turns false, either from another thread or because readLine hit
 * end of stream. All reading goes through readLine, whose lines keep their trailing \r\n, so a
 * blank line is detected by comparing against "\r\n".
 */
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LilinAudioInThread extends Thread {
	Component comp;
	private String serverHost;
	private int serverPort = 80;
	private String authorization;
	private String audioCgi;

	private Socket serverSock;

	private InputStream serverInStream;
	private OutputStream serverOutStream;
	
	/**
	 * Last value parsed from a Volume header, -1 until one arrives.
	 */
	volatile int readAudioInVolumn = -1;
	volatile String stamp = "";
	/**
	 * Cleared by another thread to stop streaming, or by readLine at end of stream; the loops
	 * check it so run can reach stopConnection.
	 */
	volatile boolean running = true;

	LilinAudioInThread(Component comp, String username, String password,
			String serverHost, int serverPort, String audioCgi) {
		// The thread is named after the CGI path, and that name prefixes the log lines printed
		// below.
		super(audioCgi);
		this.comp = comp;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.audioCgi = audioCgi;
		if ("".equals(username)) {
			authorization = "";
		} else {
			final Base64 base64 = new Base64();
			// Encodes user:password for the Basic Authorization header built in sendRequest.
			authorization = base64.Base64EncodeString(username+":"+password);
		}
	}

	public void run() {
		// With the limit at 1 the loop either breaks on a 200 reply or ends with connectionCount
		// equal to 1, which the check below treats as failure.
		int maxConnectionAttemps = 1;
		int connectionCount = 0;
		for (connectionCount = 0; connectionCount < maxConnectionAttemps;
				connectionCount++) {
			//connect server failure ends the thread
			if (startConnection() == -1)
				return;
			sendRequest();
			if (receiveInfo())
				break;
			//no err, but still no data
			stopConnection();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}
		}
		if (connectionCount == maxConnectionAttemps)
			return;

		// Each call consumes one boundary and the part headers that follow it.
		while (running) {
			receiveAudioIn();
		}
		System.out.println(getName() + " ready to stop");
		stopConnection();
	}
	//methods

	public int startConnection() {
		//try to open socket for read data
		try {
			// Connects synchronously; any failure returns -1, and run then ends the thread.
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
			// Nulling the fields marks the connection closed, so a second call skips the close
			// calls.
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
			// Builds the HTTP/1.1 GET by hand; each header ends in \r\n and the extra empty line
			// ends the request.
			strBuf.append("GET /" + audioCgi + " HTTP/1.1\r\n");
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
			// The writer buffers, so it is flushed; closing it would also close the socket's
			// stream.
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
			// Any reply other than 200, including the 500 used when the status line does not
			// parse, fails this attempt.
			int responseCode = getStatusCode(serverInStream);
			if (responseCode != 200) {
				System.out.println(audioCgi + " - Error : " + responseCode);
				return false;
			}
			//skip the remaining response headers
			while (!((line = readLine(serverInStream, 0)).equals("\r\n")) && running) {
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

	public void receiveAudioIn() {
		try {
			String line = null;
			int contentLength = 0;
			// Skips body lines until a part boundary line appears.
			while (!((line = readLine(serverInStream, 0))
					.contains("--myboundary")) && running) {
			}
			//keep read multipart info
			while (running && (line = readLine(serverInStream, 0)) != null) {
				
				if (line.startsWith("CamTime")) {
					// For a line like CamTime:<text>, stamp becomes everything after the colon,
					// with surrounding whitespace trimmed away.
					Matcher matcher = Pattern.compile("^CamTime:(.+)").matcher(
							line.trim());
					if (matcher.find()) {
						stamp = matcher.group(1);
					}else{
						stamp = "";
					}
				}else if(line.startsWith("Volume")) {
					// For Volume=42 the text after the equals sign is trimmed and 42 is stored.
					this.readAudioInVolumn = Integer.parseInt(line.split("=")[1].trim());
				}
				if (line.equals("\r\n"))
					break;
			}
		} catch (IOException e) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e1) {
			}
			e.printStackTrace();
		}
	}

	public int getStatusCode(InputStream responseStream) throws IOException {
		String status = null;
		status =  readLine(responseStream, 0);
		// For a line like HTTP/1.1 401 Unauthorized, group 2 is 401.
		Matcher matcher = Pattern.compile("HTTP/([^ ]*) ([^ ]*) (.*)")
				.matcher(status);
		int responseCode = 500;
		if (matcher.find()) {
			responseCode = Integer.parseInt(matcher.group(2));
		}
		return responseCode;
	}

	//length == 0 reads up to and including '\n', otherwise exactly length bytes
	private String readLine(InputStream responseStream, int length)
			throws IOException {
		ArrayList<Byte> ret = new ArrayList<Byte>();
		byte b;
		int byteCount = 0;
		// Length 0 appends bytes through the newline, so a line keeps its \r\n; a positive length
		// reads exactly that many bytes.
		if (length == 0) {
			do {
				b = (byte) responseStream.read();
				// End of stream also clears running, which ends the loops in receiveAudioIn and
				// run.
				if (b == -1) {
					running = false;
					break;
				}
				ret.add(b);
			} while (b != '\n');
		} else {
			do {
				b = (byte) responseStream.read();
				ret.add(b);
			} while (++byteCount < length);
		}
		byte[] responseContent = new byte[ret.size()];
		for (int i = 0; i < ret.size(); i++) {
			responseContent[i] = ret.get(i);
		}
		ret.clear();
		// Bytes are decoded with the platform default charset.
		return new String(responseContent);
	}

}
