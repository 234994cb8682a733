/*
 * Chooses between a subclass's real back-off policy and a no-back-off default, depending on
 * whether the required parameter keys are present. The choice is made once in the constructor.
 * createBackOffPolicy then either delegates to the shared NoBackOffPolicyFactory or calls
 * _createBackOffPolicy with the stored parameters. The typed getters give subclasses parameter
 * reads with a default.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.backoff;

import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalancedBackOffPolicyFactory;
import cn.com.drabevia.asdk.retry.backoff.BackOffPolicy;

import java.util.Set;

/**
 * check some keys exist or not, use default implementation if necessary 
 */
abstract class ParametricBackoffFactory implements LoadBalancedBackOffPolicyFactory{
	/**
	 * Static, so every instance of every subclass shares one default factory.
	 */
	private final static LoadBalancedBackOffPolicyFactory defaultFactory = new NoBackOffPolicyFactory();
	private final boolean useDefault;
	private final ParameterCompose parameters;
	
	public ParametricBackoffFactory(Set<String> need, ParameterCompose parameters) {
		useDefault = compare(need, parameters);
		this.parameters = parameters;
	}

	/**
	 * Returns true, meaning use the default, as soon as one needed key reads as null; for need
	 * {"a","b"} with only "a" set, it returns true. A null or empty set never reads parameters and
	 * yields false.
	 */
	private boolean compare(Set<String> need, ParameterCompose parameters) {
		if(need != null && !need.isEmpty()) {
			for(String key : need) {
				if(parameters.get(key, null) == null) {
					return true;
				}
			}
		}else {
			return false;//don't care about any parameter, so use our real backoff policy!
		}
		return false;
	}

	@Override
	public final BackOffPolicy createBackOffPolicy(String service) {
		// useDefault is final, so setting parameters later does not switch an existing factory
		// over.
		if(useDefault) return defaultFactory.createBackOffPolicy(service);
		return this._createBackOffPolicy(service, parameters);
	}
	
	protected abstract BackOffPolicy _createBackOffPolicy(String service, ParameterCompose parameters);

	protected byte getInt(String key, ParameterCompose parameters, byte def) {
		return parameters.getByte(key, def);
	}
	protected short getShort(String key, ParameterCompose parameters, short def) {
		return parameters.getShort(key, def);
	}
	protected int getInt(String key, ParameterCompose parameters, int def) {
		return parameters.getInt(key, def);
	}
	protected long getLong(String key, ParameterCompose parameters, long def) {
		return parameters.getLong(key, def);
	}
	protected float getFloat(String key, ParameterCompose parameters, float def) {
		return parameters.getFloat(key, def);
	}
	protected double getDouble(String key, ParameterCompose parameters, double def) {
		return parameters.getDouble(key, def);
	}
	protected boolean getBoolean(String key, ParameterCompose parameters, boolean def) {
		return parameters.getBoolean(key, def);
	}
	protected String get(String key, ParameterCompose parameters, String def) {
		return parameters.get(key, def);
	}
}
