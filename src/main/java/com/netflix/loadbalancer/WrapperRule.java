package com.netflix.loadbalancer;

public abstract class WrapperRule implements IRule {

	/**
	 * iRule is not stored here; a subclass that needs it for getWrapper must keep it itself.
	 */
	public WrapperRule(IRule iRule) {

	}

	public abstract IRule getWrapper();

}
