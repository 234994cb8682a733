/*
 * Registers the local service with Consul and keeps a provider list for each scenario identifier,
 * taken from Consul. initInternal must run before startInternal, because the helper it creates is
 * what register, lookups and unregister all use. getInstances serves providers from a static table
 * shared by every instance in the JVM. On a miss, refreshKey fetches from Consul, stores the set
 * and starts a watch whose events reach onProviderChange, which rebuilds and replaces that
 * scenario's set. Fetches and events both set a timestamp and a change flag, which isSinceModified
 * clears with a compare-and-swap.
 */
package cn.com.drabevia.asdk.registry.consul;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.consul.model.ProviderChangeEvent;
import cn.com.drabevia.asdk.registry.consul.model.ProviderInfoTable;
import cn.com.drabevia.asdk.registry.consul.model.ProviderMetaInfo;
import cn.com.drabevia.asdk.registry.consul.util.Base62XUtil;

import com.orbitz.consul.cache.ServiceHealthKey;
import com.orbitz.consul.model.health.Service;
import com.orbitz.consul.model.health.ServiceHealth;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

public class ConsulDiscovery extends AbstractDiscovery implements DiscoveryClient {
    private static final Logger logger = LoggerFactory.getLogger(ConsulDiscovery.class);

    /**
     * Static, so every ConsulDiscovery in the JVM reads and writes the same scenario-to-providers
     * entries.
     */
    private static final ProviderInfoTable PROVIDER_INFO_TABLE = new ProviderInfoTable();

    /**
     * Passed to the helper in initInternal; the address to register is registerUri, not this.
     */
    private final URI client;

    private ConsulHelper helper;

    /**
     * Time of the last successful fetch or watch event, compared in isSinceModified against the
     * caller's timestamp.
     */
    private long lastModifiedTimestamp;

    /**
     * Set to 1 whenever a fetch succeeds or an event arrives, and set back to 0 only by the
     * compare-and-swap in isSinceModified.
     */
    private volatile int isChange;

    private long isChangeFieldOffset;

    private Unsafe unsafe;

    public ConsulDiscovery(URI client, URI uri, HealthIndicator healthIndicator) {
        super(uri, healthIndicator);
        // Obtain Unsafe and the offset of isChange, used for the compare-and-swap in isSinceModified
        Class clazz = Unsafe.class;
        try {
            Field field = clazz.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
            Class consulDiscoveryClass = ConsulDiscovery.class;
            Field isChangeField = consulDiscoveryClass.getDeclaredField("isChange");
            isChangeField.setAccessible(true);
            isChangeFieldOffset = unsafe.objectFieldOffset(isChangeField);
        } catch (NoSuchFieldException e) {
            logger.error("failure occur when get unsafe", e);
        } catch (IllegalAccessException e) {
            logger.error("failure occur when get unsafe", e);
        }
        this.client = client;


    }


    @Override
    protected void initInternal() throws LifecycleException {
        helper = new ConsulHelper(client, this);
        helper.init();
    }

    @Override
    protected void startInternal() throws LifecycleException {
        // Registration comes before super.startInternal, and any failure is wrapped as a
        // LifecycleException, so the rest of startup does not run when Consul refuses the service.
        try {
            register();
        } catch (Exception e) {
            throw new LifecycleException(e);
        }
        super.startInternal();
    }

    private ProviderMetaInfo providerMetaInfo() {
        URI uri = registerUri;
        // The glossary value becomes a metadata key whose value is the URI's protocol, next to all
        // the URI parameters from toMap.
        String serviceRole = GlossaryTable.get("SERVICE_ROLE_KEY");
        String generic = uri.getParameter(Constants.COMMON_GENERIC_KEY.name());
        String scenario = uri.getParameter(Constants.COMMON_SCENARIOSCODE_KEY.name());
        String scenarioVersion = uri.getParameter(Constants.COMMON_SCENARIOSCODE_VERSION.name());
        String sysCode = uri.getParameter(Constants.PARAMETERS.COMMON_APPLICATION_KEY.key());
        String service = uri.getParameter(Constants.PARAMETERS.COMMON_SERVICE_KEY.key());
        String serviceVersion = uri.getParameter(Constants.PARAMETERS.COMMON_VERSION_KEY.key());
        String category = uri.getProtocol();

        Map<String, String> metaInfo = uri.toMap();
        metaInfo.put(serviceRole, category);

        // generic is true only when the parameter is exactly "true": "TRUE" or a missing parameter
        // both give false.
        return new ProviderMetaInfo()
                .setGeneric("true".equals(generic))
                .setSysCode(sysCode)
                .setService(service)
                .setServiceVersion(serviceVersion)
                .setScenario(scenario)
                .setScenarioVersion(scenarioVersion)
                .setMetaInfo(metaInfo)
                .setUri(uri);
    }

