/*
 * Enforces global flow control for one physical group. It stores a configured global limit and
 * divides it by the number of providers to get this instance's token limit, which it pushes into
 * the inherited strategy object. The limit must be set with setGlobleFlowCtrl before
 * changeGlobleFlowCtrl runs, because the division reads the stored value. Priority thresholds come
 * from the PriorityService registered under the same system code. A fall-back of 1000 tokens
 * applies whenever the division gives zero or less.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/**
 * 实现具体分组的全局流控
 * 
 */
public class GroupFlowctrlService extends AbstractFlowctrlService {
    
    private Logger logger = LoggerFactory.getLogger(GroupFlowctrlService.class);

    /**
     * 全局流控值
     */
    private volatile long globleFlowCtrl;
    
    /**
     * 开关
     */
    private volatile boolean usable;
    
    /**
     * 提供者数量
     */
    private volatile int providers = 0;
    
    /**
     * 策略类型
     */
    private volatile TrategyType trategyType;
    
    /**
     * 物理分组名
     */
    private String physicalGroup = null;
    
    /**
     * 当前应用的系统码
     */
    private String systemCode = null;
    
    public String getSystemCode() {
        return systemCode;
    }
    
    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getPhysicalGroup() {
        return physicalGroup;
    }

    public GroupFlowctrlService(String systemCode, String physicalGroup) {
        super();
        this.physicalGroup = physicalGroup;
        this.systemCode = systemCode;
        // If the superclass constructor left the inherited strategy unset, a Tps strategy with
        // 1000 tokens becomes the default.
        if (trategy == null) {
            trategy = new Tps(1000);
        }
    }

    public void changeGlobleFlowCtrl(int provider) {
        // No recomputation happens when the count equals the stored one. The stored count starts
        // at 0, so a first call with 0 returns here. A later call with 0 proceeds, because 0 is
        // stored as 1.
        if(providers == provider) {
            return;
        }
        // Zero providers are treated as one so that the division below cannot divide by zero.
        providers = provider == 0 ? 1 : provider;
        //计算得出当前的最大流控限额
        long flowCtrl = (globleFlowCtrl / providers);
        // Example: a limit of 5000 with 3 providers gives 1666 tokens. A limit of 2 with 3
        // providers divides to 0, which becomes 1000. A zero or negative limit also becomes 1000.
        flowCtrl = (flowCtrl <= 0) ? 1000 : flowCtrl;
        if (trategy != null) {
            changeToken(flowCtrl);
        }
    }
    
    /**
     * 修改 token
     */
    private void changeToken(long flowCtrl) {
        // The strategy is resized first, and the new state is logged afterwards.
        trategy.changeToken(flowCtrl);
        flowCtrlInfo();
    }
    
    protected void flowCtrlInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append("系统码为:").append(systemCode).append(",分组粒度分组名: " + physicalGroup + ", 全局流控,最大值为:").append(globleFlowCtrl)
               .append(", 提供者数量：").append(providers).append(", 策略为:").append(trategy.trateType())
               .append(",开关值为：").append(usable);
        // The message is always built, but it is only written when info logging is enabled and the
        // switch is on.
        if(logger.isInfoEnabled() && usable) {
            logger.info(builder.toString());
        }
    }

    public long getGlobleFlowCtrl() {
        return globleFlowCtrl;
    }

    public void setGlobleFlowCtrl(long globleFlowCtrl) {
        this.globleFlowCtrl = globleFlowCtrl;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    /**
     * Uses the same formula as changeGlobleFlowCtrl, with the same zero-provider and 1000
     * fall-backs, but stores nothing. setTrategyType uses it to size a new CV strategy.
     */
    @Override
    public long graspMaxFlowCtrlValue() {
        //计算得出当前的最大流控限额
        long flowCtrl =  (globleFlowCtrl / (providers == 0 ? 1 : providers));
        flowCtrl = (flowCtrl <= 0) ? 1000 : flowCtrl;
        return flowCtrl;
    }

    /**
     * Each of the four threshold getters returns -1 when no PriorityService is registered for this
     * system code.
     */
    @Override
    public double graspHighLevelOfHighPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService == null) {
            return -1;
        }
        return priorityService.getHhighpriority();
    }

    @Override
    public double graspLowLevelOfHighPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService == null) {
            return -1;
        }
        return priorityService.getHlowprioprity();
    }

    @Override
    public double graspHighLevelOfMidPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService == null) {
            return -1;
        }
        return priorityService.getMhighpriority();
    }

    @Override
    public double graspLowLevelOfMidPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService == null) {
            return -1;
        }
        return priorityService.getMlowpriority();
    }

    public TrategyType getTrategyType() {
        return trategyType;
    }

    public void setTrategyType(TrategyType trategyType) {
        this.trategyType = trategyType;
        // Any type other than TPS replaces the strategy with a CV sized from the current maximum.
        // Choosing TPS keeps whatever strategy is already in place. A null type throws
        // NullPointerException here.
        if (!trategyType.equals(TrategyType.TPS)) {
            trategy = new CV(graspMaxFlowCtrlValue());
        }
    }

}
