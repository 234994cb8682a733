/*
 * Immutable pairing of a node name and index with its path length from the local zone, where 1
 * means the local zone.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

public class Weight {
	public final String name;
	public final int location;
	public final int weight;

	public Weight(String name, int location, int weight) {
		this.name = name;
		this.location = location;
		this.weight = weight;
	}
}
