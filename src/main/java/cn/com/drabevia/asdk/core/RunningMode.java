/*
 * Process-wide running mode, FULL by default, held in a volatile static so that a change is
 * visible to all threads.
 */
package cn.com.drabevia.asdk.core;

/**
 * 容器运行模式
 */
public enum RunningMode {


    /**
     * 全功能模式。提供运维自动化相关特性。
     */
    FULL,
    /**
     * RPC相关服务，主要应用于AppServer。主要服务为远程调用使用，不提供运维相关特性。
     */
    RPC;

    private static volatile RunningMode current = FULL;

    public static RunningMode current() {
        return current;
    }

    public static void set(RunningMode runningMode) {
        // A null argument is ignored, and the previous mode is kept.
        if(runningMode!=null){
            current = runningMode;
        }
    }
}
