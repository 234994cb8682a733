/*
 * Wraps a Target as a RibbonServerInstance under the service id and the target's URI. It keeps the
 * Target so HttpConsumerDelegate.transfer can get it back.
 */
package cn.com.drabevia.asdk.remoting.web.invoker;

import cn.com.drabevia.asdk.remoting.loadbalance.ribbon.RibbonServerInstance;

/**
 * 
 * <p>Title:TargetRibbonServer </p>
 * <p>Description: </p>
 *
 */
public class TargetRibbonServer extends RibbonServerInstance {

	private Target target;
	
	public TargetRibbonServer(String serviceId,Target target) {
		super(serviceId,target.getUri());
		this.target=target;
	}
	
	/**
	 * 
	 * target
	 * @return
	 */
	public Target target(){
		return target;
	}

}
