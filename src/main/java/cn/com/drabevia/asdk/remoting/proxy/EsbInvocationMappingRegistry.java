/*
 * Resolves any service, version, scenario and scenario version to a generic mapping, creating it
 * on first use. lookup checks the map for the exact four-part key. On a miss it builds
 * InvocationMetadata targeting GenericService's $invoke method, marked generic, stores it through
 * registerMapping and then reads the map again. Nothing here removes entries, so each distinct key
 * seen by lookup stays cached.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.core.remoting.InvocationMappingRegistry;
import cn.com.drabevia.asdk.core.remoting.InvocationMetadata;
import cn.com.drabevia.asdk.remoting.service.GenericService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * <p>Esb动态代理映射注册表</p>
 */
public class EsbInvocationMappingRegistry implements InvocationMappingRegistry {

    /**
     * Holds every mapping, whether registered directly or created by lookup; keyed by all four
     * fields with no wildcard handling.
     */
    private ConcurrentMap<CommonKey, InvocationMetadata> genericCache = new ConcurrentHashMap<CommonKey, InvocationMetadata>(48);

    @Override
    public InvocationMetadata lookup(String service, String version, String scenario, String scenarioVersion) throws NoSuchMethodException {
        CommonKey commonKey = CommonKey.valueOf(service, version, scenario, scenarioVersion);
        InvocationMetadata invocationMetadata = genericCache.get(commonKey);
        if (invocationMetadata == null) {
            // getMethod throws NoSuchMethodException when there is no public $invoke taking four
            // Strings, a List and a Map, and lookup passes that on to its caller.
            Method method = GenericService.class.getMethod("$invoke", String.class, String.class, String.class, String.class, List.class, Map.class);
            invocationMetadata = InvocationMetadata.NEW().method(method).target(GenericService.class)
                    .generic(true)
                    .service(service)
                    .version(version)
                    .scenario(scenario)
                    .scenarioVersion(scenarioVersion)
                    .build();
            registerMapping(invocationMetadata);
        }
        // Reading the map again instead of returning the new object means that when two threads
        // miss at once and both register, putIfAbsent keeps the first entry and both callers get
        // that same instance.
        return genericCache.get(commonKey);
    }



    @Override
    public void registerMapping(InvocationMetadata metadata) {
        // A second registration under an existing key is ignored without error, leaving the first
        // metadata in place.
        genericCache.putIfAbsent(CommonKey.valueOf(metadata.getService(),
                metadata.getVersion(), metadata.getScenario(), metadata.getScenarioVersion()), metadata);
    }


    private static class CommonKey {
        private final String service;
        private final String version;
        private final String scenario;
        private final String scenarioVersion;

        static CommonKey valueOf(String service, String version, String scenario, String scenarioVersion) {
            return new CommonKey(service, version, scenario, scenarioVersion);
        }

        private CommonKey(String service, String version, String scenario, String scenarioVersion) {
            this.service = service;
            this.version = version;
            this.scenario = scenario;
            this.scenarioVersion = scenarioVersion;
        }

        /**
         * Treats "*" in this key's scenario or scenario version as matching any value; service and
         * version must be equal.
         */
        boolean match(String service, String version, String scenario, String scenarioVersion) {
            return this.service.equals(service) && this.version.equals(version)
                    && (this.scenario.equals("*") || this.scenario.equals(scenario))
                    && (this.scenarioVersion.equals("*") || this.scenarioVersion.equals(scenarioVersion));
        }

        @Override
        public String toString() {
            return "CommonKey{" +
                    "service='" + service + '\'' +
                    ", version='" + version + '\'' +
                    ", scenario='" + scenario + '\'' +
                    ", scenarioVersion='" + scenarioVersion + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CommonKey commonKey = (CommonKey) o;

            // Null-safe comparison of all four fields, matching hashCode below so that a lookup
            // with a freshly built key finds the stored entry.
            if (service != null ? !service.equals(commonKey.service) : commonKey.service != null) return false;
            if (version != null ? !version.equals(commonKey.version) : commonKey.version != null) return false;
            if (scenario != null ? !scenario.equals(commonKey.scenario) : commonKey.scenario != null) return false;
            return scenarioVersion != null ? scenarioVersion.equals(commonKey.scenarioVersion) : commonKey.scenarioVersion == null;
        }

        @Override
        public int hashCode() {
            int result = service != null ? service.hashCode() : 0;
            result = 31 * result + (version != null ? version.hashCode() : 0);
            result = 31 * result + (scenario != null ? scenario.hashCode() : 0);
            result = 31 * result + (scenarioVersion != null ? scenarioVersion.hashCode() : 0);
            return result;
        }
    }
}
