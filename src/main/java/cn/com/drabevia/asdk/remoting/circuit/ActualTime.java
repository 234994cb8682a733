/*
 * Supplies the current time as system wall-clock milliseconds, implementing the Time abstraction.
 */
package cn.com.drabevia.asdk.remoting.circuit;

/**
 * <p>Title: 时间接口实现<／p>
 * <p>Description: 该类依赖系统时间,获取当前系统时间,单位为毫秒<／p>
 */
public class ActualTime implements Time {

    @Override
    public long getCurrentTimeInMillis() {
        return System.currentTimeMillis();
    }
}
