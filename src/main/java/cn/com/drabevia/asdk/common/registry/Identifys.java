package cn.com.drabevia.asdk.common.registry;

/**
 * The keys under which registries file services and scenarios:
 * "service/version/scenario/scenarioVersion[/physicalGroup]" for the scenario key, "service/version"
 * (or the bare service for a generic one) for the service key of the Eureka-like registries, and
 * "protocol_" before it where the protocol is part of the name.
 */
public class Identifys {

	private static final String SEPARATOR = "/";

	public static String toIdentify(String service, String version, String scenario, String scenarioVersion) {
		return service + SEPARATOR + version + SEPARATOR + scenario + SEPARATOR + scenarioVersion;
	}

	public static String toIdentify(String service, String version, String scenario, String scenarioVersion,
			String physicalGroup) {
		return toIdentify(service, version, scenario, scenarioVersion) + SEPARATOR + physicalGroup;
	}

	public static String[] fromIdentify(String identify) {
		return identify.split(SEPARATOR);
	}

	/**
	 * A null version stands for a generic service and gives the bare service name; "*" stands for
	 * any version.
	 */
	public static String toEurekaIdentify(String service, String version) {
		return version == null ? service : service + SEPARATOR + version;
	}

	public static String toEurekaIdentify(String protocolIdentify, String service, String version) {
		return protocolIdentify + toEurekaIdentify(service, version);
	}

	/**
	 * Service and version (null for a bare service name) of a service key, or of a scenario key.
	 */
	public static String[] fromEurekaIdentify(String identify) {
		String[] parts = fromIdentify(identify);
		return new String[] { parts[0], parts.length > 1 ? parts[1] : null };
	}

	public static String toProtocolIdentify(String protocol) {
		return protocol + "_";
	}

	/**
	 * A host name: the four parts, lower case, joined by '-', with every character a host name
	 * can't hold made a '-'.
	 */
	public static String toMeshIdentify(String service, String version, String scenario, String scenarioVersion) {
		String identify = service + "-" + version + "-" + scenario + "-" + scenarioVersion;
		return identify.toLowerCase().replaceAll("[^a-z0-9-]", "-");
	}
}
