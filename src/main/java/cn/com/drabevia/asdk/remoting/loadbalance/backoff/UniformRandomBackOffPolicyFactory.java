/*
 * Builds uniform-random sleeping back-off policies whose lower and upper bounds come from
 * parameters, defaulting to 500 and 1500.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.backoff;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.retry.backoff.SleepingBackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.UniformRandomBackOffPolicy;

import java.util.HashSet;
import java.util.Set;

public class UniformRandomBackOffPolicyFactory extends SleepingBackOffFactory<UniformRandomBackOffPolicy>{
	private static final long DEFAULT_BACK_OFF_MIN_PERIOD = 500;
	private static final long DEFAULT_BACK_OFF_MAX_PERIOD = 1500;
	/**
	 * Left empty, so the parent always builds this policy rather than the no-back-off default.
	 */
	private static final Set<String> KEYS = new HashSet<>();

	public UniformRandomBackOffPolicyFactory(ParameterCompose parameters) {
		super(KEYS, parameters);
	}

	@Override
	protected SleepingBackOffPolicy<UniformRandomBackOffPolicy> newBackoffPolicy(String service, ParameterCompose parameters) {
		UniformRandomBackOffPolicy policy = new UniformRandomBackOffPolicy();
		// Keys are looked up by the constant's name(), through the inherited getLong, which
		// returns the default when the key is unset.
		policy.setMinBackOffPeriod(super.getLong(Constants.LOADBALANCE_BACKOFF_MIN_PERIOD_KEY.name(), parameters, DEFAULT_BACK_OFF_MIN_PERIOD));
		policy.setMaxBackOffPeriod(super.getLong(Constants.LOADBALANCE_BACKOFF_MAX_PERIOD_KEY.name(), parameters, DEFAULT_BACK_OFF_MAX_PERIOD));
		return policy;
	}
}
