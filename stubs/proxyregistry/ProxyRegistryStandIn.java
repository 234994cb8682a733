// Stand-in for the maker's proxy registry server, which can't be had. It answers the lookups of
// registry "proxy", GET /agree/reg/{service}/{version}[?type={protocol}], from the instances of a
// JSON file that an operator keeps (read again on every lookup), on 127.0.0.1; over https when a
// keystore is given. Run it with
//   java -cp target/classes:$(cat target/classpath.txt) proxyregistry.ProxyRegistryStandIn <port> <instances.json> [<keystore> <password>]
// The file is a list of {"service","version","protocol","host","port","alive","metas":{…}}.
package proxyregistry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

public class ProxyRegistryStandIn {

	private final Path instances;

	private final HttpServer server;

	public ProxyRegistryStandIn(int port, Path instances, String keystore, String password) throws Exception {
		this.instances = instances;
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		server.createContext("/agree/reg/", this::lookup);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void lookup(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		String query = exchange.getRequestURI().getQuery();
		String type = query != null && query.startsWith("type=") ? query.substring("type=".length()) : null;
		JSONObject answer = new JSONObject();
		if (path.length != 5) {
			answer.put("code", "9999");
			answer.put("msg", "expected /agree/reg/{service}/{version}");
		} else {
			JSONArray found = new JSONArray();
			for (Object each : JSON.parseArray(new String(Files.readAllBytes(instances), StandardCharsets.UTF_8))) {
				JSONObject instance = (JSONObject) each;
				if (path[3].equals(instance.getString("service")) && path[4].equals(instance.getString("version"))
						&& (type == null || type.equals(instance.getString("protocol")))) {
					JSONObject copy = new JSONObject(instance);
					copy.remove("service");
					copy.remove("version");
					found.add(copy);
				}
			}
			if (found.isEmpty()) {
				answer.put("code", "1001");
				answer.put("msg", "no instance of " + path[3] + "/" + path[4]);
			} else {
				JSONObject data = new JSONObject();
				data.put("service", path[3]);
				data.put("version", path[4]);
				data.put("type", type);
				data.put("instances", found);
				answer.put("code", "0000");
				answer.put("msg", "success");
				answer.put("data", data);
			}
		}
		byte[] body = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		ProxyRegistryStandIn standIn = new ProxyRegistryStandIn(Integer.parseInt(args[0]), Paths.get(args[1]),
				args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
		System.out.println("proxy registry stand-in on 127.0.0.1:" + standIn.port() + (args.length > 3 ? " (https)" : ""));
	}
}
