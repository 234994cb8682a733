/*
 * Builds provider addresses on demand from a service identity instead of querying a registry, and
 * caches each one under its mesh identity and protocol behind a soft reference. getInstances fills
 * the cache and getServices snapshots the entries that are still live. isSinceModified drains the
 * reference queue, so entries whose addresses were collected leave the map.
 */
package cn.com.drabevia.asdk.registry.mesh;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.registry.Identifys;
import cn.com.drabevia.asdk.core.registry.health.HealthIndicator;
import cn.com.drabevia.asdk.registry.AbstractDiscovery;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MeshDiscovery extends AbstractDiscovery {

	private final ReferenceQueue<URI> queue;
	/**
	 * Keys are the mesh identity, a dash and the protocol. The map is concurrent, so lookups and
	 * inserts need no locking.
	 */
	private final ConcurrentMap<String, SoftReference<URI>> references;

	public MeshDiscovery(URI registryUri, HealthIndicator healthIndicator) {
		super(registryUri, healthIndicator);
		this.queue = new ReferenceQueue<URI>();
		this.references = new ConcurrentHashMap<String, SoftReference<URI>>(8);
	}

	@Override
	protected void refreshKey(String url) {
		// NOP
	}

	@Override
	protected void getInstances(String identify, String protocol, Set<URI> uris) {
		SoftReference<URI> reference;
		URI ret = null;

		// The identity must yield at least four parts: service, version, and two more that go into
		// the scenario value.
		String[] ids = Identifys.fromIdentify(identify);
		String key = Identifys.toMeshIdentify(ids[0], ids[1], ids[2], ids[3]);

		String protocolKey = key + "-" + protocol;

		if ((reference = references.get(protocolKey)) != null && (ret = reference.get()) != null) {
			uris.add(ret);
		} else {

			URI uri = new URI("provider", protocol, key, readDefaultPort(protocol));
			uri.setParameter(Constants.COMMON_SERVICE_KEY, ids[0]);
			uri.setParameter(Constants.COMMON_VERSION_KEY, ids[1]);
			// The address serves the one scenario it was built for, which the permission check reads.
			uri.setParameter(Constants.COMMON_SCENARIOS_CATEGORY, ids[0] + "/" + ids[1] + "=" + ids[2] + "(version:" + ids[3] + ")");

			SoftReference<URI> newSoft = new SoftReference<URI>(uri, queue);
			SoftReference<URI> old;
			// If another thread stored a live entry first, its address is kept and the new
			// reference is discarded. Otherwise the new reference replaces whatever is there,
			// including an entry whose address was already collected.
			if ((old = references.putIfAbsent(protocolKey, newSoft)) != null && (ret = old.get()) != null) {
				newSoft.clear();
			} else {
				ret = uri;
				references.put(protocolKey, newSoft);
			}

			uris.add(ret);
		}
	}

	/**
	 * Any protocol other than the three listed gets port 0.
	 */
	private int readDefaultPort(String protocol) {
		if ("abus".equals(protocol)) {
			return 9527;
		}else if("atg".equals(protocol)) {
			return 9528;
		}else if("http".equals(protocol)) {
			return 9529;
		}else {
			return 0;
		}
	}
	
	/**
	 * 不存在的远端服务永远返回false
	 */
	@Override
	public boolean isSinceModified(long timestamp) {
		cleanIfGc();
		return false;
	}

	/**
	 * 移除已被GC的引用
	 */
	private void cleanIfGc() {
		Reference<? extends URI> reference = null;
		while ((reference = queue.poll()) != null) {
			// Removes the entry whose value is the dequeued reference.
			references.values().remove(reference);
		}
	}

	@Override
	public Map<String, Set<URI>> getServices() {
		Set<URI> temp = null;
		URI nullAble = null;
		Map<String, Set<URI>> uris = new HashMap<String, Set<URI>>(references.size());
		for (Map.Entry<String, SoftReference<URI>> entry : references.entrySet()) {
			// Skips entries that were collected but not yet drained; each remaining key maps to a
			// one-element set.
			nullAble = entry.getValue().get();
			if (nullAble == null) {
				continue;
			}
			temp = new HashSet<URI>(1);
			temp.add(nullAble);
			uris.put(entry.getKey(), temp);
		}
		return uris;
	}
}
