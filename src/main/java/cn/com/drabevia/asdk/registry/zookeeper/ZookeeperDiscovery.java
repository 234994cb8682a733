/*
 * Registers this node in ZooKeeper as an ephemeral provider or consumer child and discovers
 * providers per scenario. A lookup through getInstances that misses the cache calls refreshKey,
 * which watches the scenario's properties path and calls refresh. refreshScenarios records which
 * system codes each scenario uses, and updateSystem loads each new system's provider list once.
 * updateProviders then rebuilds the per-scenario cache from those two maps. Watch events (process)
 * and reconnects re-enter refresh. protocolCache must name a path's category before it is
 * refreshed, and lastModified with updateHolder let readers detect changes through
 * isSinceModified.
 */
package cn.com.drabevia.asdk.registry.zookeeper;

import cn.com.drabevia.asdk.common.NodeTree;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.common.exception.RegistryException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleState;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.common.util.URIUtils;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;
import cn.com.drabevia.asdk.registry.BeanCreators;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.WatchedEvent;

public class ZookeeperDiscovery extends AbstractDiscovery implements DiscoveryClient,CuratorWatcher{

	private static final Logger logger = LoggerFactory.getLogger(ZookeeperDiscovery.class);
	/* 辅助类 */
	private ZookeeperHelper helper;
	/* 连接zookeeper的客户端 */
	private CuratorFramework client;
	/* 已监听的场景路径 */
	private Set<String> paths = new ConcurrentHashSet<String>();
	/* 场景与提供者服务集合映射 */
	private ConcurrentMap<String,Set<URI>> caches = new ConcurrentHashMap<String, Set<URI>>();
	/* 已加载的系统编码 */
	private ConcurrentHashSet<String> systems = new ConcurrentHashSet<String>();
	/* 路径与其类别的映射 */
	private ConcurrentMap<String, String> protocolCache = new ConcurrentHashMap<String, String>();
	/* 存放场景对应的系统编码 */
    private ConcurrentMap<String, Set<String>> scenariosMapper = new ConcurrentHashMap<String, Set<String>>();
    /* 存放系统的提供者服务 */
    private ConcurrentMap<String, Set<URI>> privodersMapper = new ConcurrentHashMap<String, Set<URI>>();
    /* 更新时间 */
    private long lastModified;
    /* 更新标记 */
    private AtomicBoolean updateHolder = new AtomicBoolean();
	
	/**
	 * Only the consumer and provider roles are accepted; any other protocol fails construction.
	 */
	public ZookeeperDiscovery(CuratorFramework client,URI uri) {
		super(uri, null);
		this.client = client;
		this.helper= ZookeeperHelper.getInstance(client, true);
		if(!"consumer".equals(uri.getProtocol())
				&& !"provider".equals(uri.getProtocol())){
			throw new IllegalArgumentException(String.format("\"%s\" 必须是提供者或消费者", uri));
		}
	}
	
	/**
	 * Errors are logged, not thrown, so reconnect handling still goes on to refreshAll.
	 */
	private void reRegister(){
		try {
			this.register();
		} catch (Exception e) {
			logger.error("重新注册服务信息异常", e);
		}
	}
	
	@Override
	protected void initInternal()throws LifecycleException{
		// The connection listener is attached at init and detached at destroy.
		client.getConnectionStateListenable().addListener(stateListener);
		super.initInternal();
	}
	
	@Override
	protected void startInternal() throws LifecycleException {
		try {
			// A registration failure becomes a LifecycleException, and the parent start step is
			// not reached.
			this.register();
		} catch (Exception e) {
			throw new LifecycleException(e);
		}
		super.startInternal();
	}
	
	@Override
	protected void destroyInternal() throws LifecycleException {
		// The listener is removed before unregistering, so a reconnect during teardown cannot run
		// register and re-create the node being deleted.
		client.getConnectionStateListenable().removeListener(stateListener);
		try {
			this.unRegister();
		} catch (Exception e) {
			throw new LifecycleException(e);
		}
		super.destroyInternal();
	}
	
	/*zookeeper 客户端连接状态监听*/
	private final ConnectionStateListener stateListener = new ConnectionStateListener(){
		public void stateChanged(CuratorFramework client, ConnectionState state) {
			switch(state){
			// After reconnecting, the ephemeral node may be gone with the old session, so it is
			// registered again before the inherited refreshAll reloads data.
			case RECONNECTED:
				reRegister();
				refreshAll();
				break;
			default:
				break;
			}
		}
	};
	
