package com.valtavo.center.tunnel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stand-in for the native VPN library that a real build links, which no registry here serves.
 * It opens a TCP connection to the gateway, sends the login as two lines (username, password),
 * counts as connected once the gateway answers with a line, and then counts the bytes that pass
 * until the peer closes or cancel() is called. It routes no traffic of the device.
 */
public class Tunnel {

	/** The steps that run() reports, in order. */
	public static final int RESOLVING = 1, CONNECTING = 2, AUTHENTICATING = 3, WAITING = 4, CONNECTED = 5;

	public interface Listener {
		void onStep(int step);
	}

	private final String address;
	private final Socket socket = new Socket();
	private volatile long sent;
	private volatile long received;

	/** address is "host" or "host:port"; 443 when no port is given. */
	public Tunnel(String address) {
		this.address = address;
	}

	/** Runs the connection on the caller's thread until it ends; throws when it fails. */
	public void run(String username, String password, Listener listener) throws IOException {
		try {
			listener.onStep(RESOLVING);
			int colon = address.lastIndexOf(':');
			int port = colon < 0 ? 443 : Integer.parseInt(address.substring(colon + 1));
			InetAddress host = InetAddress.getByName(colon < 0 ? address : address.substring(0, colon));
			listener.onStep(CONNECTING);
			socket.connect(new InetSocketAddress(host, port), 10000);
			listener.onStep(AUTHENTICATING);
			OutputStream out = socket.getOutputStream();
			byte[] login = (username + "\n" + password + "\n").getBytes(Charset.forName("UTF-8"));
			out.write(login);
			out.flush();
			sent += login.length;
			listener.onStep(WAITING);
			InputStream in = socket.getInputStream();
			boolean answered = false;
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				received += n;
				for (int i = 0; i < n && !answered; i++) {
					if (buffer[i] == '\n') {
						answered = true;
						listener.onStep(CONNECTED);
					}
				}
			}
		} finally {
			socket.close();
		}
	}

	/** Ends the connection; run() returns or throws soon after. */
	public void cancel() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public long getSentBytes() {
		return sent;
	}

	public long getReceivedBytes() {
		return received;
	}
}
