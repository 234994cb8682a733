/*
 * Tracks the lowest fatal rate seen per server instance and votes yes whenever a new reading,
 * taken from the client's load balance stats, falls below it. Readings live in a cache whose
 * entries expire thirty minutes after last access. reset empties that cache, so every instance
 * then gets a fresh yes; FailureRateMaker calls it whenever its sliding window starts over.
 */
package cn.com.drabevia.asdk.remoting.loadbalance.vote.maker;

import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.InstanceStat;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.DecisionMaker;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.VoteType;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Read health trend of a instance of the client
 */
public class HealthTrendMaker implements DecisionMaker {

    private final LoadingCache<ServerInstance, Node> healthCache;

    private LoadBalanceClient<?, ? extends ServerInstance> client;
    private volatile long servers = 0;

    public HealthTrendMaker(final LoadBalanceClient<?, ? extends ServerInstance> client) {
        this.client = client;
        // The loader hands out a node with rate -1, so an instance's first vote is always a yes.
        this.healthCache = CacheBuilder.newBuilder().expireAfterAccess(30L, TimeUnit.MINUTES).build(new CacheLoader<ServerInstance, Node>() {

            @Override
            public Node load(ServerInstance server) {
                return new Node();
            }
        });
    }

    /**
     * Votes yes when no fatal rate is recorded yet for the instance or its fatal rate is lower than the recorded one,
     * and records the new rate; otherwise abstains.
     */
    @Override
    public int vote(ServerInstance instance) {
        int vote = VoteType.ABSTENTION.vote();
        String identify = instance.identify();
        LoadBalanceStats balanceStats = client.getLoadBalanceStats(identify);
        // Missing stats give an abstention, not a no.
        if (balanceStats == null) {
            return vote;
        }
        InstanceStat instanceStat = balanceStats.getSingleServerStat(instance);
        if (instanceStat == null) {
            return vote;
        }

        double fatalRate = instanceStat.getFatalRate();
        Node cacheRate = readCacheRate(instance);
        // Strict less-than: recorded 0.3 then 0.2 yields YES and stores 0.2; a later 0.25 abstains
        // and 0.2 stays.
        if (cacheRate.rate < 0 || fatalRate < cacheRate.rate) {
            vote = VoteType.YES.vote();
            // Mutates the cached node in place, so the new rate persists without a put.
            cacheRate.rate = fatalRate;
        }
        return vote;
    }

    /**
     * 读取缓存信息
     */
    private Node readCacheRate(ServerInstance instance) {
        try {
            return healthCache.get(instance);
        } catch (ExecutionException e) {
            Node node = new Node();
            // If loading fails, putIfAbsent keeps any node another thread stored first.
            Node old = healthCache.asMap().putIfAbsent(instance, node);
            return old == null ? node : old;
        }
    }

    /**
     * Clears all recorded fatal rates
     */
    public void reset() {
        this.servers = 0;
        this.healthCache.invalidateAll();
    }

    private static class Node {

        /**
         * -1 marks no reading yet.
         */
        double rate = -1;
    }

}
