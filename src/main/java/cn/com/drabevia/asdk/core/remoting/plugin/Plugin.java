/*
 * An Invoker that decorates another Invoker, received through setInvoker.
 */
package cn.com.drabevia.asdk.core.remoting.plugin;

import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;

public interface Plugin<T, V extends IContext> extends Invoker<T, V> {
    void setInvoker(Invoker<T, V> invoker);
}
