/*
 * Wraps another rule and keeps asking it for a server until it returns a live one or a time budget
 * runs out. The sub-rule defaults to Ribbon's RoundRobinRule, and the constructors and setRule
 * replace a null rule with that default. A non-positive budget falls back to 500 milliseconds.
 * setLoadBalancer passes the load balancer down, which the sub-rule needs before choose can work.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.ribbon.rules;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.IRule;
import com.netflix.loadbalancer.InterruptTask;
import com.netflix.loadbalancer.Server;

public class RetryRule extends AbstractLoadBalancerRule {

    private IRule subRule = new com.netflix.loadbalancer.RoundRobinRule();
    // 最大试错毫秒数
    long maxRetryMillis = 500;

    public RetryRule() {
    }

    public RetryRule(IRule subRule) {
        this.subRule = (subRule != null) ? subRule : new com.netflix.loadbalancer.RoundRobinRule();
    }

    public RetryRule(IRule subRule, long maxRetryMillis) {
        this.subRule = (subRule != null) ? subRule : new com.netflix.loadbalancer.RoundRobinRule();
        this.maxRetryMillis = maxRetryMillis > 0 ? maxRetryMillis : 500;
    }


    public void setRule(IRule subRule) {
        this.subRule = (subRule != null) ? subRule : new com.netflix.loadbalancer.RoundRobinRule();
    }

    public IRule getRule() {
        return subRule;
    }

    public void setMaxRetryMillis(long maxRetryMillis) {
        if (maxRetryMillis > 0) {
            this.maxRetryMillis = maxRetryMillis;
        } else {
            this.maxRetryMillis = 500;
        }
    }

    public long getMaxRetryMillis() {
        return maxRetryMillis;
    }


    public void setLoadBalancer(ILoadBalancer lb) {
        super.setLoadBalancer(lb);
        subRule.setLoadBalancer(lb);
    }

    public Server choose(ILoadBalancer lb, Object key) {

        long requestTime = System.currentTimeMillis();
        // Example: with the default 500 ms, a call made at time 1000 may keep retrying until 1500.
        long deadline = requestTime + maxRetryMillis;

        Server answer = null;

        answer = subRule.choose(key);

        if (((answer == null) || (!answer.isAlive()))
                && (System.currentTimeMillis() < deadline)) {

            // Ribbon's InterruptTask interrupts the current thread once the remaining time
            // elapses; Thread.interrupted then ends the loop and clears that flag.
            InterruptTask task = new InterruptTask(deadline - System.currentTimeMillis());

            while (!Thread.interrupted()) {
                answer = subRule.choose(key);

                if (((answer == null) || (!answer.isAlive()))
                        && (System.currentTimeMillis() < deadline)) {
                    /* pause and retry hoping it's transient */
                    Thread.yield();
                } else {
                    break;
                }
            }

            // Cancelling keeps a still-pending interrupt from reaching the thread after this
            // method returns.
            task.cancel();
        }

        // A server that is not alive is never returned, even when the deadline stopped the loop
        // while holding one.
        if ((answer == null) || (!answer.isAlive())) {
            return null;
        } else {
            return answer;
        }
    }

    public Server choose(Object key) {
        return choose(getLoadBalancer(), key);
    }
}
