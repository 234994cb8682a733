package cn.com.drabevia.asdk.remoting.flowconctrol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 利用java.util.concurrent 的 AtomicLong 实现限流
 *  构造方式指定限流大小，然后消费掉一个就使当前可以使用的限流减一，当前可使用减到0  以后就无法使用
 */
public class CV implements ITrategy {


    /**
     * maxTps is the capacity and currentTps the tokens still free, so consumedToken is their
     * difference.
     */
    private AtomicLong maxTps = new AtomicLong();
    private AtomicLong currentTps = new AtomicLong();
    public CV(long maxTps) {
        this.maxTps.set(maxTps);
        this.currentTps.set(maxTps);
    }

    public synchronized boolean consumeToken() {
        long curr = currentTps.get();
        if (curr <= 0) {//当前可使用为零，则返回false
            return false;
        }
        currentTps.decrementAndGet();
        return true;
    }


    public synchronized boolean returnToken(boolean realReturn) {
        long curr = currentTps.get();
        //当前可使用大于指定的最大TPS, 设置为最大Tps,返回false
        if (curr >= maxTps.get()) {
            currentTps.set(maxTps.get());
            return false;
        }
        if (realReturn) {
            currentTps.incrementAndGet();
            return true;
        }
        return false;
    }

    public synchronized void changeToken(long maxTps) {
        long cuMax = this.maxTps.get();
        // Raising the limit by add grants add more free tokens. Lowering it removes the same
        // number of free tokens, so outstanding tokens are kept: 100 to 60 with 80 free leaves 40 free.
        if (maxTps != cuMax) {
            long add = maxTps - cuMax;
            currentTps.set(currentTps.get() + add);
        }
        this.maxTps.set(maxTps);
        long curr = currentTps.get();
        if (curr >= this.maxTps.get()) {
            currentTps.set(maxTps);
        }
    }

    public long getCurrentTokens() {
        return currentTps.get();
    }

    public long maxTokens() {
        return maxTps.get();
    }

    public long consumedToken() {
        return maxTokens() - getCurrentTokens();
    }

    public TrategyType trateType() {
        return TrategyType.CV;
    }
}
