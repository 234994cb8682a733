/*
 * Listener scoped to a scenario within a service version; the parent constructor must run first so
 * that the scenario segment lands after the service one. Service A version 1 with scenario B
 * version 2 gives BASE "/agree/services/A/1/scenarios/B/2".
 */
package cn.com.drabevia.asdk.configuration.notify.zk;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.configuration.LockableInterest;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;

public abstract class ScenarioNotifyListener extends ServicesNotifyListener {
    
    
    /** 场景编码 **/
    protected final String scenario;
    
    /** 场景版本 **/
    protected final String scenarioVersion;
    
    public ScenarioNotifyListener(URI uri, ConfigurationCenter<LockableInterest, ?> registry, String servicecode,
            String serviceVersion,String scenario,String ScenarioVersion) {
        super(uri, registry, servicecode, serviceVersion);
        BASE  = BASE + '/' + "scenarios" + '/' + scenario + '/' + ScenarioVersion;
        this.scenario = scenario;
        this.scenarioVersion = ScenarioVersion;
    }


}
