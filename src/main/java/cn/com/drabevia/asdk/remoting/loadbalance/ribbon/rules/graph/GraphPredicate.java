/*
 * Maps graph node values to zone names, finds the configured local zone among them and builds a
 * Graph rooted there from the encoded matrix. init must run before weights or weight give
 * graph-based answers. weights lists every reachable zone with its path length, sorted ascending,
 * and weight looks up a single zone by name. Subclasses use these results to choose servers.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.support.ParameterCompose;

import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public abstract class GraphPredicate {
	private String[] mapping;
	/**
	 * -1 means the configured zone is not among the nodes, and the graph is then never searched.
	 */
	private volatile int location = -1;
	private ParameterCompose compose;
	private Graph graph;

	public GraphPredicate(ParameterCompose compose) {
		this.compose = compose;
	}

	public synchronized void init(Set<GraphNode> nodes, long matrix) {
		initMapping(nodes);
		graph = GraphAnalyzer.toGraph(matrix, this.location);
	}

	protected List<List<Weight>> weights() {
		if (this.location == -1) {
			// 不在查找列表中
			return Collections.singletonList(Collections.singletonList(new Weight("UNKNOWN", location, 1)));
		}

		List<Weight>[] weights = new List[mapping.length];
		Integer[] integers = graph.points();
		for (int point : integers) {
			if (point >= mapping.length) {
				continue;
			}
			if (weights[point] == null) {
				weights[point] = new ArrayList<Weight>();
			}
			// Each reachable point gets its own one-element list. Its weight is 1 for the local
			// zone and 2 for a direct neighbour.
			weights[point].add(new Weight(mapping[point], point, graph.optimalPath(point)));
		}

		List<List<Weight>> result = new ArrayList<List<Weight>>();
		for (int i = 0; i < weights.length; i++) {
			if (weights[i] == null) {
				continue;
			}

			result.add(weights[i]);
		}

		// weight最大的放在最后面
		Collections.sort(result, new Comparator<List<Weight>>() {

			@Override
			public int compare(List<Weight> o1, List<Weight> o2) {
				return o1.get(0).weight - o2.get(0).weight;
			}
		});

		return result;
	}

	private void initMapping(Set<GraphNode> nodes) {
		String zone = compose.get(Constants.COMMON_ZONE_KEY, "UNKNOWN");
		mapping = new String[nodes.size()];
		for (GraphNode node : nodes) {
			// Node values index the array directly, so they must lie in 0..nodes.size()-1.
			mapping[node.getValue()] = node.getName();
			if (zone.equals(node.getName())) {
				this.location = node.getValue();
			}
		}
	}

	public int weight(String zone) {
		if (mapping == null || this.location == -1) {
			return -1;
		}

		int location = -1;
		for (int i = 0; i < mapping.length; i++) {
			if (mapping[i].equals(zone)) {
				location = i;
				break;
			}
		}

		if (location == -1) {
			return -1;
		}

		return graph.optimalPath(location);
	}

	public abstract Server chooseRandomlyAfterFiltering(List<Server> servers);
}
