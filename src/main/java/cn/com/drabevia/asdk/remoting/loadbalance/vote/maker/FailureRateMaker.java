package cn.com.drabevia.asdk.remoting.loadbalance.vote.maker;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.NamedThreadFactory;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.remoting.loadbalance.LoadBalanceClient;
import cn.com.drabevia.asdk.core.remoting.loadbalance.ServerInstance;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.InstanceStat;
import cn.com.drabevia.asdk.core.remoting.loadbalance.stat.LoadBalanceStats;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.DecisionMaker;
import cn.com.drabevia.asdk.remoting.loadbalance.vote.VoteType;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Votes on a server by its fatal rate, using a sliding maximum fatal rate.
 * The maximum starts at baseRate + windowSize and is raised by slidingWindow after each delay taken from
 * the delay sequence; once it has moved past the top rate by more than windowSize, it starts over.
 * Servers with few requests or a fatal rate not above the base rate always get a yes; servers within the
 * current maximum are judged together with their health trend; the others are voted down.
 */
public class FailureRateMaker implements DecisionMaker {

    private static final Logger logger = LoggerFactory.getLogger(FailureRateMaker.class);

    private LoadBalanceClient<?, ? extends ServerInstance> client;
    /**
     * Shared by every instance in the JVM and created once in initTimer.
     */
    private static volatile ScheduledExecutorService serverWeightTimer;

    private static final int DEFAULT_REFRESH_INTERVAL = 300000;
    private static final double DEFAULT_SLIDING_WINDOW = 0.1;
    private static final double DEFAULT_WINDOW_SIZE = 0.2;
    private static final double DEFAULT_RATE = 0.99999999;
    private static final int DEFAULT_LOW_LEVEL = 1000;

    /**
     * Identify how to refresh the maximum failure rate of the sliding window. The default value is 5 minutes, user should
     * give a value that's larger than the server list refresh interval (default is 30 seconds)
     */
    private int refreshInterval = DEFAULT_REFRESH_INTERVAL;
    /**
     * The step by which the maximum fatal rate is raised on each slide
     */
    private double slidingWindow = DEFAULT_SLIDING_WINDOW;
    /**
     * Added to the base rate to get the first maximum fatal rate
     */
    private double windowSize = DEFAULT_WINDOW_SIZE;
    /**
     * Servers whose fatal rate is not above this rate always get a yes
     */
    private double baseRate = DEFAULT_RATE;
    /**
     * The fatal rate is only taken into account once the total request count reaches this level
     */
    private int lowLevel = DEFAULT_LOW_LEVEL;
    /**
     * The maximum fatal threshold
     */
    private volatile double maxRate;
    /**
     * Bit mask compared against the instance stat hash codes
     */
    private volatile long servers = 0;
    /**
     * The number of slides since the last reset, starting at 1; used to pick the next delay
     */
    private volatile int checkCount  = 1;
    /**
     * Delays in milliseconds between two slides, indexed by checkCount
     */
    private long[] delays;

    private int serverListRefreshInterval;
    private HealthTrendMaker healthTrendMaker;

    public FailureRateMaker(LoadBalanceClient<?, ? extends ServerInstance> client, URI uri) {
        this.client = client;
        this.healthTrendMaker = new HealthTrendMaker(client);
        this.init(uri);
    }

