/*
 * Counts requests per wall-clock second in a Guava LoadingCache keyed by epoch seconds. Its loader
 * starts each new second at zero, and entries expire two seconds after being written. isPass and
 * getData add one to the current second's count before comparing it with permit. passOrNot and
 * getCurrentCounts only read the count. setRate replaces the whole cache, so a limit change
 * discards the counts gathered so far in that second.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 时间窗口值流控
 *
 */
public class WindowQpsControl {

    /**
     * 日志打印工具
     */
    private static Logger logger = LoggerFactory.getLogger(WindowQpsControl.class);

    /**
     * 缓存容器
     */
    private LoadingCache<Long,AtomicLong> counter = null;

    /**
     * 允许的最大访问数量
     */
    private long permit = 100;

    /**
     * 获取当前时间窗对应的已用数据
     * 成功获取就累加(即添加1)
     * @throws ExecutionException
     */
    public boolean getData() throws ExecutionException{
        // Integer division makes the key the whole second: 12345678 ms becomes key 12345.
        long currentSeconds = System.currentTimeMillis()/1000;
        // The atomic increment keeps concurrent callers from losing counts.
        int counts = (int)counter.get(currentSeconds).incrementAndGet();

        if(logger.isInfoEnabled()){
            logger.info("当前秒数:"+currentSeconds + " ,请求数量:"+counts);
        }

        // The limit is inclusive: with permit 100, the 100th request passes and the 101st fails.
        return counts <= permit ? true : false;
    }


    /**
     * 初始化限流熔断计数器
     * @param limit
     */
    public WindowQpsControl(int limit) {
        this.permit = limit;
        //缓存2秒
        this.counter = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.SECONDS)
                .build(new CacheLoader<Long, AtomicLong>() {
                    @Override
                    public AtomicLong load(Long seconds) throws Exception {
                        //新的"秒"，重置请求数量为0
                        return new AtomicLong(0);
                    }
                });
    };

    /**
     * 获取当前时间窗的请求数量
     * @return
     */
    public long getCurrentCounts(){
        long currentSeconds = System.currentTimeMillis() / 1000;
        try {
            // Reading an absent second loads a fresh zero entry, so a plain read also creates one.
            return counter.get(currentSeconds).get();
        } catch (ExecutionException e) {
            return 0;
        }
    }

    /**
     * 判断是否需要流控
     * true:代表通过不需要流控
     * false:代表拒绝,需要流控
     * @return
     */
    public boolean passOrNot(){
        long currentSeconds = System.currentTimeMillis() / 1000;
        try {
            AtomicLong current = counter.get(currentSeconds);
            int counts = current == null ? 0 :(int)current.get();
            // Uses the same inclusive comparison as getData but without incrementing, so checking
            // never consumes capacity.
            return counts <= permit ? true : false;
        } catch (ExecutionException e) {
            //发生异常直接通过
            return true;
        }
    }

    /**
     * 判断是否需要流控
     * @return
     */
    public boolean isPass(){
        try {
            return getData();
        } catch (ExecutionException e) {
            // A loader failure rejects here, while passOrNot lets the request through and
            // getCurrentCounts reports 0.
            return false;
        }
    }

    /**
     * 创建时间窗流量控制
     * @return
     */
    public static WindowQpsControl create(int limit) {
        return new WindowQpsControl(limit);
    }

    /**
     * 配置水位界限
     * @param highLevelOfHigh
     */
    public void setRate(int highLevelOfHigh) {
        // An unchanged limit keeps the current counts.
        if(permit == highLevelOfHigh){
            return;
        }
        this.permit = highLevelOfHigh;
        LoadingCache<Long, AtomicLong> previous = this.counter;
        this.counter = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.SECONDS)
                .build(new CacheLoader<Long, AtomicLong>() {
                    @Override
                    public AtomicLong load(Long seconds) throws Exception {
                        //新的"秒"，重置请求数量为0
                        return new AtomicLong(0);
                    }
                });
        // Runs any pending maintenance on the replaced cache before it is dropped. Counting
        // continues in the new cache from zero.
        previous.cleanUp();

    }

    /**
     * 获取当前水位线
     * @return
     */
    public long getRate(){
        return permit;
    }
}
