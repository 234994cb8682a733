package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

/**
 * A zone of the zone graph: its name and its point in the adjacency matrix.
 */
public class GraphNode {
	private final String name;
	private final int value;

	public GraphNode(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof GraphNode)) {
			return false;
		}
		GraphNode other = (GraphNode) o;
		return value == other.value && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return 31 * name.hashCode() + value;
	}
}
