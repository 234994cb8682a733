/*
 * Holds an ordered list of GraphFilter objects and returns the first server any of them yields.
 * The nested Builder keeps one filter per key and remembers the order in which keys first appear.
 * It builds the chain in that order, so callers that register keys by ascending weight have the
 * nearest group tried first.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterChain {
	private final List<GraphFilter> filters;

	public FilterChain(List<GraphFilter> filters) {
		this.filters = filters;
	}

	/**
	 * Tries filters in chain order and returns null when every filter declines or the chain is
	 * empty.
	 */
	Server chooseOne(List<Server> servers, Set<String> zones) {
		for (GraphFilter filter : filters) {
			Server server = filter.apply(servers, zones);
			if (server != null) {
				return server;
			}
		}
		return null;
	}

	public static Builder NEW() {
		return new Builder();
	}

	public static class Builder {
		private Map<String, GraphFilter> filterMap = new HashMap<>();
		private List<String> index = new ArrayList<>(10);

		public GraphFilter with(String zone) {
			GraphFilter filter = filterMap.get(zone);
			if (filter != null) {
				return filter;
			}

			filter = new GraphFilter(zone);
			filterMap.put(zone, filter);
			index.add(zone);

			return filter;
		}

		public FilterChain build() {
			List<GraphFilter> filters = new ArrayList<>(index.size());
			for (String zone : index) {
				filters.add(filterMap.get(zone));
			}
			return new FilterChain(filters);

		}
	}

}
