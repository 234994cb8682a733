/*
 * Builds and caches scenario-level flow-control services, with one manager per system code.
 * compareAndInit compares incoming configuration text with the text last applied for a scenario.
 * It removes the service on null, ignores identical text, and otherwise discards and rebuilds the
 * service from the parsed maxflow, strategy and useable properties. The provider count for the
 * initial split comes from FlowCtrlInfoManager. changeGlobleFlowCtrl later pushes updated counts
 * to each registered scenario service.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ScenarioFlowctrlServiceManager {
    
    private static Map<String, ScenarioFlowctrlServiceManager> managers = new ConcurrentHashMap<String, ScenarioFlowctrlServiceManager>();
    
    private String systemCode;
    
    /**
     * Per manager, so each system code keeps its own scenario services.
     */
    private Map<String, ScenariosFlowctrlService> scenariosServices = new ConcurrentHashMap<String, ScenariosFlowctrlService>();
    
    /**
     * Maps scenario name to the configuration text last applied, which compareAndInit uses to
     * detect change.
     */
    private Map<String, String> scenariosUri = new ConcurrentHashMap<String, String>();
    
    protected Map<String, String> getScenariosUri() {
        return scenariosUri;
    }

    /**
     * putIfAbsent settles a creation race, so concurrent first callers end up sharing one manager.
     */
    public static final ScenarioFlowctrlServiceManager getInstance(String systemCode) {
        ScenarioFlowctrlServiceManager instance = managers.get(systemCode);
        if(instance == null) {
            instance = new ScenarioFlowctrlServiceManager(systemCode);
            ScenarioFlowctrlServiceManager existing = managers.putIfAbsent(systemCode, instance);
            if(existing != null) {
                instance = existing;
            }
        }
        return instance;
    }
    
    /**
     * All work goes through managers.get(systemCode), so getInstance must have run for that code,
     * or this throws NullPointerException. Example: text "A" followed by "A" is a no-op, while "A"
     * followed by "B" removes the service and rebuilds it.
     */
    public void compareAndInit(String systemCode, String scenariosName, String codeString) {
        if(codeString == null) {
            managers.get(systemCode).removeScenarioFlowctrl(scenariosName);
            managers.get(systemCode).getScenariosUri().remove(scenariosName);
            return;
        }
        String concurrent = managers.get(systemCode).getScenarioUri(scenariosName);
        if(concurrent == null) {
            initScenariosFlowctrlService(codeString, systemCode, scenariosName);
        } else {
            if(concurrent.equals(codeString)) {
                //相等不做处理
                return;
            }
            //移除，并重新初始化
            managers.get(systemCode).removeScenarioFlowctrl(scenariosName);
            managers.get(systemCode).getScenariosUri().remove(scenariosName);
            initScenariosFlowctrlService(codeString, systemCode, scenariosName);
        }
    }
    
    private void initScenariosFlowctrlService(String codeString, String systemCode, String scenariosName) {
        // Properties that are absent leave the new service at its defaults.
        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        String maxflow = properties.get("maxflow");
        String strategy = properties.get("strategy");
        String usable = properties.get("useable");
        ScenariosFlowctrlService scs = new ScenariosFlowctrlService(scenariosName);
        scs.setSystemCode(systemCode);
        if (maxflow != null) {
            // A non-numeric maxflow throws NumberFormatException before registration or caching,
            // so the text is retried on the next call.
            long max = Long.parseLong(maxflow);
            // The provider count defaults to 1 when no count is recorded for the scenario.
            int providers = 1;
            FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
            if (flowCtrlInfoManager != null) {
                AtomicInteger atomicInteger = flowCtrlInfoManager.getCountOfScnoProviders().get(scenariosName);
                if (atomicInteger != null) {
                    providers = atomicInteger.get();
                }
            }
            // The limit is stored before the provider count is applied, so the per-provider split
            // is computed from the new limit.
            scs.setGlobleFlowCtrl(max);
            scs.changeGlobleFlowCtrl(providers);
        }
        if (strategy != null) {
            // Strategy names are compared without regard to case, and an unknown value keeps the
            // default strategy.
            if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
                scs.setTrategyType(TrategyType.CV);
            } else if (strategy.equalsIgnoreCase(TrategyType.TPS.name())) {
                scs.setTrategyType(TrategyType.TPS);
            }
        }
        if (usable != null) {
            // Only "true", in any case, enables the service; every other value disables it.
            scs.setUsable(Boolean.valueOf(usable));
        }
        // The service is registered before its text is cached.
        managers.get(systemCode).addScenarioFlowctrl(scs);
        managers.get(systemCode).getScenariosUri().put(scenariosName, codeString);
    }
    
    /**
     * <p>获取场景的配置流控</p>
     */
    private String getScenarioUri(String scenariosName) {
        return scenariosUri.get(scenariosName);
    }
    
    public static final ScenarioFlowctrlServiceManager get(String systemCode) {
        return managers.get(systemCode);
    }
    
    /**
     * The manager must already exist. The service and its cached text are removed.
     */
    public static final void destroy(String systemCode, String scenarioName) {
        managers.get(systemCode).removeScenarioFlowctrl(scenarioName);
        managers.get(systemCode).getScenariosUri().remove(scenarioName);
    }
    
    private ScenarioFlowctrlServiceManager(String systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * A null map, or a scenario absent from it, passes 0 providers to that service.
     */
    public void changeGlobleFlowCtrl(Map<String, AtomicInteger> maps) {
        for (ScenariosFlowctrlService scenariosFlowctrlService : scenariosServices.values()) {
            int change = 0;
            if (maps != null) {
                AtomicInteger temp = maps.get(scenariosFlowctrlService.getScenarioName());
                if (temp != null) {
                    change = temp.get();
                }
            }
            scenariosFlowctrlService.changeGlobleFlowCtrl(change);
        }
    }
    
    /**
     * <p>加入该场景的流控策略</p>
     * @param scenariosFlowctrlService
     */
    public void addScenarioFlowctrl(ScenariosFlowctrlService scenariosFlowctrlService) {
        String physicalGroup = scenariosFlowctrlService.getScenarioName();
        // The scenario name is the key, so adding a second service for the same scenario replaces
        // the first.
        scenariosServices.put(physicalGroup, scenariosFlowctrlService);
    }
    
    public ScenariosFlowctrlService getScenarioFlowctrlService(String scenarioName) {
        return scenariosServices.get(scenarioName);
    }
    
    public void removeScenarioFlowctrl(String scenarioName) {
        if(scenariosServices.containsKey(scenarioName)) {
            scenariosServices.remove(scenarioName);
        }
    }

    public String getSystemCode() {
        return systemCode;
    }

}
