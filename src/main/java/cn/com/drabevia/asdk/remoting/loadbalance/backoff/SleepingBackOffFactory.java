/*
 * Adds a sleeper to the sleeping back-off policies that subclasses build: each subclass supplies
 * newBackoffPolicy, and this class attaches a new ThreadWaitSleeper to each non-null result.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.backoff;

import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.retry.backoff.BackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.Sleeper;
import cn.com.drabevia.asdk.retry.backoff.SleepingBackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.ThreadWaitSleeper;

import java.util.Set;

abstract class SleepingBackOffFactory<T extends SleepingBackOffPolicy<T>> extends ParametricBackoffFactory{
	
	public SleepingBackOffFactory(Set<String> need,  ParameterCompose parameters) {
		super(need, parameters);
	}

	@Override
	protected BackOffPolicy _createBackOffPolicy(String service, ParameterCompose parameters) {
		SleepingBackOffPolicy<T> policy = newBackoffPolicy(service, parameters);
		// A null policy is returned as is, without a sleeper.
		if(policy != null) {
			Sleeper sleeper = initSlepper(parameters);
			policy.withSleeper(sleeper);
		}
		return policy;
	}

	/**
	 * Parameters are not consulted here; every policy gets its own sleeper instance.
	 */
	private Sleeper initSlepper(ParameterCompose parameters) {
		return new ThreadWaitSleeper();
	}

	protected abstract SleepingBackOffPolicy<T> newBackoffPolicy(String service, ParameterCompose parameters);

}
