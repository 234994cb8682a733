/*
 * Holds the connection settings of a configuration server: scheme name, primary address and port,
 * backup addresses, credentials, and the check, save-cache and default flags. setAddress takes a
 * URL-like string and fills name, address, port and backAddress through parseAddresses.
 * getBackAddress flattens the backup list into one comma-joined string for its @Parameter key.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * @ClassName: ConfigurationConfig
 * @Description: 配置服务器抽象配置相关类
 *
 */
public class ConfigurationConfig extends AbstractConfig {
	
	
	private static final long serialVersionUID = -1035211759413950517L;

	private String name;

	private String address;
	
	/**
	 * Starts empty, so addBackAddress and parseAddresses can append without a null check.
	 */
	private List<String> backAddress = new ArrayList<String>();
	
	private Integer port;

	private String username;

	private String password;
	
	private boolean check;
	
	/**
	 * Boxed, so isSaveCache returns null until setSaveCache is called.
	 */
	private Boolean saveCache;

	/*
	 * 当前配置中心是否作为默认配置中心
	 */
	private boolean isDefault;
	
	public ConfigurationConfig() {

	}
	public boolean isDefault() {
		return isDefault;
	}

	public ConfigurationConfig setDefault(boolean isDefault) {
		this.isDefault = isDefault;
		return this;
	}

	public ConfigurationConfig setName(String name) {
		this.name = name;
		return this;
	}
	public void setSaveCache(boolean saveCache) {
		this.saveCache =new Boolean(saveCache);
	}
	public ConfigurationConfig setCheck(boolean check) {
		this.check = check;
		return this;
	}

	public String getName() {
		return name;
	}

	public void setBackAddress(List<String> backAddress) {
		this.backAddress = backAddress;
	}
	
	@Parameter(key = Constants.PARAMETERS.CONFIGURATION_SAVECACHE_KEY)
	public Boolean isSaveCache() {
		return saveCache;
	}

	/**
	 * Appends "host:port" as given.
	 */
	public void addBackAddress(String host,Integer port){
		this.backAddress.add(host+":"+port);
	}
	
	public ConfigurationConfig setAddress(String address) {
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
	 * Whitespace is removed and the list is split on commas. The first entry sets address and
	 * port, and the rest become back addresses. Bracketed hosts keep their brackets: "[::1]:8080"
	 * gives address "[::1]" and port 8080. The bracket pattern allows at most five port digits.
	 */
	private void parseAddresses(String addresses)  {
		String addrWithBrackets = "^\\[.*\\](:[\\d]{0,5})?$";
		String addressStr = addresses.replaceAll("\\s", "");
		String[] addrs = addressStr.split(",");
		// The pattern allows zero port digits, so "[::1]:" matches; Integer.valueOf then gets an
		// empty string and throws NumberFormatException.
		if(Pattern.matches(addrWithBrackets, addrs[0])){
			int rightBracket = addrs[0].indexOf("]");
			address = addrs[0].substring(0, rightBracket+1);
			if(!addrs[0].endsWith("]")){
				port = Integer.valueOf(addrs[0].substring(rightBracket + 2));
			}
		}else {
			// Only the parts before and after the first colon are used, so "h:1:2" gives address
			// "h" and port 1.
			String[] ips = addrs[0].split(":");
			address = ips[0];
			if(ips.length > 1){
				port = Integer.valueOf(ips[1]);
			}
		}
		// A backup entry without its own port borrows the primary's port. The primary's port may
		// come from the first entry or from an earlier setPort. When no port is known, the entry
		// is dropped silently.
		for(int i=1;i<addrs.length;i++){
			if(Pattern.matches(addrWithBrackets, addrs[i])){
				int rightBracket = addrs[i].indexOf("]");
				String backAddr = addrs[i].substring(0, rightBracket+1);
				if(!addrs[i].endsWith("]")){
					int backPort = Integer.valueOf(addrs[i].substring(rightBracket + 2));
					backAddress.add(backAddr+":"+backPort);
				}else if (port != null) {
					backAddress.add(backAddr+":"+port);
				}
			}else{
				String[] ips = addrs[i].split(":");
				if(ips.length>1){
					backAddress.add(ips[0]+":"+ips[1]);
				}else if (port != null) {
					backAddress.add(ips[0]+":"+port);
				}
			}
		}
	}

	public ConfigurationConfig setPort(Integer port) {
		this.port = port;
		return this;
	}

	public ConfigurationConfig setUsername(String username) {
		this.username = username;
		return this;
	}

	public ConfigurationConfig setPassword(String password) {
		this.password = password;
		return this;
	}

	@Parameter(key = Constants.PARAMETERS.CONFIGURATION_USERNAME_KEY)
	public String getUsername() {
		return username;
	}

	@Parameter(key = Constants.PARAMETERS.CONFIGURATION_PASSWORD_KEY)
	public String getPassword() {
		return password;
	}

	public String getAddress() {
		return address;
	}
	
	public Integer getPort() {
		return port;
	}

	/**
	 * Joins entries with commas and trims the final comma, so ["a:1","b:2"] gives "a:1,b:2". A
	 * null or empty list gives "".
	 */
	@Parameter(key = Constants.PARAMETERS.CONFIGURATION_BACKADDRESS_KEY)
	public String getBackAddress(){
		StringBuilder  builder = new StringBuilder();
		if (backAddress == null || backAddress.size()==0) {
			return  builder.toString();
		} else {
			for (String string : backAddress) {
				builder.append(string).append(",");
			}
			return  builder.substring(0,builder.length()-1).toString();
		}
	}

	public boolean isCheck() {
		return check;
	}
	
}
