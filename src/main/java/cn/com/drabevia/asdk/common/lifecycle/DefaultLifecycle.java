package cn.com.drabevia.asdk.common.lifecycle;

/**
 * 默认的生命周期类
 */
public class DefaultLifecycle extends AbstractLifecycle {

    /** 初始化 */
    @Override
    protected void initInternal() throws LifecycleException {
        // do nothing
    }

    /** 启动 */
    @Override
    protected void startInternal() throws LifecycleException {
        // do nothing
    }

    /** 暂停 */
    @Override
    protected void suspendInternal() throws LifecycleException {
        // do nothing
    }

    /** 恢复 */
    @Override
    protected void resumeInternal() throws LifecycleException {
        // do nothing
    }

    /** 销毁 */
    @Override
    protected void destroyInternal() throws LifecycleException {
        // do nothing
    }

}
