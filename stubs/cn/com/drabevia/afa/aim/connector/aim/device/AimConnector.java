// Stand-in for the maker's AIM connector library (cn.com.drabevia.afa.aim.connector), which cannot
// be had. It connects over TCP to the first AIM address that answers, registers the device and
// writes each report as one JSON line. It receives nothing, so the listener is never called, and
// it uses one connection whatever the io thread count.
package cn.com.drabevia.afa.aim.connector.aim.device;

import cn.com.drabevia.afa.aim.connector.IProtocolListener;
import cn.com.drabevia.afa.aim.connector.util.URL;

import com.aim.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class AimConnector {

	private final List<URL> urls;
	private final String deviceName;
	private final String registerMc;
	private final String registerTc;
	private final JSONObject data;
	private final int maxReconnects;
	private final long reconnectIntervalMillis;
	private int reconnects;
	private long lastAttempt;
	private Socket socket;
	private volatile boolean destroyed;

	/**
	 * @param maxReconnects  how many times a lost connection is opened again
	 * @param reconnectSeconds the least time between two attempts
	 */
	public AimConnector(List<URL> urls, String deviceName, String registerMc, String registerTc, JSONObject data,
			Object ssl, int ioThreads, IProtocolListener listener, int maxReconnects, int reconnectSeconds) {
		this.urls = urls;
		this.deviceName = deviceName;
		this.registerMc = registerMc;
		this.registerTc = registerTc;
		this.data = data;
		this.maxReconnects = maxReconnects;
		this.reconnectIntervalMillis = reconnectSeconds * 1000L;
		try {
			connect();
		} catch (IOException e) {
			// isActive tries again
		}
	}

	private synchronized void connect() throws IOException {
		lastAttempt = System.currentTimeMillis();
		IOException failure = new IOException("no AIM address");
		for (URL url : urls) {
			Socket s = new Socket();
			try {
				s.connect(new InetSocketAddress(url.getHost(), url.getPort()), 3000);
				socket = s;
				JSONObject register = new JSONObject();
				register.put("type", "register");
				register.put("device", deviceName);
				register.put("mc", registerMc);
				register.put("tc", registerTc);
				register.put("data", data);
				write(register);
				return;
			} catch (IOException e) {
				s.close();
				failure = e;
			}
		}
		throw failure;
	}

	private void write(JSONObject message) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((message.toJSONString() + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/**
	 * Sends one report to the device "to".
	 */
	public synchronized void report(String mc, String tc, byte msgType, JSONObject body, String to)
			throws IOException {
		if (!isActive()) {
			throw new IOException("AIM connection is closed");
		}
		JSONObject message = new JSONObject();
		message.put("type", "report");
		message.put("mc", mc);
		message.put("tc", tc);
		message.put("msgType", msgType);
		message.put("to", to);
		message.put("body", body);
		try {
			write(message);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}

	/**
	 * Whether the connection is open; a lost one is opened again when an attempt is due.
	 */
	public synchronized boolean isActive() {
		if (socket != null && !socket.isClosed()) {
			return true;
		}
		if (destroyed || reconnects >= maxReconnects
				|| System.currentTimeMillis() - lastAttempt < reconnectIntervalMillis) {
			return false;
		}
		reconnects++;
		try {
			connect();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public synchronized void destroy() throws IOException {
		destroyed = true;
		if (socket != null) {
			socket.close();
		}
	}
}
