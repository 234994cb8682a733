package cn.com.drabevia.asdk.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * SDK version and JVM process id, published as the "sdkversion" and "pid" parameters of
 * provider and consumer URIs.
 */
public final class Version {

	private static final String DEFAULT_VERSION = "1.0.0";

	private static final String POM_PROPERTIES = "/META-INF/maven/cn.com.drabevia/asdk/pom.properties";

	private static final String VERSION = resolveVersion();

	private static final long PID = resolvePid();

	private Version() {
	}

	/**
	 * The jar manifest's Implementation-Version, else the version in the Maven pom.properties
	 * packed into the jar, else "1.0.0" (e.g. when running from classes directories).
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * @return the current JVM process id, or -1 when the platform cannot tell
	 */
	public static long getPid() {
		return PID;
	}

	private static String resolveVersion() {
		Package pkg = Version.class.getPackage();
		String version = pkg == null ? null : pkg.getImplementationVersion();
		if (version != null && !version.trim().isEmpty()) {
			return version.trim();
		}
		try (InputStream in = Version.class.getResourceAsStream(POM_PROPERTIES)) {
			if (in != null) {
				Properties properties = new Properties();
				properties.load(in);
				version = properties.getProperty("version");
				if (version != null && !version.trim().isEmpty()) {
					return version.trim();
				}
			}
		} catch (Exception e) {
			// fall through to the default
		}
		return DEFAULT_VERSION;
	}

	private static long resolvePid() {
		try {
			return ProcessHandle.current().pid();
		} catch (UnsupportedOperationException | SecurityException e) {
			return -1L;
		}
	}
}
