/*
 * Keeps a table of Consul server nodes and calls their HTTP APIs to register, deregister and look
 * up providers. On init it reads the catalog node list from the configured address and keeps only
 * nodes whose serf health check passes. It then starts the shared HealthCheck and builds a
 * consul-client on the first healthy node. registerService and unregister repeat each call on
 * every node in the table. getServiceList queries the nodes in turn and lets concurrent callers
 * for one scenario share a single lookup, while watch feeds consul-client health caches into the
 * owning ConsulDiscovery.
 */
package cn.com.drabevia.asdk.registry.consul;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.lifecycle.DefaultLifecycle;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.registry.consul.health.HealthCheck;
import cn.com.drabevia.asdk.registry.consul.model.ConcurrentHashSet;
import cn.com.drabevia.asdk.registry.consul.model.FullHttpResponse;
import cn.com.drabevia.asdk.registry.consul.model.NodeInfo;
import cn.com.drabevia.asdk.registry.consul.model.NodeInfoTable;
import cn.com.drabevia.asdk.registry.consul.model.ProviderChangeEvent;
import cn.com.drabevia.asdk.registry.consul.model.ProviderMetaInfo;
import cn.com.drabevia.asdk.registry.consul.model.ServiceInfo;
import cn.com.drabevia.asdk.registry.consul.model.WaiterContain;
import cn.com.drabevia.asdk.registry.consul.util.Base62XUtil;
import cn.com.drabevia.asdk.registry.consul.util.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.orbitz.consul.Consul;
import com.orbitz.consul.HealthClient;
import com.orbitz.consul.cache.ServiceHealthCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : consul 帮助类 <br>
 */
public final class ConsulHelper extends DefaultLifecycle {

    private URI uri;
    // 可用的 consul server 说明表
    private NodeInfoTable nodeInfoTable;

    /**
     * Receives a ProviderChangeEvent from every health cache started in watch.
     */
    private ConsulDiscovery owner;

    /**
     * 返回 consul server 说明表
     */
    public NodeInfoTable getNodeInfoTable() {
        return nodeInfoTable;
    }

