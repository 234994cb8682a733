/*
 * Finds the shortest path from one fixed start point to each target by depth-first search over an
 * adjacency matrix, and memoizes the result per target. optimalPoints runs analyze on the first
 * request for a target; analyze resets the shared cache field and calls traverse. traverse extends
 * a linked Node chain edge by edge and records the chain when it reaches the target by a shorter
 * route, pruning any branch that is no shorter than the best found. Path length counts points, so
 * the start itself scores 1 and an unreachable target scores -1.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules.graph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class Graph {
	private final byte[][] matrix;
	private final int[][] optimals;
	private final int point;
	private int[] cache;

	Graph(byte[][] matrix, int point) {
		this.matrix = matrix;
		this.optimals = new int[matrix.length][];
		this.point = point;
	}

	/**
	 * Returns the number of points on the best path, for example 2 for a direct neighbour, or -1
	 * when no path exists.
	 */
	public int optimalPath(int toPoint) {
		int[] paths = optimalPoints(toPoint);
		if (paths == null || paths.length == 0) {
			return -1;
		}
		return paths.length;
	}

	private int[] analyze(int toPoint) {
		cache = null;

		BitSet cacheSet = new BitSet(10);
		Node startNode = new Node();
		startNode.point = this.point;
		traverse(startNode, toPoint, cacheSet);

		if (cache == null) return new int[0];

		return cache;
	}

	private void traverse(Node startNode, int toPoint, BitSet cacheSet) {
		int begin = startNode.point;
		boolean shouldBreak = false;

		// 已经访问过的节点不再访问
		if (cacheSet.get(begin)) {
			startNode.rm();
			return;
		} else {
			cacheSet.set(begin, true);
		}

		// 当前找到的路径长度已经超出已找到的最佳路径，不找了
		if (!shouldBreak && cache != null && cache.length > 0 && cache.length - 1 <= startNode.location()) {
			shouldBreak = true;
		}

		// 到达目标节点，终止查找，并将当前路径缓存
		if (!shouldBreak && begin == toPoint) {
			cache(startNode);
			shouldBreak = true;
		}

		if (shouldBreak) {
			startNode.rm();
			cacheSet.set(begin, false);
			return;
		}

		// 遍历顺序：从高到低，然后低到高
		for (int i = matrix[begin].length - 1 - begin; i >= 0; i--) {
			if (i != begin && matrix[begin][i] != 0) {
				traverse(startNode.link(i), toPoint, cacheSet);
			}
		}
		for (int i = matrix[begin].length - 1 - begin; i < matrix[begin].length; i++) {
			if (i != begin && matrix[begin][i] != 0) {
				traverse(startNode.link(i), toPoint, cacheSet);
			}
		}

		// Unlinking the node and clearing the visited bit let other branches pass through this
		// point on a different path.
		startNode.rm();
		cacheSet.set(begin, false);
	}

	private void cache(Node lastNode) {
		int index = lastNode.location();
		cache = new int[index + 1];

		while (lastNode != null) {
			cache[index--] = lastNode.point;
			lastNode = lastNode.prev;
		}
	}

	public int[] optimalPoints(int toPoint) {
		int[] paths = optimals[toPoint];
		if (paths == null) {
			paths = analyze(toPoint);
			optimals[toPoint] = paths;
		}
		return paths;
	}

	public Integer[] points() {
		List<Integer> points = new ArrayList<>();
		for (int i = 0; i < optimals.length; i++) {
			int path = optimalPath(i);
			if (path == -1) {
				continue;
			}
			points.add(new Integer(i));
		}
		return points.toArray(new Integer[0]);
	}

	private class Node {
		private int point;
		private Node prev;
		private Node next;

		Node link(int point) {
			Node node = new Node();
			node.point = point;
			node.next = next;
			node.prev = this;
			if (next != null)
				next.prev = node;
			next = node;
			return node;
		}

		/**
		 * 获取当遍遍历的位置
		 */
		int location() {
			if (prev == null) {
				return 0;
			} else {
				return prev.location() + 1;
			}
		}

		Node rm() {
			if (prev != null) {
				prev.next = next;
			}
			if (next != null) {
				next.prev = prev;
			}
			return prev;
		}

		String toPrint() {
			if (prev != null) {
				return prev.toPrint() + "->" + point;
			} else {
				return point + "";
			}
		}
	}

}