	private void register() throws IOException, RegistryException {
		// Ephemeral, so ZooKeeper removes the node when this client's session ends.
		boolean ephemeral = true;
		String node = toRegisterPath();
		logger.info("Trying to register to zookeeper." + node);
		// Runs first so a leftover node from an earlier run of the same provider is removed before
		// the new one is created.
		recover();
		logger.info("Removing duplicate node from zookeeper.");
		helper.createNode(node,ephemeral,null);
		logger.info(String.format("注册到注册中心成功，注册内容为：%s", node));
	}

	/**
	 * Only providers are checked. It decodes each child of the system's providers path and deletes
	 * the first node that compare reports as the same provider, then stops after that one
	 * deletion.
	 */
	private void recover() throws IOException {
		if("provider".equals(this.registerUri.getProtocol())){
			String systemCode = this.registerUri.getSystemCode();
			String parent = NodeTree.toSystemProvidersPath(systemCode);
			if(!helper.checkIfExist(parent)){
				return;
			}
			List<String> urlList = helper.getChildren(parent,false, null);
			if(urlList==null||urlList.isEmpty()){
				return;
			}
			for(String path:urlList){
				if(logger.isDebugEnabled()){
					logger.debug("provider->"+path);
				}
				String decoded = URIUtils.toDecode(path);
				URI uri = toURI(decoded);
				if(uri==null || !compare(this.registerUri, uri)){
					continue;
				}
				helper.deleteNode(parent+"/"+path, null);
				if(logger.isInfoEnabled()){
					logger.info(String.format("移除重复的提供者节点:%s", decoded));
				}
				break;
			}
		}
	}
	
	
	/**
	 * True only if every parameter of the stored node except timestamp exists in registerUri with
	 * an equal value and the timestamps differ. For example, stored {service=a, timestamp=1}
	 * against registering {service=a, timestamp=2} gives true, while equal timestamps give false.
	 * Parameters present only in registerUri are not checked.
	 */
	private boolean compare(URI registerUri, URI uri) {
		Map<String,String> parameters = uri.toMap();
		for(Map.Entry<String, String> entry:parameters.entrySet()){
			String key = entry.getKey();
			if("timestamp".equals(key)){
				continue;
			}
			String newValue = registerUri.getParameter(key);
			if(newValue==null){
				return false;
			}
			if(!newValue.equals(entry.getValue())){
				return false;
			}
		}
		String timestamp = parameters.get("timestamp");
		if(timestamp!=null && timestamp.equals(registerUri.getParameter("timestamp"))){
			return false;
		}
		return true;
	}

	private void unRegister() throws IOException, RegistryException {
		String node = toRegisterPath();
		helper.deleteNode(node,null);
		logger.info(String.format("服务反注册成功，反注册内容为：%s", node));
	}

	private String toRegisterPath() throws RegistryException {
		String path = toRegCategoryPath(registerUri);
		String category = toRegCategory(registerUri);
		String context = NodeTree.toData(URI.encode(registerUri));
	    // The node name is the role path, then the category, then the encoded registering URI as
	    // data.
	    String node = StringUtils.concat(path,category,context);
		return node;
	}

	private String toRegCategoryPath(URI uri) throws RegistryException {
		String protocol = uri.getProtocol();
		if("consumer".equals(protocol)){
			return NodeTree.toConsumerRegistryPath(uri.getSystemCode());
		}else if("provider".equals(protocol)){
			return NodeTree.toProviderRegistryPath(uri.getSystemCode());
		}
		throw new RegistryException(String.format("不支持的角色类型[%s]", protocol));
	}

	/**
	 * Any role other than provider maps to "/consumers"; toRegCategoryPath has already rejected
	 * unknown roles before this runs.
	 */
	private String toRegCategory(URI uri) throws RegistryException {
		String protocol = uri.getProtocol();
		if("provider".equals(protocol)){
			return "/providers";
		}else {
			return "/consumers";
		}
	}

