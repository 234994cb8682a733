/*
 * Keeps two concurrent maps from service, version, scenario and scenario version to
 * InvocationMetadata: one for ordinary mappings and one for generic ones. registerMapping puts
 * each metadata into the map chosen by isGeneric and rejects a second registration under the same
 * four-part key. lookup first tries the exact key in the ordinary map. It then falls back to the
 * generic map with scenario and scenario version replaced by "*", so a generic mapping is found
 * this way only when it was registered with those wildcard values.
 */
package cn.com.drabevia.asdk.remoting.proxy;

import cn.com.drabevia.asdk.core.remoting.InvocationMappingRegistry;
import cn.com.drabevia.asdk.core.remoting.InvocationMetadata;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultInvocationMappingRegistry implements InvocationMappingRegistry {

    /**
     * Holds exact, non-generic mappings; the initial capacity of 48 only sizes the table.
     */
    private ConcurrentMap<CommonKey, InvocationMetadata> cache = new ConcurrentHashMap<CommonKey, InvocationMetadata>(48);

    private ConcurrentMap<CommonKey, InvocationMetadata> genericCache = new ConcurrentHashMap<CommonKey, InvocationMetadata>(48);

    private final static Logger logger = LoggerFactory.getLogger(DefaultInvocationMappingRegistry.class);

    @Override
    public InvocationMetadata lookup(String service, String version, String scenario, String scenarioVersion) throws NoSuchMethodException {
        CommonKey commonKey = CommonKey.valueOf(service, version, scenario, scenarioVersion);
        InvocationMetadata invocationMetadata = cache.get(commonKey);
        if (invocationMetadata == null) {
            // Fallback: for service "s", version "1" and scenario "pay", the key becomes (s, 1, *,
            // *), which matches a generic entry only if its scenario fields are literally "*".
            commonKey = CommonKey.valueOf(service, version, "*", "*");
            invocationMetadata = genericCache.get(commonKey);
        }

        if (invocationMetadata != null) return invocationMetadata;

        // Neither map had an entry; the message joins the four inputs as
        // service:version:scenario:scenarioVersion.
        throw new NoSuchMethodException(String.format("%s:%s:%s:%s", service, version, scenario, scenarioVersion));
    }

    @Override
    public void registerMapping(InvocationMetadata metadata) {
        if (metadata.isGeneric()) {
            // putIfAbsent makes the check and the insert one atomic step, so when two threads
            // register the same key only the first entry is kept and the other call throws.
            InvocationMetadata old = genericCache.putIfAbsent(CommonKey.valueOf(metadata.getService(),
                    metadata.getVersion(), metadata.getScenario(), metadata.getScenarioVersion()), metadata);
            if (old != null) {
                throw new IllegalStateException("Conflict invocation." + CommonKey.valueOf(metadata.getService(),
                        metadata.getVersion(), metadata.getScenario(), metadata.getScenarioVersion()));
            }
        } else {
            InvocationMetadata old = cache.putIfAbsent(CommonKey.valueOf(metadata.getService(),
                    metadata.getVersion(), metadata.getScenario(), metadata.getScenarioVersion()), metadata);
            if (old != null) {
                throw new IllegalStateException("Conflict invocation." + CommonKey.valueOf(metadata.getService(),
                        metadata.getVersion(), metadata.getScenario(), metadata.getScenarioVersion()));
            }
        }
        // Logging happens only after a successful insert, since a conflict throws before reaching
        // here.
        if (logger.isInfoEnabled()) {
            logger.info(String.format("Invocation[%s] mapping Registered", metadata));
        }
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

            // Fields are compared null-safely, so two keys with null in the same positions are
            // equal and can still serve as one map key.
            if (service != null ? !service.equals(commonKey.service) : commonKey.service != null) return false;
            if (version != null ? !version.equals(commonKey.version) : commonKey.version != null) return false;
            if (scenario != null ? !scenario.equals(commonKey.scenario) : commonKey.scenario != null) return false;
            return scenarioVersion != null ? scenarioVersion.equals(commonKey.scenarioVersion) : commonKey.scenarioVersion == null;
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination with null counted as 0, consistent with equals so
            // equal keys land in the same bucket.
            int result = service != null ? service.hashCode() : 0;
            result = 31 * result + (version != null ? version.hashCode() : 0);
            result = 31 * result + (scenario != null ? scenario.hashCode() : 0);
            result = 31 * result + (scenarioVersion != null ? scenarioVersion.hashCode() : 0);
            return result;
        }

    }
}
