// Stand-in for the maker's AIM connector library (cn.com.drabevia.afa.aim.connector), which cannot
// be had: the address of an AIM server.
package cn.com.drabevia.afa.aim.connector.util;

public class URL {

	private final String host;
	private final int port;

	public URL(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
