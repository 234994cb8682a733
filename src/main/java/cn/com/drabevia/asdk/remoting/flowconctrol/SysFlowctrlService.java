/*
 * Keeps one flow-control service per system code in a static concurrent map: getInstance creates
 * or returns it, get only looks it up and destroy removes it. Each instance holds a global limit,
 * a provider count, an on/off switch and a strategy object. changeGlobleFlowCtrl divides the
 * global limit by the provider count and pushes that share into the strategy, then logs.
 * setGlobleFlowCtrl only stores the limit, so a later changeGlobleFlowCtrl call is what makes a
 * new limit take effect. The priority watermark getters read the PriorityService registered under
 * the same system code.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 系统流量控制服务
 *
 */
public class SysFlowctrlService extends AbstractFlowctrlService {
    /**
     * logger
     */
    private Logger logger = LoggerFactory.getLogger(SysFlowctrlService.class);

    /**
     * 系统流控服务map
     */
    private static Map<String, SysFlowctrlService> sysflowCtrlServices = new ConcurrentHashMap<String, SysFlowctrlService>();

    /**
     * 全局流量控制限制
     */
    private volatile long globleFlowCtrl;

    /**
     * 开启/关闭开关
     */
    private volatile boolean usable;

    /**
     * 策略算法
     */
    private volatile TrategyType trategyType;

    /**
     * 获取sysflowCtrlService
     *
     * @param systemCode
     * @return
     */
    public final static SysFlowctrlService getInstance(String systemCode) {
        // Concurrent first calls for one systemCode may each build an instance; the first one
        // stored is the one kept and returned to all of them.
        SysFlowctrlService instance = sysflowCtrlServices.get(systemCode);
        if (instance == null) {
            instance = new SysFlowctrlService(systemCode);
            SysFlowctrlService existing = sysflowCtrlServices.putIfAbsent(systemCode, instance);
            if (existing != null) {
                instance = existing;
            }
        }
        return instance;
    }


    /**
     * 根据systemCode获取流控服务
     *
     * @param systemCode
     * @return
     */
    public final static SysFlowctrlService get(String systemCode) {
        return sysflowCtrlServices.get(systemCode);
    }

    /**
     * 销毁流控信息
     *
     * @param systemCode
     */
    public final static void destroy(String systemCode) {
        sysflowCtrlServices.remove(systemCode);
    }

    /**
     * 初始化，必须要有全局流控限制阈值，才能正确配置流控策略
     *
     * @param systemCode
     */
    private SysFlowctrlService(String systemCode) {
        //默认为tps 计算策略
        if(trategy==null){
            // The default strategy is TPS with a limit of 1000 per second, applied only when no
            // strategy was already set during superclass construction.
            trategy = new Tps(1000);
        }

        this.systemCode = systemCode;
    }

    /**
     * 提供者数量,默认为0.参与者不可以为0
     */
    private volatile int providers = 0;

    /**
     * 系统标识符
     */
    private String systemCode = null;

    /**
     * 改变系统提供者的数量,以及全局流控平均限制值
     *
     * @param provider 流控服务所属服务的提供者数量
     */
    public void changeGlobleFlowCtrl(int provider) {
        // A zero count would divide by zero below. An unchanged count still recomputes, so a new
        // globleFlowCtrl reaches the strategy.
        if(provider==0){
            return;
        }

        this.providers = provider;

        // Integer division gives each provider's share: 5000 over 3 providers gives 1666. A share
        // that rounds to 0 (2 over 3) falls back to 1000. A negative result from a negative count
        // also falls back to 1000.
        long flowCtrl = globleFlowCtrl / providers;
        flowCtrl = flowCtrl <= 0 ? 1000 : flowCtrl;
        if (trategy != null) {
            //更新此刻的流控阀值
            changeToken(flowCtrl);
        }
    }

    public long getGlobleFlowCtrl() {
        return globleFlowCtrl;
    }

    /**
     * 设置流控总配额值
     *
     * @param globleFlowCtrl
     */
    public void setGlobleFlowCtrl(long globleFlowCtrl) {
        // Skipping an equal value avoids a needless volatile write. Either way nothing reaches the
        // strategy until changeGlobleFlowCtrl runs.
        if(this.globleFlowCtrl==globleFlowCtrl){
            return;
        }

        this.globleFlowCtrl = globleFlowCtrl;
    }


    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    /**
     * 抓取最大流控值
     *
     * @return
     */
    @Override
    public long graspMaxFlowCtrlValue() {
        // Uses the same share formula but tolerates zero providers, so 1000 is returned before any
        // provider count has been set.
        long flowCtrl = providers == 0 ? 0 : globleFlowCtrl / providers;
        flowCtrl = flowCtrl <= 0 ? 1000 : flowCtrl;
        return flowCtrl;
    }

    /**
     * 改变阀值，无论何种策略都需要调用trategy
     *
     * @param flowCtrl
     */
    private void changeToken(long flowCtrl) {
        trategy.changeToken(flowCtrl);
        flowCtrlInfo();
    }

    protected void flowCtrlInfo() {
        // The message is always built. It is written only when the switch is on and info logging
        // is enabled.
        StringBuilder builder = new StringBuilder();
        builder.append("系统码为:").append(systemCode).append("的系统流控,最大值为:").append(globleFlowCtrl);
        builder.append(", 提供者数量:").append(providers);
        builder.append(" 策略为:").append(trategy.trateType());
        builder.append(",开关值为：").append(usable);
        if (logger.isInfoEnabled()&&usable) {
            logger.info(builder.toString());
        }
    }

    @Override
    public double graspHighLevelOfHighPriority() {
        // The lookup runs on every call, so priority levels registered later are picked up. -1 is
        // returned when no priority levels exist for this system code.
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService==null){
            return -1;
        }
        return priorityService.getHhighpriority();
    }

    @Override
    public double graspLowLevelOfHighPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService==null){
            return -1;
        }
        return priorityService.getHlowprioprity();
    }

    @Override
    public double graspHighLevelOfMidPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService==null){
            return -1;
        }
        return priorityService.getMhighpriority();
    }

    @Override
    public double graspLowLevelOfMidPriority() {
        PriorityService priorityService = PriorityService.get(systemCode);
        if(priorityService==null){
            return -1;
        }
        return priorityService.getMlowpriority();
    }



    public TrategyType getTrategyType() {
        return trategyType;
    }

    public void setTrategyType(TrategyType trategyType) {
        // Any type other than TPS installs a new CV strategy sized by graspMaxFlowCtrlValue.
        // Setting TPS only records the type and keeps whatever strategy is current. A null
        // argument throws NullPointerException here.
        if(!trategyType.equals(TrategyType.TPS)){
            this.trategy = new CV(graspMaxFlowCtrlValue());
        }
        this.trategyType = trategyType;
    }

    public String getSystemCode() {
        return systemCode;
    }
}
