/*
 * Holds registry connection settings: scheme name, primary address and port, backup addresses,
 * credentials, flags and a list of built-in providers. setAddress parses a URL-like string into
 * name, address, port and backAddress. getNatives and getBackAddress render their lists as single
 * strings for their @Parameter keys. Address and port carry @NotNull messages.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.NotNull;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class RegistryConfig extends AbstractConfig {

	private static final long serialVersionUID = -1035211759413950517L;

	private String name;

	private String address;

	/**
	 * Starts empty, so addBackAddress and parseAddresses can append directly.
	 */
	private List<String> backAddress = new ArrayList<String>();

	private Integer port;

	private String username;

	private String password;

	private boolean check;

	/**
	 * Boxed, so it stays null until setSaveCache is called.
	 */
	private Boolean saveCache;

	/*
	 * 当前注册中心是否作为默认注册中心
	 */
	private boolean isDefault;

	// 内置部分服务提供者，格式为 protocol:ip:port
	private List<String> natives;

	public RegistryConfig() {

	}

	public RegistryConfig setNatives(List<String> natives) {
		this.natives = natives;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.REGISTRY_NATIVE_KEY)
	public String getNatives() {
		if (natives == null || natives.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder(1024);

		for (String provider : natives) {
			if (StringUtils.isEmpty(provider)) {
				continue;
			}
			String[] ips = provider.split("\\s*:\\s*");
			if (ips.length < 3) {
				throw new IllegalArgumentException(String.format("[%s] must match pattern \"scheme:ip:port\"", provider));
			}
			builder.append("[").append(provider).append("],");
		}
		// Drops the trailing comma. If every entry was skipped, the builder is empty and "" is
		// returned.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
		return builder.toString();
	}

	public boolean isDefault() {
		return isDefault;
	}

	public RegistryConfig setDefault(boolean isDefault) {
		this.isDefault = isDefault;
		return this;
	}

	public RegistryConfig setName(String name) {
		this.name = name;
		return this;
	}

	public void setSaveCache(boolean saveCache) {
		this.saveCache = new Boolean(saveCache);
	}

	public RegistryConfig setCheck(boolean check) {
		this.check = check;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setBackAddress(List<String> backAddress) {
		this.backAddress = backAddress;
	}

	public void addBackAddress(String host, Integer port) {
		this.backAddress.add(host + ":" + port);
	}

	public RegistryConfig setAddress(String address) {
		if (StringUtils.isBlank(address)) {
			return this;
		}
		int index = address.indexOf("://");
		if (index > 0) {
			name = address.substring(0, index);
			parseAddresses(address.substring(index + 3, address.length()));
		} else {
			parseAddresses(address);
		}
		return this;
	}

	/**
	 * The first entry sets address and port, and later entries become back addresses. Bracketed
	 * hosts keep their brackets, and their port may have at most five digits.
	 */
	private void parseAddresses(String addresses) {
		String addrWithBrackets = "^\\[.*\\](:[\\d]{0,5})?$";
		String addressStr = addresses.replaceAll("\\s", "");
		String[] addrs = addressStr.split(",");
		if (Pattern.matches(addrWithBrackets, addrs[0])) {
			int rightBracket = addrs[0].indexOf("]");
			address = addrs[0].substring(0, rightBracket + 1);
			if (!addrs[0].endsWith("]")) {
				// "[::1]:" matches the pattern with zero digits, and Integer.valueOf("") throws
				// NumberFormatException.
				port = Integer.valueOf(addrs[0].substring(rightBracket + 2));
			}
		} else {
			// Only text up to the first colon is the address, and the next part is the port; later
			// parts are ignored.
			String[] ips = addrs[0].split(":");
			address = ips[0];
			if (ips.length > 1) {
				port = Integer.valueOf(ips[1]);
			}
		}
		// Backup entries without a port use the primary port, whether it was parsed above or set
		// earlier by setPort. Without any port, the entry is skipped.
		for (int i = 1; i < addrs.length; i++) {
			if (Pattern.matches(addrWithBrackets, addrs[i])) {
				int rightBracket = addrs[i].indexOf("]");
				String backAddr = addrs[i].substring(0, rightBracket + 1);
				if (!addrs[i].endsWith("]")) {
					int backPort = Integer.valueOf(addrs[i].substring(rightBracket + 2));
					backAddress.add(backAddr + ":" + backPort);
				} else if (port != null) {
					backAddress.add(backAddr + ":" + port);
				}
			} else {
				String[] ips = addrs[i].split(":");
				if (ips.length > 1) {
					backAddress.add(ips[0] + ":" + ips[1]);
				} else if (port != null) {
					backAddress.add(ips[0] + ":" + port);
				}
			}
		}
	}

	public RegistryConfig setPort(Integer port) {
		this.port = port;
		return this;
	}

	public RegistryConfig setUsername(String username) {
		this.username = username;
		return this;
	}

	public RegistryConfig setPassword(String password) {
		this.password = password;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.REGISTRY_USERNAME_KEY)
	public String getUsername() {
		return username;
	}

	@Parameter(key = Constants.PARAMETERS.REGISTRY_PASSWORD_KEY)
	public String getPassword() {
		return password;
	}

	@NotNull(msg = "注册中心地址不允许为空，请检查注册中心地址配置是否正确")
	@Parameter(key = Constants.PARAMETERS.REGISTRY_ADDRESS_KEY)
	public String getAddress() {
		return address;
	}

	@NotNull(msg = "注册中心端口不允许为空，请配置注册中心端口")
	public Integer getPort() {
		return port;
	}

	/**
	 * Comma-joins the entries, so ["a:1","b:2"] gives "a:1,b:2". A null or empty list gives "".
	 */
	@Parameter(key = Constants.PARAMETERS.REGISTRY_BACKADDRESS_KEY)
	public String getBackAddress() {
		StringBuilder builder = new StringBuilder();
		if (backAddress == null || backAddress.size() == 0) {
			return builder.toString();
		} else {
			for (String string : backAddress) {
				builder.append(string).append(",");
			}
			return builder.substring(0, builder.length() - 1).toString();
		}
	}

	public boolean isCheck() {
		return check;
	}

}
