/*
 * Builds fixed-period sleeping back-off policies whose period comes from the load-balance back-off
 * period parameter, or 1000 when it is unset.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.backoff;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.retry.backoff.FixedBackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.SleepingBackOffPolicy;

import java.util.HashSet;
import java.util.Set;

public class FixedBackOffPolicyFactory extends SleepingBackOffFactory<FixedBackOffPolicy>{
	private static final long DEFAULT_BACK_OFF_PERIOD = 1000;
	private static final Set<String> KEYS = new HashSet<>();
	
	public FixedBackOffPolicyFactory(ParameterCompose parameters) {
		// KEYS stays empty, so the parent never falls back to the no-back-off factory and this
		// policy is always built.
		super(KEYS, parameters);
	}

	@Override
	protected SleepingBackOffPolicy<FixedBackOffPolicy> newBackoffPolicy(String service, ParameterCompose parameters) {
		FixedBackOffPolicy policy = new FixedBackOffPolicy();
		// The same period is read for every service; the service argument plays no part.
		long period = getBackoffPeriod(parameters);
		policy.setBackOffPeriod(period);
		return policy;
	}
	
	protected static long getBackoffPeriod(ParameterCompose parameters) {
		long period = parameters.getLong(Constants.LOADBALANCE_BACKOFF_PERIOD_KEY, DEFAULT_BACK_OFF_PERIOD);
		return period;
	}

}
