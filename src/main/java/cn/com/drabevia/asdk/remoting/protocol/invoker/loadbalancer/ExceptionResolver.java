/*
 * Two boolean checks on a Throwable, canSame and canNext.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

public interface ExceptionResolver {

	public boolean canSame(Throwable t);

	public boolean canNext(Throwable t);
}