    /**
     * For example, service "order" and version "1.0" give "order/1.0"; used only in the
     * registration log line.
     */
    private String serviceKey(String service, String serviceVersion) {
        StringBuilder builder = new StringBuilder(service);
        return builder.append("/").append(serviceVersion).toString();
    }

    private void register() throws RegistryException {
        ProviderMetaInfo providerMetaInfo = this.providerMetaInfo();
        try {
            helper.registerService(providerMetaInfo);
        } catch (IllegalStateException e) {
            logger.error("failed to register service info to consul server.", e);
            // The exception is rethrown after logging, so startInternal turns it into a
            // LifecycleException.
            throw e;
        }
        logger.info(String.format("register successfully , the registered content is：%s",
                serviceKey(providerMetaInfo.getService(), providerMetaInfo.getServiceVersion())));
    }


    private Set<URI> getProviders(String scenarioIdentify) {
        logger.debug(String.format("start to get provider for %s", scenarioIdentify));
        try {
            Set<URI> providers = helper.getServiceList(scenarioIdentify);
            // A fetch sets the timestamp and change flag only when it succeeds; a failed fetch
            // leaves both as they were. A watch event sets them too.
            lastModifiedTimestamp = System.currentTimeMillis();
            isChange = 1;
            return providers;
        } catch (IllegalStateException e) {
            logger.error("failed to get providers from consul server.", e);
        }
        // A failed fetch returns null, so refreshKey stores nothing and the next lookup queries
        // Consul again.
        return null;
    }

    /**
     * Declares IllegalStateException, which refreshKey catches and only logs.
     */
    private void watch(String scenarioIdentify) throws IllegalStateException {
        helper.watch(scenarioIdentify);
    }

    @Override
    protected void refreshKey(String scenarioIdentify) {
        logger.debug(String.format("start to refresh providers for %s", scenarioIdentify));
        Set<URI> providers = getProviders(scenarioIdentify);
        if (providers == null) {
            return;
        }
        // The entry is stored before the watch starts. A failed watch is only logged, so the
        // fetched set stays cached, and this method does not retry the watch.
        PROVIDER_INFO_TABLE.put(scenarioIdentify, providers);
        try {
            logger.debug(String.format("start to watch %s", scenarioIdentify));
            watch(scenarioIdentify);
            logger.debug(String.format("finish to watch %s", scenarioIdentify));
        } catch (IllegalStateException e) {
            logger.error(String.format("fail to watch %s", scenarioIdentify), e);
        }
    }

    @Override
    protected void getInstances(String scenarioIdentify, String protocol, Set<URI> uris) {
        logger.debug(String.format("start to get list of providers for [%s]", scenarioIdentify));
        // On a hit the cached set is filtered straight away, with no call to Consul. Matches are
        // added to the caller's set, which is never cleared here.
        if (PROVIDER_INFO_TABLE.containsKey(scenarioIdentify)) {
            filter(PROVIDER_INFO_TABLE.get(scenarioIdentify), protocol, uris);
            logger.debug(String.format("return the list of providers for [%s] from cache, the providers are %s",
                    scenarioIdentify, uris));
            return;
        }
        logger.debug(String.format("do not found providers for [%s] from cache, start to refresh provider info.",
                scenarioIdentify));
        // refreshKey stores an entry for this key, even an empty one, unless the fetch fails; then
        // the filter below finds no providers.
        refreshKey(scenarioIdentify);


        filter(PROVIDER_INFO_TABLE.get(scenarioIdentify), protocol, uris);

        logger.debug(String.format("the list of providers for [%s] is %s", scenarioIdentify, uris));
    }


    /**
     * Returns the caller's set unchanged when the protocol is blank or there are no candidates.
     * Otherwise it keeps a URI only when its name equals the requested protocol and its
     * getProtocol equals the glossary's provider-role value; for protocol "http", a URI named
     * "http" with any other role is skipped.
     */
    private Set<URI> filter(Set<URI> origin, String protocol, Set<URI> uris) {
        String providerRole = GlossaryTable.get("SERVICE_PROVIDER_ROLE_KEY");
        if (StringUtils.isBlank(protocol) || origin == null || origin.isEmpty()) {
            return uris;
        }
        for (URI uri : origin) {
            if (protocol.equals(uri.getName()) && providerRole.equals(uri.getProtocol())) {
                uris.add(uri);
            }
        }
        return uris;
    }


    /**
     * Because the swap moves the flag from 1 to 0, only one caller that passes the timestamp check
     * gets true for each change. Later callers get false until a fetch or event sets the flag
     * again.
     */
    @Override
    public boolean isSinceModified(long timestamp) {
        // The flag is only examined when the caller's timestamp predates the last successful
        // fetch or watch change, because && stops at the timestamp check otherwise.
        return timestamp < lastModifiedTimestamp && unsafe.compareAndSwapInt(this, isChangeFieldOffset, 1, 0);
    }

