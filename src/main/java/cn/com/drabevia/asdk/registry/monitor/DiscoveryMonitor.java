/*
 * Exposes a discovery client's current services as a flat map, both for monitoring and through the
 * management bean interface. Every read calls getServices again and numbers each service's
 * addresses. Counts, keys and searches therefore reflect the client's state at call time, not a
 * stored snapshot.
 */
package cn.com.drabevia.asdk.registry.monitor;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.monitor.Monitor;
import cn.com.drabevia.asdk.core.monitor.tag.BasicTag;
import cn.com.drabevia.asdk.core.monitor.tag.Tag;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DiscoveryMonitor implements Monitor<Map<String, String>>, DiscoveryMonitorMBean {

	private static final Tag registry = new BasicTag("monitor", "registry");

	private DiscoveryClient discoveryClient;
	private String key;
	/**
	 * Holds the monitor tag, the key and the client's simple class name. tags() returns this set
	 * itself, not a copy.
	 */
	private Set<Tag> tags = new HashSet<Tag>();
	private String count;

	public DiscoveryMonitor(DiscoveryClient discoveryClient, String key) {
		super();
		this.discoveryClient = discoveryClient;
		this.key = key;
		this.tags.add(registry);
		this.tags.add(new BasicTag("key", key));
		this.tags.add(new BasicTag("class", discoveryClient.getClass().getSimpleName()));
	}

	@Override
	public Map<String, String> getValue() {
		Map<String, String> ret = new HashMap<String, String>();
		Map<String, Set<URI>> services = this.discoveryClient.getServices();
		for (Iterator<Entry<String, Set<URI>>> itr = services.entrySet().iterator(); itr.hasNext();) {
			Entry<String, Set<URI>> entry = itr.next();
			String prefix = entry.getKey();
			int count = 0;
			for (URI uri : entry.getValue()) {
				// Keys are the service key, an underscore and a position, e.g. "svc_0" and
				// "svc_1". The position follows set iteration order, so it can differ between
				// calls.
				ret.put(prefix + "_" + count, uri.toProtocolKey());
				count++;
			}
		}

		return ret;
	}

	@Override
	public Set<Tag> tags() {
		return this.tags;
	}

	@Override
	public int getCount() {
		return getValue().size();
	}

	public void setCount(String count) {
		//NOP
	}

	@Override
	public Set<String> keys() {
		return getValue().keySet();
	}

	@Override
	public Set<String> search(String service) {
		Map<String, String> services = getValue();
		Set<String> ret = new HashSet<String>();
		for (Iterator<Entry<String, String>> itr = services.entrySet().iterator(); itr.hasNext();) {
			Entry<String, String> entry = itr.next();
			// Matching is by key prefix, so a query for "svc" also matches the entries of "svc2".
			if(entry.getKey().startsWith(service)) {
				ret.add(entry.getValue());
			}
		}
		return ret;
	}

	@Override
	public Set<String> all() {
		return new HashSet<String>(getValue().values());
	}

}
