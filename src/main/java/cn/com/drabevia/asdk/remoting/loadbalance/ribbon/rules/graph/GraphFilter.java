/*
 * Round-robins over a list of server positions. It returns the picked server only when its key is
 * in the given set and the server's zone equals that key.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class GraphFilter {
	private List<Integer> indexes = new ArrayList<Integer>(10);
	private final String zone;
	private AtomicLong count = new AtomicLong();

	public GraphFilter(String zone) {
		this.zone = zone;
	}

	Server apply(List<Server> servers, Set<String> zones) {
		if (!zones.contains(zone)) {
			return null;
		}

		// Needs at least one index added. With indexes [3,5], successive calls pick 3, 5, 3.
		int index = indexes.get((int) (count.getAndIncrement() % indexes.size()));
		Server server = servers.get(index);
		if (server == null || !zone.equals(server.getZone())) {
			// Server可能已经下线
			return null;
		}
		return server;
	}

	public void addIndex(Integer index) {
		indexes.add(index);
	}

}
