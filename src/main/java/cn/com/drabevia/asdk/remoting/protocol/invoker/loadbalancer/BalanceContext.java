/*
 * Per-thread holder for the target instance chosen for one call. reset must run on a thread before
 * getInstance, which returns null until then. clean removes the entry so that a pooled thread does
 * not carry a stale target into its next call.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

/**
 *
 * 负债均衡上下文，其中属性一旦选定
 * 如果是重试就不会改变
 *
 * 会在{@link FilterChainExecutor}的一系列属性同步到了方法上下文并在销毁时clean掉
 **/
public class BalanceContext {
    private BalanceContext() {
    }

    private String targetInstance;

    private final static ThreadLocal<BalanceContext> local = new ThreadLocal<>();

    /**
     * 获取上下文
     */
    public static BalanceContext getInstance() {
        return local.get();
    }

    /**
     * 每次都重置
     */
    public static void reset() {
        clean();
        local.set(new BalanceContext());
    }

    /**
     * 清除上下文信息
     */
    public static void clean() {
        local.remove();
    }

    /**
     * 设置目标负载对象
     */
    public void setTargetInstance(String targetInstance) {
        this.targetInstance = targetInstance;
    }

    /**
     * 获取目标负载对象
     */
    public String getTargetInstance() {
        return targetInstance;
    }
}
