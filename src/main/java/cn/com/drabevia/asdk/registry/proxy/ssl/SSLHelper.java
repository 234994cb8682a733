package cn.com.drabevia.asdk.registry.proxy.ssl;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import java.util.Arrays;
import java.util.Collections;

/**
 * The HTTP client settings of the proxy registry's connections.
 */
public class SSLHelper {

	/**
	 * With SSL usable only TLS connections are made, trusting what the JVM trusts
	 * (javax.net.ssl.trustStore); otherwise only plain ones.
	 */
	public static OkHttpClient.Builder builder(boolean sslUsable) {
		return new OkHttpClient.Builder().connectionSpecs(sslUsable
				? Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS)
				: Collections.singletonList(ConnectionSpec.CLEARTEXT));
	}
}
