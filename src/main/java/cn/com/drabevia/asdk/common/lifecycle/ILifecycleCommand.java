/*
 * Wraps each ILifecycle transition as a shared constant, so a caller such as
 * AbstractLifecycle.executeCommand can apply the same step to many components. Each constant
 * forwards to the matching method and lets its LifecycleException propagate.
 */
package cn.com.drabevia.asdk.common.lifecycle;

/**
 * 生命周期命令接口
 */
public interface ILifecycleCommand {

    /** 初始化 */
    public static final ILifecycleCommand INIT = new ILifecycleCommand() {
        public void execute(ILifecycle l) throws LifecycleException {
            l.init();
        }
    };

    /** 启动 */
    public static final ILifecycleCommand START = new ILifecycleCommand() {
        public void execute(ILifecycle l) throws LifecycleException {
            l.start();
        }
    };

    /** 停止 */
    public static final ILifecycleCommand DESTROY = new ILifecycleCommand() {
        public void execute(ILifecycle l) throws LifecycleException {
            l.destroy();
        }
    };

    /** 恢复 */
    public static final ILifecycleCommand RESUME = new ILifecycleCommand() {
        public void execute(ILifecycle l) throws LifecycleException {
            // For AbstractLifecycle components with checks on, this throws unless the component is
            // SUSPENDED.
            l.resume();
        }
    };

    /** 暂停 */
    public static final ILifecycleCommand SUSPEND = new ILifecycleCommand() {
        public void execute(ILifecycle l) throws LifecycleException {
            l.suspend();
        }
    };

    /** 执行 */
    void execute(ILifecycle l) throws LifecycleException;
}
