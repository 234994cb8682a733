/*
 * Holds the rate-limit settings for one scenario and turns a system-wide maximum into a
 * per-provider limit. The global maximum is divided by the provider count, and the result is
 * pushed into the inherited trategy object. When that quotient is zero or negative, 1000 is used
 * instead. Setters load the system code, global maximum, usable flag and strategy type;
 * changeGlobleFlowCtrl then recomputes and applies the share and logs the new state. The four
 * priority getters read thresholds from the PriorityService registered under the same system code.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

/***  
 * 场景流控
 */
public class ScenariosFlowctrlService extends AbstractFlowctrlService {

	private Logger logger = LoggerFactory.getLogger(ScenariosFlowctrlService.class);
	public ScenariosFlowctrlService(String scenarioName) {
		// The inherited trategy starts as a Tps of 1000 unless it is already set, so later
		// changeToken and flowCtrlInfo calls find an object to work on.
		if(trategy==null){
			trategy = new Tps(1000L);
		}
		this.scenarioName = scenarioName;
	}

	private boolean isInit = false;
	//场景名称位物理服务组
	private String scenarioName;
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

	public String getScenarioName() {
		return scenarioName;
	}

	public boolean isInit() {
		return isInit;
	}

	public void setInit(boolean isInit) {
		this.isInit = isInit;
	}
	
	
	private volatile int providers = 1;

	/**
	 * A provider count of 0 is stored as 1 so the division cannot fail. For example, a global 5000
	 * with 3 providers gives 1666, while a global 2 with 3 providers gives 0 and falls back to
	 * 1000.
	 */
	public void changeGlobleFlowCtrl(int provider) {
		providers = provider == 0 ? 1 : provider;
		long flowCtrl = globleFlowCtrl / providers;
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
		// Applies the same rule as changeGlobleFlowCtrl, using the provider count last stored
		// there, which is 1 until that method runs.
		long flowCtrl = globleFlowCtrl / providers;
		flowCtrl = flowCtrl <= 0L ? 1000L : flowCtrl;
		return flowCtrl;
	}

	private void changeToken(long flowCtrl) {
		trategy.changeToken(flowCtrl);
		flowCtrlInfo();
	}

	protected void flowCtrlInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("系统码为:").append(systemCode).
		append(",场景值：").append(scenarioName).
		append(",场景流控,最大值为:").
		append(globleFlowCtrl).
		append(", 提供者数量:").
		append(providers).
		append(",策略为:").
		append(trategy.trateType()).
		append(",开关值为：").
		append(usable);
		if (logger.isInfoEnabled()) {
			logger.info(builder.toString());
		}
	}

	@Override
	public double graspHighLevelOfHighPriority() {
		// A result of -1.0 means no PriorityService is registered for this system code.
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
