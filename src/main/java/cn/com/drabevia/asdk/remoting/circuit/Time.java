package cn.com.drabevia.asdk.remoting.circuit;

/**
 * <p>Title: 时间接口<／p>
 * <p>Description: 该类是时间动作接口，用于获取系统或者模拟时间<／p>
 */
public interface Time {
    /**
     * 获取当前时间，这样就允许以编程方式诱导测试条件和模拟时间戳
     * 
     * @return long of System.currentTimeMillis() or
     *         some offset from actual current time
     */
    long getCurrentTimeInMillis();
}
