package cn.com.drabevia.asdk.remoting.flowconctrol;

/**
 * 流控策略实现接口
 * 
 */
public interface ITrategy {

    /**
     * 消费令牌
     */
    public boolean consumeToken();

    /**
     * 归还令牌
     */
    public boolean returnToken(boolean success);

    /**
     * 改变令牌数量
     */
    public void changeToken(long tokens);

    /**
     * 获取令牌
     */
    public long getCurrentTokens();

    /**
     * 获取令牌的最大值
     */
    public long maxTokens();

    /**
     * 获取已消费的令牌数
     */
    public long consumedToken();

    /**
     * 当前的策略实现类型
     * 
     */
    public TrategyType trateType();

}
