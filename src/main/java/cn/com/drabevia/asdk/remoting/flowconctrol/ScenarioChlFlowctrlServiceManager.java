/*
 * Builds and caches flow-control services for each scenario-and-channel pair, with one manager per
 * system code. compareAndInit compares incoming configuration text with the text last applied for
 * the pair. It drops the service when the text is null, leaves it alone when the text is
 * unchanged, and otherwise rebuilds the service from the parsed properties. Each new service is
 * sized with the scenario's provider count from FlowCtrlInfoManager. changeGlobleFlowCtrl later
 * re-initialises every channel service with updated counts looked up by scene name.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * <p>
 * 玩法渠道粒度的流控服务管理，按系统码区分实例。
 * </p>
 * 
 */
public class ScenarioChlFlowctrlServiceManager {
    
    private static Map<String, ScenarioChlFlowctrlServiceManager> managers = new ConcurrentHashMap<String, ScenarioChlFlowctrlServiceManager>();
    
    private String systemCode;
    
    /**
     * Per manager, so each system code keeps its own channel services, like scenariosUri below.
     */
    private Map<String, ChannelFlowctrlService> channelServices = new ConcurrentHashMap<String, ChannelFlowctrlService>();
    
    /**
     * Maps each composed scenario-channel key to the configuration text last applied for it.
     * compareAndInit uses this map to detect change.
     */
    private Map<String, String> scenariosUri = new ConcurrentHashMap<String, String>();

    /**
     * 统一的连接符
     */
    static final String FIX = "__";
    
    protected Map<String, String> getScenariosUri() {
        return scenariosUri;
    }

    public static final ScenarioChlFlowctrlServiceManager getInstance(String systemCode) {
        ScenarioChlFlowctrlServiceManager instance = managers.get(systemCode);
        if(instance == null) {
            instance = new ScenarioChlFlowctrlServiceManager(systemCode);
            ScenarioChlFlowctrlServiceManager existing = managers.putIfAbsent(systemCode, instance);
            if(existing != null) {
                instance = existing;
            }
        }
        return instance;
    }
    
    /**
     * All map work goes through managers.get(systemCode) rather than this instance, so the manager
     * for that code must exist. Example: text "A" then "A" does nothing on the second call; "A"
     * then "B" removes the service and rebuilds it from "B".
     */
    public void compareAndInit(String systemCode, String scenariosName, String codeString, String channelName) {
        String key = getKey(scenariosName, channelName);
        if(codeString == null) {
            managers.get(systemCode).removeChannelFlowctrl(scenariosName, channelName);
            managers.get(systemCode).getScenariosUri().remove(key);
            return;
        }
        String concurrent = managers.get(systemCode).getScenarioChlUri(key);
        if(concurrent == null) {
            initScenariosChlFlowctrlService(codeString, systemCode, scenariosName, channelName);
        } else {
            if(concurrent.equals(codeString)) {
                //相等不做处理
                return;
            }
            //移除，并重新初始化
            managers.get(systemCode).removeChannelFlowctrl(scenariosName, channelName);
            managers.get(systemCode).getScenariosUri().remove(key);
            initScenariosChlFlowctrlService(codeString, systemCode, scenariosName, channelName);
        }
    }

    /**
     * The separator wraps both names, e.g. scenario "pay" and channel "app" give "__pay__app__".
     */
    private String getKey(String scenariosName, String channelName) {
        return FIX + scenariosName + FIX + channelName + FIX;
    }
    
    private void initScenariosChlFlowctrlService(String codeString, String systemCode, String scenariosName,
            String channelName) {
        // Only the keys "maxflow", "strategy" and "useable" are read. Any key that is absent
        // leaves that setting at the service's default.
        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        String maxflow = properties.get("maxflow");
        String strategy = properties.get("strategy");
        String usable = properties.get("useable");
        String key = getKey(scenariosName, channelName);
        ChannelFlowctrlService channelFlowctrlService = new ChannelFlowctrlService();
        channelFlowctrlService.setChannelName(channelName);
        channelFlowctrlService.setSceneName(scenariosName);
        channelFlowctrlService.setSystemCode(systemCode);
        if (maxflow != null) {
            // A non-numeric maxflow throws NumberFormatException before anything is registered or
            // cached, so the same text is parsed again on the next call.
            long max = Long.parseLong(maxflow);
            // Defaults to one provider. The count is looked up by scenario name, not channel name,
            // so all channels of a scenario share it.
            int providers = 1;
            FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
            if (flowCtrlInfoManager != null) {
                AtomicInteger atomicInteger = flowCtrlInfoManager.getCountOfScnoProviders().get(scenariosName);
                if (atomicInteger != null) {
                    providers = atomicInteger.get();
                }
            }
            channelFlowctrlService.setGlobleFlowCtrl(max);
            channelFlowctrlService.initChlFlowctrl(providers);
        }
        if (strategy != null) {
            // Names are matched ignoring case; any other strategy value is ignored.
            if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
                channelFlowctrlService.setTrategyType(TrategyType.CV);
            } else if (strategy.equalsIgnoreCase(TrategyType.TPS.name())) {
                channelFlowctrlService.setTrategyType(TrategyType.TPS);
            }
        }
        if (usable != null) {
            // Boolean.valueOf yields true only for "true" in any case; every other value turns the
            // switch off.
            channelFlowctrlService.setUsable(Boolean.valueOf(usable));
        }
        // The service is registered before its text is cached, so the cache never points at a
        // missing service because of a failure in this method.
        managers.get(systemCode).addChannelFlowctrl(channelFlowctrlService);
        managers.get(systemCode).getScenariosUri().put(key, codeString);
    }
    
    /**
     * <p>获取玩法渠道的配置流控</p>
     */
    private String getScenarioChlUri(String scenariosName) {
        // The argument is the composed key from getKey, not a bare scenario name.
        return scenariosUri.get(scenariosName);
    }
    
    public static final ScenarioChlFlowctrlServiceManager get(String systemCode) {
        return managers.get(systemCode);
    }
    
    private ScenarioChlFlowctrlServiceManager(String systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * A null map, or a scene absent from it, re-initialises that service with 0 providers.
     */
    public void changeGlobleFlowCtrl(Map<String, AtomicInteger> maps) {
        for (ChannelFlowctrlService channelFlowctrlService : channelServices.values()) {
            int change = 0;
            if (maps != null) {
                AtomicInteger temp = maps.get(channelFlowctrlService.getSceneName());
                if (temp != null) {
                    change = temp.get();
                }
            }
            channelFlowctrlService.initChlFlowctrl(change);
        }
    }
    
    /**
     * <p>加入该玩法渠道的流控策略</p>
     * @param channelFlowctrlService
     */
    public void addChannelFlowctrl(ChannelFlowctrlService channelFlowctrlService) {
        String channelName = channelFlowctrlService.getChannelName();
        String key = getKey(channelFlowctrlService.getSceneName(), channelName);
        channelServices.put(key, channelFlowctrlService);
    }
    
    public ChannelFlowctrlService getChannelFlowctrlService(String scenarioName, String channelName) {
        String key = getKey(scenarioName, channelName);
        return channelServices.get(key);
    }
    
    public void removeChannelFlowctrl(String scenarioName, String channelName) {
        // The key is built exactly as in addChannelFlowctrl, so the scene and channel names must
        // match the ones registered.
        String key = getKey(scenarioName, channelName);
        if(channelServices.containsKey(key)) {
            channelServices.remove(key);
        }
    }

    public String getSystemCode() {
        return systemCode;
    }

}