    @Override
    public Map<String, Set<URI>> getServices() {
        // A new HashMap is built from the table's map, so adding or removing keys in the result
        // does not change the table.
        return new HashMap<String, Set<URI>>(PROVIDER_INFO_TABLE.toMap());
    }

    // Joins the third and fourth path segments of the scenario identifier
    private String generateServiceKeyWithOutBase62X(String scenarioIdentify) {
        // For example, "/x/code/1.0" splits into "", "x", "code", "1.0" and gives "code1.0"; fewer
        // than four segments throws ArrayIndexOutOfBoundsException.
        String[] params = scenarioIdentify.split("/");
        return params[2] + params[3];
    }

    public void onProviderChange(ProviderChangeEvent providerChangeEvent) {
        logger.debug("receive ProviderChangeEvent.");

        String serviceName = providerChangeEvent.getServiceName();

        String scenarioIdentify = providerChangeEvent.getScenarioIdentify();
        String scenarioKeyWithOutBase62x = generateServiceKeyWithOutBase62X(scenarioIdentify);


        String role = GlossaryTable.get("SERVICE_ROLE_KEY");

        Map<ServiceHealthKey, ServiceHealth> currentHealthProviders = providerChangeEvent.getCurrentHealthProviders();

        Iterator<Map.Entry<ServiceHealthKey, ServiceHealth>> iterator = currentHealthProviders.entrySet().iterator();

        // Sized for every healthy instance in the event, though some may be skipped by the
        // scenario check below.
        Set<URI> providers = new HashSet<URI>(currentHealthProviders.size());

        while (iterator.hasNext()) {
            Map.Entry<ServiceHealthKey, ServiceHealth> entry = iterator.next();
            ServiceHealth serviceHealth = entry.getValue();
            Service service = serviceHealth.getService();


            Map<String, String> meta = service.getMeta();

            // Metadata keys are decoded with Base62XUtil before lookup, so the lookups below use
            // plain constant names.
            Map<String, String> metaInfoMap = Base62XUtil.getDecodedKeyMap(meta);

            String roleCategory = metaInfoMap.get(role);
            String name = metaInfoMap.get(Constants.PROTOCOL_NAME_KEY.name());

            String generic = metaInfoMap.get(Constants.COMMON_GENERIC_KEY.name());
            String scenario = metaInfoMap.get(Constants.COMMON_SCENARIOSCODE_KEY.name());
            String scenarioVersion = metaInfoMap.get(Constants.COMMON_SCENARIOSCODE_VERSION.name());


            // A missing scenario or version is joined as the text "null", so such an instance
            // matches only when it is generic.
            String scenarioKey = scenario + scenarioVersion;

            // Generic instances are kept for any scenario. Others must match the identifier's
            // segments: scenario "code" with version "1.0" gives "code1.0", which matches
            // "/x/code/1.0".
            if (!"true".equals(generic) && !scenarioKeyWithOutBase62x.equals(scenarioKey)) {
                continue;
            }

            String ip = metaInfoMap.get(Constants.PROTOCOL_HOST_KEY.name());

            // A missing or non-numeric port throws NumberFormatException, which ends the method
            // before the table is replaced, so one bad instance discards the whole event.
            int port = Integer.valueOf(metaInfoMap.get(Constants.PROTOCOL_PORT_KEY.name()));

            // With no role in the metadata, the instance is taken as a provider and its name is
            // forced to "http", even if a protocol name was present.
            if (roleCategory == null) {
                roleCategory = "provider";
                name = "http";
            }

            URI uri = new URI(roleCategory, name, ip, port);


            // The URI carries the full decoded metadata as parameters, besides the four values
            // given to its constructor.
            uri.setAllParameters(metaInfoMap);
            providers.add(uri);

        }

        // The whole entry is replaced, so any instance missing from this event drops out of the
        // table, and the change is reported through isSinceModified as a fetch is.
        PROVIDER_INFO_TABLE.replaceAll(scenarioIdentify, providers);
        lastModifiedTimestamp = System.currentTimeMillis();
        isChange = 1;

        logger.debug(String.format("current providers for [%s] are [%s].", serviceName, providers));
    }


    /**
     * Delegates to the helper, which must already exist from initInternal.
     */
    public void unregister(URI uri) {
        helper.unregister(uri);
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        // Like a ZooKeeper node, the registration goes with its discovery; then the helper stops
        // its health caches.
        unregister(registerUri);
        // The helper is destroyed after unregistering, because unregister uses it, and before
        // super.destroyInternal.
        helper.destroy();
        super.destroyInternal();
    }
}
