/*
 * Lifecycle-bound wrapper: rebuild takes a ParameterCompose of options, and get returns the
 * wrapped object of type T.
 */
package cn.com.drabevia.asdk.core.remoting.loadbalance;

import cn.com.drabevia.asdk.common.lifecycle.ILifecycle;
import cn.com.drabevia.asdk.common.support.ParameterCompose;

public interface IRebuild<T> extends ILifecycle {

	/**
	 * 重建
	 * 
	 * @param opts
	 */
	void rebuild(ParameterCompose opts);

	/**
	 * 获取指定对象
	 * 
	 * @return
	 */
	T get();
}
