// Stand-in for the maker's AIM monitoring server, which cannot be had. It accepts the connections
// of the AIM connector stand-in and prints every line that arrives. Run it with
//   java -cp target/classes cn.com.drabevia.afa.aim.server.AimServer <port>
package cn.com.drabevia.afa.aim.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AimServer {

	public static void main(String[] args) throws IOException {
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
			System.out.println("AIM stand-in listening on " + server.getLocalPort());
			while (true) {
				Socket socket = server.accept();
				Thread reader = new Thread(() -> {
					try (BufferedReader in = new BufferedReader(
							new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = in.readLine()) != null) {
							System.out.println(socket.getRemoteSocketAddress() + " " + line);
						}
					} catch (IOException e) {
						System.out.println(socket.getRemoteSocketAddress() + " closed: " + e);
					}
				});
				reader.setDaemon(true);
				reader.start();
			}
		}
	}
}