    /**
     * Reads settings from the URI runtime parameters, replaces out-of-range ones, then starts the
     * sliding cycle.
     */
    private void init(URI uri) {
        ParameterCompose parameterCompose = uri.runtimeParameter();
        parameterCompose.toMap();
        refreshInterval = parameterCompose.getInt(Constants.LOADBALANCE_FATAL_REFRESH_KEY, refreshInterval);
        slidingWindow = parameterCompose.getDouble(Constants.LOADBALANCE_FATAL_SLIDING_WINDOW_KEY, slidingWindow);
        windowSize = parameterCompose.getDouble(Constants.LOADBALANCE_FATAL_WINDOW_SIZE_KEY, windowSize);
        baseRate = parameterCompose.getDouble(Constants.LOADBALANCE_FATAL_BASE_RATE_KEY, baseRate);
        serverListRefreshInterval = parameterCompose.getInt(Constants.LOADBALANCE_SERVER_LIST_REFRESH_INTERVAL_KEY, 30000);
        lowLevel = parameterCompose.getInt(Constants.LOADBALANCE_FATAL_LOW_LEVEL_KEY, DEFAULT_LOW_LEVEL);
        //make sure refresh interval is larger than server list interval,and the margin times ten at least!
        if (refreshInterval < 60000) {
            refreshInterval = DEFAULT_REFRESH_INTERVAL;
        }
        // Example: a refresh of 100000 with a list interval of 120000 becomes 1000000.
        if (refreshInterval < serverListRefreshInterval) {
            refreshInterval = refreshInterval * 10;
        }

        // slidingWindow must stay positive, or the step-counting loop in initDelay would never
        // end.
        if (slidingWindow <= 0.000001 || slidingWindow > 1) {
            logger.warn("Invalid slidingWindow value:" + slidingWindow + ", use Default:" + DEFAULT_SLIDING_WINDOW);
            slidingWindow = DEFAULT_SLIDING_WINDOW;
        }
        if (windowSize < 0 || windowSize > 1) {
            logger.warn("Invalid windowSize value:" + windowSize + ", use Default:" + DEFAULT_WINDOW_SIZE);
            windowSize = DEFAULT_WINDOW_SIZE;
        }
        if (baseRate <= 0 || baseRate > DEFAULT_RATE) {
            logger.warn("Invalid baseRate value:" + baseRate + ", use Default:" + DEFAULT_RATE);
            baseRate = DEFAULT_RATE;
        }
        if(lowLevel < 0) {
            lowLevel = DEFAULT_LOW_LEVEL;
        }
        initTimer();
        initDelay();
        // With baseRate equal to DEFAULT_RATE no delays are built and nothing is scheduled.
        // maxRate then stays 0, so no instance above baseRate falls within the maximum.
        if (delays == null || delays.length == 0) {
            return;
        }
        reset();
        // The first slide comes after delays[1].
        addToSchedule(new FatalRateTask(), calculateDelay());
    }

    /**
     * Spreads about refreshInterval over one delay per slidingWindow step between baseRate and
     * DEFAULT_RATE. Example: baseRate 0.7, slidingWindow 0.1 and intervals 300000 and 30000 give
     * count 4. The delays are [0, 86601, 82382, 73945, 57070], summing to 299998.
     */
    private void initDelay() {
        double remain = DEFAULT_RATE - baseRate;
        if (remain <= 0) {
            return;
        }
        int count = 0;

        double remain1 = remain;
        // A remainder less than 0.000001 below zero still takes another step, so 0.29999999 with
        // 0.1 gives 4 steps, not 3.
        do {
            count++;
            remain1 = remain1 - slidingWindow;
        } while (!(remain1 < -0.000001));
        //slot 0 is left unused by the steps
        delays = new long[count + 1];

        //Fill from the last step backwards, each step taking half of what is left
        long per = (refreshInterval - serverListRefreshInterval) / count;
        long half = 0;
        // In the example this gives [0, 63281, 59062, 50625, 33750] and leaves 63282 in half.
        for (int i = count; i > 0; i--) {
            long delay = (per + half) / 2;
            delays[i] = delay;
            half = (per + half) - delay;
        }

        // The leftover is shared evenly: 63282 / 4 adds 15820 to each step.
        long leftoverShare = half / count;
        for (int i = 1; i < delays.length; i++) {
            delays[i] = delays[i] + leftoverShare;
        }

        /*
         * If the last delay is shorter than the server list refresh interval, it is replaced by that interval and
         * its own value is spread over the other steps instead; otherwise the interval itself is spread.
         */
        long others = serverListRefreshInterval;
        if (delays[delays.length - 1] < serverListRefreshInterval) {
            long rem = delays[delays.length - 1];
            delays[delays.length - 1] = others;
            others = rem;
        }

        // Steps 2 and up get perOthers, and step 1 gets whatever is left, including the division
        // remainder. In the example each step gets 7500.
        int perOthers = (int) (others / (delays.length - 1));
        for (int i = delays.length - 1; i > 1; i--) {
            delays[i] = delays[i] + perOthers;
            others -= perOthers;
        }

        delays[1] = delays[1] + others;

        if (logger.isInfoEnabled()) {
            logger.info("Delay sequences is -> " + Arrays.toString(delays));
        }
    }

    /**
     * Each run raises maxRate by slidingWindow and reschedules itself with the delay for the new
     * checkCount. It reschedules after a reset too.
     */
    private class FatalRateTask implements Runnable {

