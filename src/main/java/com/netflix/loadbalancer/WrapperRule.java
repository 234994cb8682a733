package com.netflix.loadbalancer;

import java.util.Map;
import java.util.Set;

public abstract class WrapperRule implements IRule {

	/**
	 * iRule is not stored here; a subclass that needs it for getWrapper must keep it itself.
	 */
	public WrapperRule(IRule iRule) {

	}

	public abstract IRule getWrapper();

	/**
	 * Ribbon's weighted random choice among the given zones, which is package-private there.
	 */
	public static String randomChooseZone(Map<String, ZoneSnapshot> snapshot, Set<String> chooseFrom) {
		return ZoneAvoidanceRule.randomChooseZone(snapshot, chooseFrom);
	}

	/**
	 * Ribbon's snapshot of every zone the statistics know, which is package-private there.
	 */
	public static Map<String, ZoneSnapshot> createSnapshot(LoadBalancerStats stats) {
		return ZoneAvoidanceRule.createSnapshot(stats);
	}

}
