/*
 * Keeps, per system code, the rate-limit objects for each service and channel pair, and rebuilds
 * them when their configuration text changes. compareAndInit compares the incoming string with the
 * one stored in servicesUri under a key such as "__pay__app__". A null string removes the entry,
 * an equal string does nothing, and a new or different string parses maxflow, strategy and useable
 * into a fresh ChannelFlowctrlService. The rate-limit objects live in one static map shared by all
 * managers, keyed by system code plus that key, and changeGlobleFlowCtrl walks every entry in it.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ServiceChlFlowctrlServiceManager {

	private static Map<String, ServiceChlFlowctrlServiceManager> managers = new ConcurrentHashMap<String, ServiceChlFlowctrlServiceManager>();

	private String systemCode;

	private static Map<String, ChannelFlowctrlService> channelServices = new ConcurrentHashMap<String, ChannelFlowctrlService>();

	private Map<String, String> servicesUri = new ConcurrentHashMap<String, String>();

	protected Map<String, String> getServicesUri() {
		return servicesUri;
	}

	/**
	 * 根据系统码获取单例
	 *
	 * @param systemCode
	 */
	public final static ServiceChlFlowctrlServiceManager getInstance(String systemCode) {
		// putIfAbsent settles a race between first callers: if another thread stored a manager
		// first, that one is returned and the newly built one is dropped.
		ServiceChlFlowctrlServiceManager instance = managers.get(systemCode);
		if (instance == null) {
			instance = new ServiceChlFlowctrlServiceManager(systemCode);
			ServiceChlFlowctrlServiceManager existing = managers.putIfAbsent(systemCode, instance);
			if (existing != null) {
				instance = existing;
			}

		}
		return instance;
	}

	/**
	 * 流控参数发生变化，进行相关的流控策略变更
	 * 
	 * @param systemCode
	 * @param serviceName
	 * @param codeString
	 * @param channelName
	 */
	public void compareAndInit(String systemCode, String serviceName, String codeString, String channelName) {

		String key = getKey(serviceName, channelName);

		// Every step looks the manager up again through the static map, so getInstance must
		// already have run for this system code; otherwise managers.get returns null and the call
		// throws NullPointerException.
		if (codeString == null) {
			// 进行移除服务
			managers.get(systemCode).removeChannelFlowctrl(serviceName, channelName);
			managers.get(systemCode).getServicesUri().remove(key);
			return;
		}

		String concurrent = managers.get(systemCode).getServiceChlUri(key);
		// The stored value is the raw config text, so any textual difference, even reordered
		// properties, causes a rebuild.
		if (concurrent == null) {
			// 初始化ChannelFlowctrlService
			initServiceChlFlowctrlService(codeString, systemCode, serviceName, channelName);
		} else {
			if (concurrent.equals(codeString)) {
				return;
			} else {
				// 需要重新初始化ChannelFlowctrlService

				managers.get(systemCode).removeChannelFlowctrl(serviceName, channelName);
				// The old object and stored text are dropped before rebuilding; if parsing the new
				// text then throws, neither is put back.
				managers.get(systemCode).getServicesUri().remove(key);

				initServiceChlFlowctrlService(codeString, systemCode, serviceName, channelName);

			}
		}
	}

	static final String FIX = "__";

	private String getKey(String scenariosName, String channelName) {
		// For service "pay" and channel "app" this gives "__pay__app__".
		return FIX + scenariosName + FIX + channelName + FIX;
	}

	private void initServiceChlFlowctrlService(String codeString, String systemCode, String serviceName,
			String channelName) {
		Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
		String maxflow = properties.get("maxflow");
		String strategy = properties.get("strategy");
		String usable = properties.get("useable");

		String key = getKey(serviceName, channelName);

		ChannelFlowctrlService channelFlowctrlService = new ChannelFlowctrlService();
		channelFlowctrlService.setChannelName(channelName);
		channelFlowctrlService.setServceName(serviceName);
		channelFlowctrlService.setSystemCode(systemCode);

		if (maxflow != null) {
			// Non-numeric text makes Long.parseLong throw NumberFormatException, so nothing is
			// registered and the text is not stored.
			long max = Long.parseLong(maxflow);

			// 物理服务组获取提供者数目
			int providers = 1;
			// The provider count comes from FlowCtrlInfoManager's per-service counts and stays 1
			// when either lookup finds nothing.
			FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
			if (flowCtrlInfoManager != null) {
				AtomicInteger atomicInteger = flowCtrlInfoManager.getCountOfServiceProviders()
						.get(serviceName);
				if (atomicInteger != null) {
					providers = atomicInteger.get();
				}
			}
			channelFlowctrlService.setGlobleFlowCtrl(max);
			channelFlowctrlService.initChlFlowctrl(providers);
		}

		if (strategy != null) {
			// Matching ignores case; any other value leaves the strategy untouched.
			if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
				channelFlowctrlService.setTrategyType(TrategyType.CV);
			} else if (strategy.equalsIgnoreCase(TrategyType.TPS.name())) {
				channelFlowctrlService.setTrategyType(TrategyType.TPS);
			}
		}
		if (usable != null) {
			// Boolean.valueOf gives true only for "true" in any case; every other text turns
			// usable off.
			channelFlowctrlService.setUsable(Boolean.valueOf(usable));
		}

		managers.get(systemCode).addChannelFlowctrl(channelFlowctrlService);
		// The text is stored last, so a later call with the same string is skipped only after a
		// complete build.
		managers.get(systemCode).getServicesUri().put(key, codeString);

	}

	private String getServiceChlUri(String scenariosName) {
		return servicesUri.get(scenariosName);
	}

	public final static ServiceChlFlowctrlServiceManager get(String systemCode) {
		return managers.get(systemCode);
	}

	/**
	 * 单例
	 */
	private ServiceChlFlowctrlServiceManager(String systemCode) {
		this.systemCode = systemCode;
	}

	/**
	 * 变更全局流控值
	 * 
	 * @param maps
	 */
	public void changeGlobleFlowCtrl(Map<String, AtomicInteger> maps) {
		// channelServices is static, so this loop reaches channel entries of every system code,
		// not only this manager's. A null map or an unknown service name passes 0 to
		// initChlFlowctrl.
		for (ChannelFlowctrlService channelFlowctrlService : channelServices.values()) {
			int change = 0;
			if (maps != null) {
				AtomicInteger temp = maps.get(channelFlowctrlService.getServceName());
				if (temp != null) {
					change = temp.get();
				}
			}
			channelFlowctrlService.initChlFlowctrl(change);
		}
	}

	/**
	 * 注册渠道流控
	 * 
	 * @param channelFlowctrlService
	 */
	public void addChannelFlowctrl(ChannelFlowctrlService channelFlowctrlService) {
		String channelName = channelFlowctrlService.getChannelName();
		// The system-code prefix, giving for example "S01__pay__app__", keeps entries of different
		// managers apart in the shared static map.
		String key = systemCode + getKey(channelFlowctrlService.getServceName(), channelName);
		channelServices.put(key, channelFlowctrlService);

	}

	/**
	 * 获取渠道流控
	 * 
	 * @param serviceName
	 * @param channelName
	 * @return
	 */
	public ChannelFlowctrlService getChannelFlowctrlService(String serviceName, String channelName) {
		String key = systemCode + getKey(serviceName, channelName);
		return channelServices.get(key);
	}

	/**
	 * 移除渠道流控
	 * 
	 * @param serviceName
	 * @param channelName
	 */
	public void removeChannelFlowctrl(String serviceName, String channelName) {
		String key = systemCode + getKey(serviceName, channelName);
		if (channelServices.containsKey(key)) {
			channelServices.remove(key);
		}
	}

	/**
	 * 获取系统码
	 * 
	 * @return
	 */
	public String getSystemCode() {
		return systemCode;
	}

}