	/**
	 * Watcher callback: child changes and deletions refresh the path; exceptions are logged, not
	 * passed back to Curator.
	 */
	public void process(WatchedEvent event) throws Exception {
		String path = event.getPath();
		try {
			switch(event.getType()){
			case NodeChildrenChanged:
				this.refresh(path);
				break;
			case NodeDeleted:
				// 节点被删除，重建父路径并刷新
				helper.createParents(path);
				this.refresh(path);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.warn("服务注册中心事件监听处理异常", e);
		}
	}
	
	private void refresh(String path) throws IOException {
		// Events are ignored unless the lifecycle is STARTED.
		if(getState()==LifecycleState.STARTED){
				// The path's protocolCache entry chooses the bean creator. Passing this as the
				// watcher re-arms the one-shot ZooKeeper watch on each refresh.
				NotifyBean bean = BeanCreators
						.valueOf(protocolCache.get(path), path)
						.build(path,URIUtils.toDecode(helper.getChildren(path,this,true,null)));
				if(logger.isDebugEnabled()){
					logger.debug("更新路径数据："+path);
					logger.debug(String.format("刷新事件：级别：%s，identify:%s，uris:%s",bean.getCategory(),  bean.toString() , bean.getUris()));
				}
				if("provider".equals(bean.getCategory())){
					this.refreshProviders(toSystemCode(path),bean,path);
				}else if("scenarioscode".equals(bean.getCategory())){
					this.refreshScenarios(bean,path);
				}
		}
	}
	
	private String toSystemCode(String path){
		// Takes the fourth segment, e.g. "/x/y/sys1/z" splits to ["", "x", "y", "sys1", "z"],
		// giving "sys1".
		return path.split("/")[3];
	}

	/**
	 * Replaces the whole system set for the scenario key, skips blank system codes, loads each new
	 * system once, then rebuilds every cached scenario.
	 */
	private void refreshScenarios(NotifyBean bean, String path) throws IOException {
		Set<String> sysSet = new HashSet<String>();
		String key = bean.toString();
		for(String scenario:bean.getUris()){
			Map<String,String> mapvar = StringUtils.tobuildStringMap(scenario);
			String systemcode = mapvar.get("systemcode");
			if(StringUtils.isBlank(systemcode))
				continue;
			sysSet.add(systemcode);
			updateSystem(systemcode);
		}
		scenariosMapper.put(key, sysSet);
		updateProviders();
		
	}

	private void updateSystem(String systemcode) throws IOException {
		// addIfAbsent limits loading to once per system code; after an IOException the code is
		// removed so a later call tries again.
		if(systems.addIfAbsent(systemcode)){
			String path = NodeTree.toSystemProvidersPath(systemcode);
			// Recording the category lets later watch events on this path be built as provider
			// beans.
			protocolCache.put(path, "provider");
			Set<URI> uris;
			try {
				uris = toURIs(URIUtils.toDecode(helper.getChildren(path,this,false,null)));
			} catch (IOException e) {
				systems.remove(systemcode);
				throw e;
			}
			if(logger.isInfoEnabled()){
				logger.info(String.format("添加[%s]系统，并更新提供者信息.{%s}",systemcode,uris));
			}
			privodersMapper.put(systemcode, uris);
		}
		
	}

	/**
	 * Replaces the system's provider set wholesale with the freshly read children, then rebuilds
	 * all scenarios.
	 */
	private void refreshProviders(String systemcode, NotifyBean bean,String path) {
		Set<URI> uris = toURIs(bean.getUris());
		privodersMapper.put(systemcode, uris);
		if(logger.isInfoEnabled()){
			logger.info(String.format("更新[%s]系统的提供者信息.{%s}",systemcode,uris));
		}
		updateProviders();
	}

	private void updateProviders() {
		if(logger.isDebugEnabled()){
			StringBuilder builder = new StringBuilder();
			builder.append("当前所有的提供者:\n");
			for(Set<URI> uris:privodersMapper.values()){
				for(URI uri:uris){
					builder.append(uri).append(", serivce[ ")
					.append(uri.getService()).append("]").append(", version["+uri.getVersion()+"]")
					.append("\n");
				}
			}
			logger.debug(builder.toString());
		}
		// For each key from the inherited keys(), it unions the matching providers of every system
		// mapped to that scenario.
		for(String key:this.keys()){
			Set<URI> uris = new HashSet<URI>();
			Set<String> systems = scenariosMapper.get(key);
			// A key with no mapped systems keeps its previous cache entry unchanged.
			if(systems==null || systems.isEmpty()){
				continue;
			}
			for(String system:systems){
				
				Set<URI> psSet = privodersMapper.get(system);
				if(psSet==null||psSet.isEmpty()){
					continue;
				}
				for(URI uri:psSet){
					if(this.match(uri,key)){
						uris.add(uri);
					}
				}
			}
			caches.put(key, uris);
			logger.debug(String.format("重新设置场景[%s]的提供者列表。%s",key,uris));
		}
		// Both are set so isSinceModified reports the change by the flag or the time.
		this.lastModified = System.currentTimeMillis();
		this.updateHolder.set(true);
	}
	
	/**
	 * Blank service gives no match, and a generic provider with "*" matches any key. Otherwise the
	 * key must start with the service code, and a generic provider then matches. A non-generic
	 * provider matches only if the key equals an identify built from the key's service and version
	 * plus one of the provider's scenario key/value pairs.
	 */
	private boolean match(URI provider, String matchKey) {
		String serviceCode = provider.getService();
		if(StringUtils.isEmpty(serviceCode)) {
			return false;
		}
		if(provider.getGeneric() && "*".equals(serviceCode)){
			return true;
		}
		if(!matchKey.startsWith(serviceCode)){
			return false;
		}else if(provider.getGeneric()){
			return true;
		}
		String[] ids = Identifys.fromIdentify(matchKey);
		String service = ids[0];
		String version = ids[1];
		Map<String,Map<String,String>> services =  StringUtils.toBuilderScenariosCodes(provider.getScenariosCodes());
		for(Map<String,String> scenarios:services.values()){
			for(Map.Entry<String, String> entry: scenarios.entrySet()){
			    String key = Identifys.toIdentify(service,version,entry.getKey(),entry.getValue());
			    if(matchKey.equals(key)){
			    	return true;
			    }
			}
		}
		return false;
	}

	private Set<URI> toURIs(List<String> childrens) {
		Set<URI> uris = new HashSet<URI>();
		// Duplicate child strings are dropped, and strings that fail to parse are skipped.
		Set<String> all = new HashSet<String>(childrens);
		for(String uriString:all){
			URI uri = toURI(uriString);
			if(uri==null){
				continue;
			}
			uris.add(uri);
		}
		return uris;
	}

	/**
	 * Parse failures are logged and give null instead of throwing.
	 */
	private URI toURI(String uriString) {
		URI uri = null;
		try {
	        uri = URI.valueOf(uriString);
	        if(logger.isTraceEnabled()){
				logger.trace("提供者字符串:"+uriString+",转换URI成功:"+uri.toFullString());
			}
		} catch (Exception ex) {
			if(logger.isWarnEnabled()){
				logger.warn("URI parse exception :" + uriString, ex);
			}
		}
		return uri;
	}

	public Map<String, Set<URI>> getServices() {
		// Copies the map only; the Set values are the same objects held in caches.
		return new HashMap<String, Set<URI>>(this.caches);
	}
	public boolean isSinceModified(long timestamp) {
		// compareAndSet consumes the flag, so it gives true once after each update, or whenever
		// lastModified is newer than timestamp.
		return this.updateHolder.compareAndSet(true, false)||this.lastModified>timestamp;
	}

	protected void refreshKey(String indentify) {
		String[] params = Identifys.fromIdentify(indentify);
		String path = NodeTree.toScenarioPropertiesPath(params[0], params[1],params[2],params[3]);
        // Synchronizing on paths makes each scenario path load and gain a watch only once. Its
        // category is set before refresh so the scenario bean creator is chosen. The path is added
        // only after refresh returns, so a failed load is tried again on the next call.
        synchronized (paths) {
            if (!paths.contains(path)) {
            	try {
            		 protocolCache.put(path, "scenarioscode");
					 refresh(path);
					 paths.add(path);
				} catch (IOException e) {
					logger.error(e);
				}
            }
        }
	}
	
    /**
     * Fills the caller's uris. On a cache miss it loads the scenario synchronously and reads
     * again; if still absent, nothing is added.
     */
    protected void getInstances(String indentify, String protocol, Set<URI> uris) {
        if (caches.containsKey(indentify)) {
            uris.addAll(filter(caches.get(indentify), protocol));
        } else {
            refreshKey(indentify);
            Set<URI> tmp = caches.get(indentify);
            if (tmp != null) {
                uris.addAll(filter(tmp, protocol));
            }
        }
    }
    
    private Set<URI> filter(Set<URI> origin, String protocol) {
        Set<URI> result = new HashSet<URI>();
        // A blank protocol or an empty origin gives an empty set; otherwise only URIs whose name
        // equals protocol are kept.
        if (StringUtils.isBlank(protocol) || origin == null || origin.isEmpty()) {
            return result;
        }
        for (URI uri : origin) {
            if (protocol.equals(uri.getName())) {
                result.add(uri);
            }
        }
        return result;
    }
}
