/*
 * Implements the TPS strategy with a per-second window counter for global traffic and four more
 * window counters that carry the priority watermarks. consumeToken counts a request in the global
 * window and reports whether it stays within the limit. passOrNot counts nothing itself: it
 * compares the global window's current count with the watermark pair for the given priority.
 * changeToken re-rates the global window, which drops that second's counts when the limit differs.
 * maxTokens and getCurrentTokens both report the global limit, while returnToken and consumedToken
 * return constants.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * 流控 TPS 算法实现
 *
 */
public class Tps implements ITrategy {
    /**
     * 日志记录工具
     */
    private Logger logger = LoggerFactory.getLogger(Tps.class);

    /**
     * 全局时间窗限流
     */
    private WindowQpsControl globalWindowQpsControl = null;

    /**
     * 高优先级-高水位
     */
    private WindowQpsControl highPriorityHighLevel = null;

    /**
     * 高优先级-低水位
     */
    private WindowQpsControl highPriorityLowLevel= null;

    /**
     * 中优先级-高水位
     */
    private WindowQpsControl midPriorityHighLevel= null;

    /**
     * 中优先级-低水位
     */
    private WindowQpsControl midPriorityLowLevel = null;

    /**
     * 定时任务监听器
     */
    private AbstractFlowctrlService.TpsResetListener tpsResetListener;

    public AbstractFlowctrlService.TpsResetListener getTpsResetListener() {
        return tpsResetListener;
    }

    public void setTpsResetListener(AbstractFlowctrlService.TpsResetListener tpsResetListener) {
        this.tpsResetListener = tpsResetListener;
    }

    /**
     * 构造函数。
     *
     * @param maxTps 最大操作数量
     */
    public Tps(long maxTps) {
        globalWindowQpsControl = WindowQpsControl.create((int) maxTps);
    }

    public boolean passOrNot(Priority priority, long highLevelOfHigh, long lowLevelOfHigh, long highLevelOfMid, long lowLevelOfMid) {

        // The watermarks are re-applied on every call. setRate ignores an unchanged value, so
        // counts survive, but a changed value resets that window. Values above the int range are
        // truncated by the casts.
        initWindowQpsControl(highLevelOfHigh, lowLevelOfHigh, highLevelOfMid, lowLevelOfMid);
        //判断有无优先级
        if (priority == null) {
            // Without a priority, only the global count is checked against the global limit.
            return globalWindowQpsControl.passOrNot();
        }
        // Starting at true means a count between the low and high watermarks lets the request
        // through.
        boolean pass = true;
        switch (priority) {
            case HIGH:
                //高优先级只受全局时间窗限流
                pass = globalWindowQpsControl.passOrNot();
                break;
            case MID:
                //中优先级匹配高优先级高水位限流,以满足水位要求
                highPriorityHighLevel.isPass();
                // Example with watermarks 800/600: a global count of 900 rejects a MID request,
                // 500 passes, and 700 matches neither branch and passes through the default.
                if (globalWindowQpsControl.getCurrentCounts() > highPriorityHighLevel.getRate()) {

                    if (logger.isInfoEnabled()) {
                        logger.info("中优先级场景调用高于高优先级上水位,被流控拒绝!");
                    }
                    pass = false;
                    break;
                } else if (globalWindowQpsControl.getCurrentCounts() <= highPriorityLowLevel.getRate()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("中优先级场景调用低于高优先级上水位,流控通过!");
                    }
                    pass = true;
                }
                break;
            case LOW:
                //低优先级匹配中优先级高水位限流,以满足水位要求
                midPriorityHighLevel.isPass();
                // LOW requests are judged against the mid-priority watermark pair. A count above
                // the mid high level rejects, and anything else passes.
                if (globalWindowQpsControl.getCurrentCounts() > midPriorityHighLevel.getRate()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("低优先级场景调用高于中优先级上水位,被流控拒绝!");
                    }
                    pass = false;
                    break;
                } else if (globalWindowQpsControl.getCurrentCounts() <= midPriorityLowLevel.getRate()) {
                    if (logger.isInfoEnabled()) {
                        logger.info("中优先级场景调用低于高优先级上水位,流控通过!");
                    }
                    pass = true;
                }
                break;
            default:
                break;
        }
        return pass;
    }

    /***
     * 初始化优先级数据
     * @param highLevelOfHigh
     * @param lowLevelOfHigh
     * @param highLevelOfMid
     * @param lowLevelOfMid
     */
    private void initWindowQpsControl(long highLevelOfHigh, long lowLevelOfHigh, long highLevelOfMid, long lowLevelOfMid){
        if(highPriorityHighLevel == null){
            highPriorityHighLevel = WindowQpsControl.create((int)highLevelOfHigh);
        }else{
            highPriorityHighLevel.setRate((int)highLevelOfHigh);
        }
        if(highPriorityLowLevel == null){
            highPriorityLowLevel = WindowQpsControl.create((int)lowLevelOfHigh);
        }else{
            highPriorityLowLevel.setRate((int)lowLevelOfHigh);
        }
        if(midPriorityHighLevel == null){
            midPriorityHighLevel = WindowQpsControl.create((int)highLevelOfMid);
        }else{
            midPriorityHighLevel.setRate((int)highLevelOfMid);
        }
        if(midPriorityLowLevel == null){
            midPriorityLowLevel = WindowQpsControl.create((int)lowLevelOfMid);
        }else{
            midPriorityLowLevel.setRate((int)lowLevelOfMid);
        }
    }
    /**
     * 在全局时间窗中计数一次请求
     *
     * @return 是否在全局限流范围内
     */
    @Override
    public synchronized boolean consumeToken() {
        // Synchronized with changeToken, so the window is not swapped out while a request is being
        // counted.
        return globalWindowQpsControl.isPass();
    }

    @Override
    public synchronized boolean returnToken(boolean realReturn) {
        return true;
    }

    @Override
    public synchronized void changeToken(long max) {
        // Creates the global window if absent, otherwise re-rates the existing one.
        if(globalWindowQpsControl==null){
            globalWindowQpsControl = WindowQpsControl.create((int)max);
        }else{
           globalWindowQpsControl.setRate((int)max);
        }
    }

    @Override
    public long maxTokens() {
        return globalWindowQpsControl.getRate();
    }

    @Override
    public long getCurrentTokens() {
        // Reports the configured limit, not the number of requests used in the current second.
        return globalWindowQpsControl.getRate();
    }

    @Override
    public long consumedToken() {
        return 0L;
    }

    /**
     * 策略类型
     *
     * @return TrategyType
     */
    @Override
    public TrategyType trateType() {
        return TrategyType.TPS;
    }
}