        @Override
        public void run() {
            try {
                // With windowSize 0.2, the reset happens once maxRate passes 1.19999999. In the
                // example maxRate goes about 0.9, 1.0, 1.1, 1.2, then resets.
                if (maxRate - windowSize > DEFAULT_RATE) {
                    //Start over once the window has slid past the top rate
                    reset();
                    return;
                }
                checkCount++;
                double newMaxRate = maxRate + slidingWindow;
                maxRate = newMaxRate;
            } finally {
                // Ends the cycle once the shutdown hook has stopped the timer, since a shut-down
                // executor rejects new tasks.
                if (!serverWeightTimer.isShutdown()) {
                    addToSchedule(this, calculateDelay());
                }
            }
        }
    }

    /**
     * Restarts the cycle at the first maximum, baseRate + windowSize, and clears the health trend
     * history.
     */
    private void reset() {
        checkCount = 1;
        servers = 0;
        maxRate = baseRate + windowSize;
        healthTrendMaker.reset();
    }


    /**
     * checkCount is taken modulo delays.length, so slot 0 (delay 0) is used only if checkCount
     * reaches delays.length before a reset.
     */
    private long calculateDelay() {
        int index = checkCount % this.delays.length;
        return this.delays[index];
    }

    private void addToSchedule(Runnable task, long delay) {
        if (logger.isDebugEnabled()) {
            logger.debug("Sliding window is going to slide after " + delay + "ms, current maxFatalRate is " + maxRate);
        }
        serverWeightTimer.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Double-checked creation on the volatile field makes concurrent constructors share one timer.
     * The hook shuts that timer down at JVM exit.
     */
    private void initTimer() {

        if (serverWeightTimer == null) {
            synchronized (FailureRateMaker.class) {
                if (serverWeightTimer == null) {
                    ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(2,
                        new NamedThreadFactory("NFLoadBalancer-fatalControlTimer", true));
                    timer.setMaximumPoolSize(5);
                    timer.setKeepAliveTime(30, TimeUnit.MINUTES);
                    serverWeightTimer = timer;
                    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serverWeightTimer.shutdownNow();
                        }
                    }));
                }
            }
        }
    }

    @Override
    public int vote(ServerInstance instance) {
        // Once the maximum reaches DEFAULT_RATE, every instance passes until the next reset.
        if (maxRate >= DEFAULT_RATE) {
            return VoteType.YES.vote();
        }

        // ABSTENTION|NO is 6, which VoteChain counts as one no instead of a final no.
        int vote = VoteType.ABSTENTION.vote() | VoteType.NO.vote();

        String identify = instance.identify();
        LoadBalanceStats balanceStats = client.getLoadBalanceStats(identify);
        if (balanceStats == null) {
            return vote;
        }

        InstanceStat instanceStat = balanceStats.getSingleServerStat(instance);
        if (instanceStat == null) {
            return vote;
        }

        // A plain YES (1) is final in VoteChain, so servers below lowLevel requests end the chain
        // as accepted.
        if(instanceStat.getTotalRequests() < this.lowLevel) {
            return VoteType.YES.vote();
        }

        double fatalRate = instanceStat.getFatalRate();
        if (fatalRate <= baseRate) {
            return VoteType.YES.vote();
        }

        // Within the maximum the health trend is added. 6 | 4 stays a no, while 6 | 1 gives 7,
        // which carries both YES and NO and is dropped by VoteChain.
        if (fatalRate <= maxRate) {
            int hashcode = instanceStat.hashCode();
            if ((servers & hashcode) != hashcode) {
                servers = servers | hashcode;
                //Let the healthTrend Maker to decide its vote
                vote = VoteType.ABSTENTION.vote() | healthTrendMaker.vote(instance);
                /*
                 * If Abstention, grant it as yes because it is within the fatal
                 * maximum
                 */
                if (vote == VoteType.ABSTENTION.vote()) {
                    vote = VoteType.ABSTENTION.vote() | VoteType.YES.vote();
                }

            } else {
                //Add the health trend to the default no vote
                vote = vote | healthTrendMaker.vote(instance);
            }
        }

        // A bare abstention is turned into a counted no.
        if (vote == VoteType.ABSTENTION.vote()) {
            vote = VoteType.ABSTENTION.vote() | VoteType.NO.vote();
        }

        return vote;
    }

    public static void main(String[] args) {
        System.out.println(5);
    }
}
