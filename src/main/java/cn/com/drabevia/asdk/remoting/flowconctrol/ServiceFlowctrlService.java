/*
 * Applies a system-wide rate limit to one service group by splitting it evenly across its
 * providers and handing the share to the inherited trategy object. A share of zero or less becomes
 * 1000. The manager sets the system code and global maximum, calls changeGlobleFlowCtrl with the
 * provider count, and then sets the strategy type and usable flag. Each recomputation is logged at
 * info level. Priority thresholds come from the PriorityService for the system code, with -1.0
 * returned when none is registered.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/***  
 * 物理服务组流控
 */
public class ServiceFlowctrlService extends AbstractFlowctrlService {

	private Logger logger = LoggerFactory.getLogger(ServiceFlowctrlService.class);
	public ServiceFlowctrlService(String serviceName) {
		// A default Tps of 1000 keeps trategy non-null for changeToken and for the trateType call
		// in flowCtrlInfo.
		if(trategy==null){
			trategy = new Tps(1000L);
		}
		this.serviceName = serviceName;
	}

	private boolean isInit = false;
	//服务名称
	private String serviceName;
	//系统码
	private String systemCode;
	private volatile long globleFlowCtrl;
	
	private volatile boolean usable;
	private volatile TrategyType trategyType;
	
	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getServiceName() {
		return serviceName;
	}

	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}
	
	
	private volatile int providers = 1;

	/**
	 * For a global 3000 and 4 providers the share is 750. For a global 0 the share is 0 and
	 * becomes 1000.
	 */
	public void changeGlobleFlowCtrl(int provider) {
		//容错
		providers = provider == 0 ? 1 : provider;
		long flowCtrl = globleFlowCtrl / providers;
		//容错
		flowCtrl = flowCtrl <= 0L ? 1000L : flowCtrl;
		if (trategy != null) {
			changeToken(flowCtrl);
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

	@Override
	public long graspMaxFlowCtrlValue() {
		// Uses the provider count stored by the last changeGlobleFlowCtrl call, which is 1 before
		// any call.
		long flowCtrl = globleFlowCtrl / providers;
		flowCtrl = flowCtrl <= 0L ? 1000L : flowCtrl;
		return flowCtrl;
	}

	private void changeToken(long flowCtrl) {
		trategy.changeToken(flowCtrl);
		flowCtrlInfo();
	}

	protected void flowCtrlInfo() {
		// Called after every token change, so each recomputation leaves one info line with its
		// inputs and the strategy in use.
		StringBuilder builder = new StringBuilder();
		builder.append("系统码为:").append(systemCode).
		append(",服务名：").append(serviceName).
		append(",服务粒度流控,最大值为:").
		append(globleFlowCtrl).
		append(", 提供者数量:").
		append(providers).
		append(",策略为:").
		append(trategy.trateType()).
		append(",开关值为:").
		append(usable);
		if (logger.isInfoEnabled()) {
			logger.info(builder.toString());
		}
	}

	@Override
	public double graspHighLevelOfHighPriority() {
		// A missing PriorityService yields -1.0 in all four priority getters.
		PriorityService priorityService  = PriorityService.get(systemCode);
		if(priorityService==null){
			return -1.0;
		}
		return  priorityService.getHhighpriority();
	}

	@Override
	public double graspLowLevelOfHighPriority() {
		PriorityService priorityService  = PriorityService.get(systemCode);
		if(priorityService==null){
			return -1.0;
		}
		return  priorityService.getHlowprioprity();
	}

	@Override
	public double graspHighLevelOfMidPriority() {
		PriorityService priorityService  = PriorityService.get(systemCode);
		if(priorityService==null){
			return -1.0;
		}
		return  priorityService.getMhighpriority();
	}

	@Override
	public double graspLowLevelOfMidPriority() {
		PriorityService priorityService  = PriorityService.get(systemCode);
		if(priorityService==null){
			return -1.0;
		}
		return  priorityService.getMlowpriority();
	}

	

	public TrategyType getTrategyType() {
		return trategyType;
	}

	public void setTrategyType(TrategyType trategyType) {
		this.trategyType = trategyType;
		//默认采用TPS控制
		if(!trategyType.equals(TrategyType.TPS)){
			trategy = new CV(graspMaxFlowCtrlValue());
		}
	}

}
