package cn.com.drabevia.asdk.registry.eureka;

import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Finds this host's address and name, with name lookups bounded by a timeout.
 */
public class InetUtils implements Closeable {

	private final InetUtilsProperties properties;

	private final ExecutorService lookups = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "InetUtils");
		thread.setDaemon(true);
		return thread;
	});

	public InetUtils(InetUtilsProperties properties) {
		this.properties = properties;
	}

	/**
	 * The first IPv4 address of an interface that is up and not a loopback, with its name; the
	 * loopback address when there is none.
	 */
	public HostInfo findFirstNonLoopbackHostInfo() {
		InetAddress found = InetAddress.getLoopbackAddress();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nic.isUp() || nic.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return hostInfo(address);
					}
				}
			}
		} catch (SocketException e) {
			// The loopback address stands in.
		}
		return hostInfo(found);
	}

	private HostInfo hostInfo(InetAddress address) {
		String ip = address.getHostAddress();
		String name;
		try {
			name = lookups.submit(address::getHostName).get(properties.getTimeoutSeconds(), TimeUnit.SECONDS);
		} catch (Exception e) {
			name = ip;
		}
		return new HostInfo(name, ip);
	}

	@Override
	public void close() {
		lookups.shutdownNow();
	}

	public static class HostInfo {
		private final String hostname;
		private final String ipAddress;

		HostInfo(String hostname, String ipAddress) {
			this.hostname = hostname;
			this.ipAddress = ipAddress;
		}

		public String getHostname() {
			return hostname;
		}

		public String getIpAddress() {
			return ipAddress;
		}
	}
}