    /**
     * 返回 consul server 中指定的节点
     */
    public NodeInfo obtainOneConsulServer(String nodeName) throws IllegalStateException {
        // Asks each table node in turn for the catalog entry whose Node equals nodeName and
        // returns the first match. Any failure is swallowed by the catch below, including the
        // empty-result exception thrown inside the try, so the next node is tried.
        String endpoint = GlossaryTable.get("CATALOG_NODES");
        String httpPrefix = GlossaryTable.get("HTTP_PREFIX");

        Iterator<Map.Entry<String, NodeInfo>> iterator = nodeInfoTable.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NodeInfo> entry = iterator.next();
            NodeInfo nodeInfo = entry.getValue();
            String host = nodeInfo.getHost();
            int port = nodeInfo.getPort();
            StringBuilder urlBuilder = new StringBuilder(httpPrefix);
            urlBuilder.append(host)
                    .append(":")
                    .append(port)
                    .append(endpoint)
                    .append("?")
                    .append("filter=Node==")
                    .append(nodeName);
            String url = urlBuilder.toString();

            try {
                FullHttpResponse response = HttpUtil.get()
                        .url(url)
                        .execute();
                // 获取响应。
                String body = response.getBody();
                JSONArray nodes = JSONArray.parseArray(body);
                if (nodes.size() == 0) {
                    throw new IllegalStateException("no such node."
                            + "[node name is "
                            + nodeName
                            + "]");
                }
                JSONObject node = nodes.getJSONObject(0);
                String id = node.getString("ID");
                String name = node.getString("Node");
                String datacenter = node.getString("Datacenter");
                String nodeHost = node.getString("Address");
                JSONObject metaInfo = node.getJSONObject("Meta");
                // The HTTP port comes from the node's Meta http_port entry, not from the catalog
                // address. A missing Meta or a non-numeric value throws, and the catch moves on to
                // the next node.
                String nodePort = metaInfo.getString("http_port");
                NodeInfo nodeInfoTmp = new NodeInfo().setId(id)
                        .setName(name)
                        .setDatacenter(datacenter)
                        .setHost(nodeHost)
                        .setPort(Integer.valueOf(nodePort));
                return nodeInfoTmp;

            } catch (Exception e) {
                // 不处理
            }
        }
        // Reached when the table is empty, or when every node failed or had no match.
        throw new IllegalStateException("no such node."
                + "[node name is "
                + nodeName
                + "]");
    }

    /**
     * 获取所有的 consul servers 信息
     */
    private void obtainAllConsulServers() throws IllegalStateException {

        // Fills nodeInfoTable from the catalog node list of the first configured domain that
        // answers. Entries are keyed by node name, so a later duplicate name replaces the earlier
        // entry.
        logger.debug(String.format("start to obtain all servers. "
                + "current domains are [%s]", CONSUL_SERVER_DOMAINS));

        String endpoint = GlossaryTable.get("CATALOG_NODES");
        // The domains come from a HashSet, so the order in which they are tried is unspecified.
        for (String domain : CONSUL_SERVER_DOMAINS) {
            String url = domain + endpoint;
            try {
                FullHttpResponse response = HttpUtil.get()
                        .url(url)
                        .execute();

                String body = response.getBody();
                JSONArray nodes = JSONArray.parseArray(body);

                for (Object node : nodes) {
                    JSONObject nodeInfo = (JSONObject)node;
                    String id = nodeInfo.getString("ID");
                    String name = nodeInfo.getString("Node");
                    String datacenter = nodeInfo.getString("Datacenter");
                    String host = nodeInfo.getString("Address");
                    JSONObject metaInfo = nodeInfo.getJSONObject("Meta");
                    String port = metaInfo.getString("http_port");

                    // Nodes parsed before an exception stay in the table, even when the catch
                    // moves on to the next domain.
                    nodeInfoTable.put(name, new NodeInfo().setId(id)
                            .setName(name)
                            .setDatacenter(datacenter)
                            .setHost(host)
                            .setPort(Integer.valueOf(port)));

                }
                logger.debug(String.format("already to obtain all servers. current node info table are [%s]",
                        nodeInfoTable));

                // One answering domain is enough; the rest are not asked.
                return;
            } catch (Exception e) {
                // 不处理
            }
        }

        // initInternal wraps this in a LifecycleException.
        throw new IllegalStateException("the consul address in node.properties file is unavailable ! "
                + "please set a available address.");
    }

    /**
     * 获取 健康的 consul servers
     */
    private NodeInfoTable filterHeathServer() {
        // Builds a new table of the nodes whose serf health check passes, each stamped with the
        // X-Consul-Index header of its health response. nodeInfoTable itself is not changed here.
        logger.debug("start to filter health servers.");
        String httpPrefix = GlossaryTable.get("HTTP_PREFIX");
        String endpoint = GlossaryTable.get("HEALTH_NODE");
        String serfHealth = GlossaryTable.get("SERF_HEALTH_CHECK_ID");
        String statusKey = GlossaryTable.get("STATUS_KEY");
        String passingStatus = GlossaryTable.get("PASSING_STATUS_KEY");
        String checkIdKey = GlossaryTable.get("CHECK_ID_KEY");
        String xConsulIndex = GlossaryTable.get("X-Consul-Index");

        Iterator<Map.Entry<String, NodeInfo>> iterator = nodeInfoTable.iterator();
        NodeInfoTable healthNodeInfoTable = new NodeInfoTable();
        // The outer loop only picks which server answers the queries; the break after the inner
        // loop ends it once one server has reported on every node. With servers A and B, if A
        // fails on some node, continue loop retries from B, while the nodes already added from A
        // stay in the result.
        loop:
        while (iterator.hasNext()) {
            Map.Entry<String, NodeInfo> entry = iterator.next();
            NodeInfo nodeInfo = entry.getValue();
            String host = nodeInfo.getHost();
            int port = nodeInfo.getPort();
            StringBuilder builder = new StringBuilder(httpPrefix);
            String url = builder.append(host)
                    .append(":")
                    .append(port)
                    .append(endpoint)
                    .toString();

            // Every node of the table, including the queried server itself, is checked by
            // appending its name to the health-node URL.
            Iterator<Map.Entry<String, NodeInfo>> innerIterator = nodeInfoTable.iterator();
            while (innerIterator.hasNext()) {
                Map.Entry<String, NodeInfo> innerEntry = innerIterator.next();
                String nodeName = innerEntry.getKey();
                FullHttpResponse response = null;
                try {
                    logger.debug(String.format("the url getting health info of node for [%s] is [%s]",
                            nodeName,
                            url + nodeName));

                    response = HttpUtil.get()
                            .url(url + nodeName)
                            .execute();

                    logger.debug(String.format("the response headers for the url [%s] is [%s]",
                            url + nodeName,
                            response.getHeaders()));
                    logger.debug(String.format("the response body for the url [%s] is [%s]",
                            url + nodeName,
                            response.getBody()));

                } catch (Exception e) {
                    // 当前 consul server 不可用，换下一个
                    continue loop;
                }
                // 获取响应
                String body = response.getBody();
                JSONArray healths = JSONArray.parseArray(body);
                for (Object healthObj : healths) {
                    JSONObject health = (JSONObject)healthObj;
                    // Only the serf health check decides health; the other checks in the same
                    // response are skipped.
                    if (!serfHealth.equals(health.getString(checkIdKey))) {
                        continue;
                    }
                    String status = health.getString(statusKey);
                    if (passingStatus.equals(status)) {
                        Map<String, List<String>> headers = response.getHeaders();
                        List<String> headerValues = headers.get(xConsulIndex);
                        // The first X-Consul-Index header value is parsed as an int. Parsing here
                        // and of the body above sits outside the try, so its exceptions reach the
                        // caller.
                        int currentIndex = Integer.valueOf(headerValues.get(0));
                        healthNodeInfoTable.put(nodeName, innerEntry.getValue().setIndex(currentIndex));
                        break;
                    }
                }
            }
            break;
        }
        logger.debug(String.format("finish filtering health sevrers, the current health node info table is [%s]",
                healthNodeInfoTable));

        return healthNodeInfoTable;
    }

    /**
     * 刷新 carry consul servers for getting domains
     */
    private void resetServers(NodeInfoTable healthNodeInfoTable) {
        // Replaces the reference, so every later call sees only the healthy nodes.
        nodeInfoTable = healthNodeInfoTable;
    }

    public ConsulHelper(URI uri, ConsulDiscovery owner) {
        this.uri = uri;
        String address = uri.getRegistryAddress();
        String port = uri.getRegistryPort();
        // Only the registry address from the URI is added, so each helper starts from one domain,
        // prefixed with the HTTP prefix below.
        CONSUL_ADDRESSES.add(address + ":" + port);

        for (String addr : CONSUL_ADDRESSES) {
            CONSUL_SERVER_DOMAINS.add(GlossaryTable.get("HTTP_PREFIX") + addr);
        }
        this.owner = owner;
        nodeInfoTable = new NodeInfoTable();
    }

    private static final Logger logger = LoggerFactory.getLogger(ConsulHelper.class);

    private HealthCheck healthCheck;

    /** Started helpers sharing the process-wide check server; the last one destroyed stops it. */
    private static final AtomicInteger CHECK_SERVER_USERS = new AtomicInteger();

    /**
     * consul-client handle bound to the first healthy node; watch builds its health caches from
     * its health client.
     */
    private Consul client;

    private HealthClient healthClient;

    /**
     * Health caches started by watch, keyed by encoded service key; destroyInternal stops all of
     * them.
     */
    private Map<String, ServiceHealthCache> svHealthMap = new ConcurrentHashMap<>(16);

    /**
     * The steps run in order: discovery must fill the table before filtering, and HealthCheck must
     * be started before registerService asks it for check definitions.
     */
    @Override
    protected void initInternal() throws LifecycleException {

        // 获取所有的 consul server
        try {
            obtainAllConsulServers();
        } catch (IllegalStateException e) {
            throw new LifecycleException(e);
        }
        // 转入健康的consul server
        NodeInfoTable healthServers = filterHeathServer();

        // 更新管理的consul server table
        resetServers(healthServers);
        // The table is already reset when this throws, so it is left empty.
        if (healthServers.size() == 0) {
            throw new LifecycleException(new IllegalStateException("no healthy consul server is available."));
        }

        healthCheck = HealthCheck.getInstance();
        healthCheck.start();
        // The counter rises only after a successful start, matching the decrement in
        // destroyInternal.
        CHECK_SERVER_USERS.incrementAndGet();

        try {
            Iterator<Map.Entry<String, NodeInfo>> iterator = nodeInfoTable.iterator();

            // The table is non-empty here, so next() has an entry; which node comes first depends
            // on NodeInfoTable's iteration order.
            Map.Entry<String, NodeInfo> entry = iterator.next();
            NodeInfo nodeInfo = entry.getValue();
            String host = nodeInfo.getHost();
            int port = nodeInfo.getPort();

            // On MalformedURLException only an error is logged, and init finishes without client
            // and healthClient being set.
            URL url = new URL("http", host, port, "");
            // consul-client refuses to start a health cache (watch) unless the read timeout exceeds
            // the cache's 10 s blocking wait; it stretches the timeout itself for each such query.
            client = Consul.builder()
                    .withUrl(url)
                    .withReadTimeoutMillis(TimeUnit.SECONDS.toMillis(15))
                    .build();
            healthClient = client.healthClient();
        } catch (MalformedURLException e) {
            logger.error("invalid format url.", e);
        }

    }

    /**
     * The service id is the service token from the provider's meta info; registerService then
     * suffixes it per node.
     */
    private String generateServiceId(ProviderMetaInfo providerMetaInfo) {
        Map<String, String> metaInfoMap = providerMetaInfo.getMetaInfo();
        return metaInfoMap.get(Constants.COMMON_SERVICETOKEN_KEY.name());
    }

    private String generateServiceName(ProviderMetaInfo providerMetaInfo) {

        // For service demo and version 1.0, the name is the Base62XUtil encoding of demo/1.0, the
        // same key serviceKey builds from a scenario identify.
        StringBuilder builder = new StringBuilder(providerMetaInfo.getService());
        builder.append("/").append(providerMetaInfo.getServiceVersion());
        String serviceName = builder.toString();

        return Base62XUtil.encode(serviceName);
    }

    /**
     * Address and port are registered as empty and zero. The provider's host and port travel in
     * the meta map, where getServiceList reads them.
     */
    private String generateServiceAddress() {

        return "";
    }

    private int generateServicePort() {

        return 0;
    }

    /**
     * Requires healthCheck, which initInternal assigns.
     */
    private JSONArray generateChecks() throws IllegalStateException {
        return healthCheck.healthInfo();
    }

    /**
     * The meta map keys are encoded with Base62XUtil; getServiceList decodes them again with
     * getDecodedKeyMap.
     */
    private Map<String, String> generateMetaData(ProviderMetaInfo providerMetaInfo) {
        Map<String, String> metaInfo = providerMetaInfo.getMetaInfo();

        return Base62XUtil.getEncodedKeyMap(metaInfo);
    }

    /**
     * 根据 provider meta info 生成服务信息
     */
    private JSONObject generateServiceInfo(ProviderMetaInfo providerMetaInfo) throws IllegalStateException {

        JSONObject serviceInfo = new JSONObject();
        serviceInfo.put("id", generateServiceId(providerMetaInfo));
        serviceInfo.put("name", generateServiceName(providerMetaInfo));
        serviceInfo.put("address", generateServiceAddress());
        serviceInfo.put("port", generateServicePort());
        serviceInfo.put("meta", generateMetaData(providerMetaInfo));
        serviceInfo.put("checks", generateChecks());

        return serviceInfo;
    }

    /**
     * Appends an underscore and the node name to the id: id abc on node n1 becomes abc_n1.
     */
    private void resetServiceId(JSONObject serviceInfo, NodeInfo nodeInfo) {
        String serviceId = serviceInfo.getString("id");

        String nodeName = nodeInfo.getName();
        StringBuilder builder = new StringBuilder(serviceId);

        serviceInfo.put("id", builder.append("_")
                .append(nodeName)
                .toString());
    }

    /**
     * Registry addresses as host:port; the constructor adds the one from its URI.
     */
    private volatile Set<String> CONSUL_ADDRESSES = new HashSet<>();

    /**
     * The same addresses with the HTTP prefix, tried in turn by obtainAllConsulServers.
     */
    private volatile Set<String> CONSUL_SERVER_DOMAINS = new HashSet<>();

    /**
     * The per-node service ids registered for each provider URI, consumed and cleared by
     * unregister.
     */
    private final ConcurrentHashMap<URI, ConcurrentHashSet<String>> registeredProviders
            = new ConcurrentHashMap<>();

    private void addRegisteredProvider(URI uri, JSONObject providerInfo) {
        String providerId = providerInfo.getString("id");

        // putIfAbsent keeps the first set for a URI. When one exists, the new set is dropped and
        // the id is added to the existing one, so concurrent callers do not lose ids.
        ConcurrentHashSet<String> set = new ConcurrentHashSet<>(5);
        set.add(providerId);
        ConcurrentHashSet<String> oldSet = registeredProviders.putIfAbsent(uri, set);
        if (oldSet == null) {
            return;
        }
        oldSet.add(providerId);
    }

    public void registerService(ProviderMetaInfo providerMetaInfo) throws IllegalStateException {

        URI uri = providerMetaInfo.getUri();
        String service = providerMetaInfo.getService();
        String serviceVersion = providerMetaInfo.getServiceVersion();
        // serviceKey here only labels log messages.
        String serviceKey = service + serviceVersion;

        String endpoint = GlossaryTable.get("AGENT_SERVICE_REGISTER");
        String httpPrefix = GlossaryTable.get("HTTP_PREFIX");

        // Built once and reused across nodes; only its id changes per node.
        JSONObject serviceInfo = generateServiceInfo(providerMetaInfo);
        String baseServiceId = serviceInfo.getString("id");

        Iterator<Map.Entry<String, NodeInfo>> iterator = nodeInfoTable.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NodeInfo> entry = iterator.next();
            String nodeName = entry.getKey();
            NodeInfo nodeInfo = entry.getValue();
            String host = nodeInfo.getHost();
            int port = nodeInfo.getPort();
            StringBuilder urlBuilder = new StringBuilder(httpPrefix);
            String url = urlBuilder.append(host)
                    .append(":")
                    .append(port)
                    .append(endpoint)
                    .toString();
            // 每个节点的服务 id 都基于原始 id 生成
            serviceInfo.put("id", baseServiceId);
            // Without the reset above, ids would pile up suffixes: abc_n1, then abc_n1_n2.
            resetServiceId(serviceInfo, nodeInfo);

            // The id is recorded before the PUT, so unregister also tries ids whose registration
            // failed.
            addRegisteredProvider(uri, serviceInfo);

            // A failing node is only logged, so a network error on one node does not stop
            // registration on the others.
            try {
                HttpUtil.put()
                        .url(url)
                        .payload(serviceInfo)
                        .execute();

                logger.debug(String.format("success to register service [%s] to [ %s ] . the registered info is %s",
                        serviceKey, nodeName, serviceInfo));

            } catch (Exception e) {
                logger.warn(String.format("fail to register service [%s] to [ %s ].",
                        serviceKey, nodeName));
            }
        }
    }

    /**
     * Expects an identify with at least two slash-separated parts and encodes the first two:
     * svc/1.0/sc/2 gives the encoding of svc/1.0.
     */
    private String serviceKey(String scenarioIdentify) {
        String[] scenarioInfo = scenarioIdentify.split("/");

        StringBuilder builder = new StringBuilder(scenarioInfo[0]);
        String serviceKey = builder.append("/")
                .append(scenarioInfo[1])
                .toString();
        return Base62XUtil.encode(serviceKey);
    }

    /**
     * Needs at least four parts and joins the third and fourth without a separator: svc/1.0/sc/2
     * gives sc2, which getServiceList compares with scenario plus version.
     */
    private String scenarioKeyWithOutBase62x(String scenarioIdentify) {
        String[] scenarioInfo = scenarioIdentify.split("/");
        return scenarioInfo[2] + scenarioInfo[3];
    }

    /**
     * 为每个可用的 consul server 生成获取服务列表的地址
     */
    private List<String> generateURLForGotServiceList(String scenarioIdentify) {

        logger.debug(String.format("get current available consul server domains for %s",
                scenarioIdentify));
        String serviceKey = serviceKey(scenarioIdentify);
        String endpoint = GlossaryTable.get("CATALOG_SERVICE");
        String httpPrefix = GlossaryTable.get("HTTP_PREFIX");

        // One catalog-service URL per node, in table order.
        List<String> urls = new ArrayList<>(nodeInfoTable.size());
        Iterator<Map.Entry<String, NodeInfo>> iterator = nodeInfoTable.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, NodeInfo> entry = iterator.next();
            NodeInfo nodeInfo = entry.getValue();
            String host = nodeInfo.getHost();
            int port = nodeInfo.getPort();

            StringBuilder builder = new StringBuilder(httpPrefix);
            builder.append(host)
                    .append(":")
                    .append(port)
                    .append(endpoint)
                    .append(serviceKey);
            urls.add(builder.toString());
        }

        logger.debug(String.format("current available consul server domains [%s] for %s",
                urls, scenarioIdentify));
        return urls;
    }

    /**
     * 将提供者字符串转换成URI对象
     *
     * @param uriString URI字符串
     *
     * @return 如果解析失败，返回null, 否则返回 URI 对象
     */
    private URI toURI(String uriString) {
        URI uri = null;
        try {
            uri = URI.valueOf(uriString);
            if (logger.isTraceEnabled()) {
                logger.trace("提供者字符串:" + uriString + ",转换URI成功:" + uri.toFullString());
            }
        } catch (Exception e) {
            if (logger.isWarnEnabled()) {
                logger.warn("URI parse exception :" + uriString, e);
            }
        }
        return uri;
    }

    /**
     * The last X-Consul-Index seen per encoded service key.
     */
    private Map<String, ServiceInfo> serviceInfoMap = new ConcurrentHashMap<>(32);

    /**
     * At most one container per scenario identify at a time; while it is present, a lookup is in
     * progress and other callers wait on it.
     */
    private Map<String, WaiterContain<Thread, Set<URI>>> waiterContainMap = new ConcurrentHashMap<>(16);

    public Set<URI> getServiceList(String scenarioIdentify) throws IllegalStateException {

        logger.debug(String.format("start to get service list for %s", scenarioIdentify));

        String serviceKey = serviceKey(scenarioIdentify);
        String scenarioKeyWithOutBase62x = scenarioKeyWithOutBase62x(scenarioIdentify);
        String role = GlossaryTable.get("SERVICE_ROLE_KEY");
        String index = GlossaryTable.get("X-Consul-Index");

        WaiterContain<Thread, Set<URI>> waiterContain = new WaiterContain<>(8);
        // putIfAbsent makes the first caller the loader; later callers for the same identify join
        // the existing container and block.
        WaiterContain<Thread, Set<URI>> oldWaiterContain = waiterContainMap.putIfAbsent(scenarioIdentify,
                waiterContain);
        if (oldWaiterContain != null) {
            logger.debug(String.format("concurrent getter existed, so enter waiting state "
                            + "for getting service list of %s",
                    scenarioIdentify));
            oldWaiterContain.addAndWait(Thread.currentThread());

            logger.debug(String.format("concurrent getter finish work, so leave waiting state "
                            + "for getting service list of %s",
                    scenarioIdentify));

            // Returns the set the loader passed to release, which is empty when every server
            // failed.
            return oldWaiterContain.getMessage();
        }
        logger.debug(String.format("no concurrent getter , so start to get service list for %s",
                scenarioIdentify));

        List<String> urls = generateURLForGotServiceList(scenarioIdentify);
        // Shared across servers, so providers added before one server fails remain when the next
        // server answers.
        Set<URI> uris = new HashSet<>();
        for (String url : urls) {
            try {
                logger.debug(String.format("using [%s] consul server domain for %s getting process",
                        url, scenarioIdentify));
                FullHttpResponse response = HttpUtil.get()
                        .url(url)
                        .execute();

                String body = response.getBody();
                logger.debug(String.format("response data [%s] ,using [%s] consul server domain for %s getting process",
                        body, url, scenarioIdentify));
                JSONArray responseArray = JSONArray.parseArray(body);
                logger.debug(String.format("parse response data [%s] successfully "
                                + ",using [%s] consul server domain for %s getting process",
                        body, url, scenarioIdentify));

                for (Object responseObj : responseArray) {
                    JSONObject responseJsonObj = (JSONObject)responseObj;
                    JSONObject metaInfoObj = responseJsonObj.getJSONObject("ServiceMeta");

                    // The meta keys arrive encoded and are decoded before any lookup.
                    Map<String, String> encodedKeyMap = JSON.toJavaObject(metaInfoObj, Map.class);
                    Map<String, String> metaInfoMap = Base62XUtil.getDecodedKeyMap(encodedKeyMap);
                    logger.debug(String.format("service meta info %s "
                                    + ",using [%s] consul server domain for %s getting process",
                            metaInfoMap, url, scenarioIdentify));
                    String roleCategory = metaInfoMap.get(role);

                    String name = metaInfoMap.get(Constants.PROTOCOL_NAME_KEY.name());
                    String generic = metaInfoMap.get(Constants.COMMON_GENERIC_KEY.name());
                    String scenario = metaInfoMap.get(Constants.COMMON_SCENARIOSCODE_KEY.name());
                    String scenarioVersion = metaInfoMap.get(Constants.COMMON_SCENARIOSCODE_VERSION.name());
                    String scenarioKey = scenario + scenarioVersion;
                    // A provider matches when it is generic, or when its scenario plus version
                    // equals the identify's third and fourth parts: for sc2, scenario sc with
                    // version 2 matches.
                    if (("true".equals(generic) || scenarioKeyWithOutBase62x.equals(scenarioKey))) {
                        String ip = metaInfoMap.get(Constants.PROTOCOL_HOST_KEY.name());
                        // A missing or non-numeric port throws, and the rest of this server's
                        // answer is abandoned for the next URL.
                        int port = Integer.valueOf(metaInfoMap.get(Constants.PROTOCOL_PORT_KEY.name()));
                        // Meta without a role is treated as an http provider.
                        if (roleCategory == null) {
                            roleCategory = "provider";
                            name = "http";
                        }
                        URI uri = new URI(roleCategory, name, ip, port);
                        uri.setAllParameters(metaInfoMap);
                        uris.add(uri);
                    }
                }
                Map<String, List<String>> headers = response.getHeaders();
                List<String> values = headers.get(index);
                int currentIndex = Integer.valueOf(values.get(0));
                // Stores the index from this answer for the encoded service key, replacing any
                // earlier one.
                serviceInfoMap.put(serviceKey, new ServiceInfo().setCurrentIndex(currentIndex));

                // Waiters are released with the answer of the first server that answers.
                release(scenarioIdentify, waiterContain, uris);
                return uris;

            } catch (Exception e) {
                // 不处理
            }
        }

        // Reached only when every server URL failed. The waiters get no provider, as the caller
        // does once getProviders has caught this.
        release(scenarioIdentify, waiterContain, new HashSet<>());
        throw new IllegalStateException("consul is unavailable !");
    }

    /**
     * The message is set before unparking, so woken waiters read it; the container then leaves the
     * map, so the next getServiceList asks Consul again.
     */
    private void release(String scenarioIdentify, WaiterContain<Thread, Set<URI>> waiterContain, Set<URI> uris) {
        waiterContain.startNotify(uris);
        Iterator<Thread> waiterIterator = waiterContain.iterator();
        while (waiterIterator.hasNext()) {
            LockSupport.unpark(waiterIterator.next());
        }
        // The two-argument remove drops only this container, never one that a later loader has put
        // in.
        waiterContainMap.remove(scenarioIdentify, waiterContain);
    }

    /**
     * Encoded service keys that already have a health cache.
     */
    private final ConcurrentHashSet<String> WATCHED_SCENARIOS = new ConcurrentHashSet<>(32);

    public void watch(String scenarioIdentify) {
        String serviceKey = serviceKey(scenarioIdentify);

        // Deduplicated by service key, so a second scenario of the same service gets no cache of
        // its own, and events keep carrying the first scenario's identify.
        if (!WATCHED_SCENARIOS.addIfAbsent(serviceKey)) {
            return;
        }

        ServiceHealthCache svHealth = ServiceHealthCache.newCache(healthClient, serviceKey);
        // Each cache update is forwarded to the owner as a ProviderChangeEvent carrying the
        // current healthy entries.
        svHealth.addListener(newValues -> owner.onProviderChange(
                new ProviderChangeEvent().setScenarioIdentify(scenarioIdentify)
                        .setServiceName(serviceKey)
                        .setCurrentHealthProviders(newValues)
        ));
        svHealthMap.put(serviceKey, svHealth);
        // Requires healthClient from initInternal.
        svHealth.start();
    }

    @Override
    protected void destroyInternal() throws LifecycleException {
        Iterator<ServiceHealthCache> iterator = svHealthMap.values()
                .iterator();
        while (iterator.hasNext()) {
            iterator.next()
                    .stop();
        }
        // Only the last started helper to be destroyed shuts down the shared HealthCheck.
        if (CHECK_SERVER_USERS.decrementAndGet() == 0) {
            healthCheck.destroy();
        }
    }

    public void unregister(URI uri) {
        ConcurrentHashSet<String> providerIds = registeredProviders.remove(uri);
        if (providerIds == null) {
            return;
        }
        // The ids leave the map, so the discovery's destroy after ConsulRegistry.doUnregister does
        // not deregister them again. Each recorded id is deregistered on every server in the
        // current table, not only on the node its suffix names.
        Iterator<String> providerIterator = providerIds.iterator();
        while (providerIterator.hasNext()) {
            String providerId = providerIterator.next();
            String endpoint = GlossaryTable.get("AGENT_SERVICE_UNREGISTER");
            String httpPrefix = GlossaryTable.get("HTTP_PREFIX");

            Iterator<Map.Entry<String, NodeInfo>> iterator = nodeInfoTable.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, NodeInfo> entry = iterator.next();
                String nodeName = entry.getKey();
                NodeInfo nodeInfo = entry.getValue();
                String host = nodeInfo.getHost();
                int port = nodeInfo.getPort();
                StringBuilder urlBuilder = new StringBuilder(httpPrefix);
                // For id abc_n1, the URL is the node address, the deregister endpoint and abc_n1.
                String url = urlBuilder.append(host)
                        .append(":")
                        .append(port)
                        .append(endpoint)
                        .append(providerId)
                        .toString();

                try {
                    HttpUtil.put()
                            .url(url)
                            .execute();
                    logger.debug(String.format("success to deregister service [%s] from [ %s ].",
                            providerId, nodeName));
                } catch (Exception e) {
                    // Failures are only logged, and the loops go on to the next node and id.
                    logger.warn(String.format("fail to deregister service [%s] from [ %s ].",
                            providerId, nodeName));
                }
            }
        }
    }
}
