/*
 * Limits one consumer channel by splitting a global token limit evenly across the current number
 * of providers and resizing the inherited strategy to that share. chanageToken stores the new
 * limit and then either resizes directly, when the provider count is unchanged, or goes through
 * initChlFlowctrl to record a new count. Each resize is logged. Watermark ratios come from the
 * PriorityService registered for systemCode.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

public class ChannelFlowctrlService extends AbstractFlowctrlService {
	private Logger logger = LoggerFactory.getLogger(ChannelFlowctrlService.class);

	public ChannelFlowctrlService() {
		super();
		// The inherited field has no initializer, so this always installs Tps(1000) until a limit
		// and a provider count arrive.
		if (super.trategy == null) {
			super.trategy = new Tps(1000);
		}
	}

	public String getServceName() {
		return servceName;
	}

	public void setServceName(String servceName) {
		this.servceName = servceName;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	/**
	 * 0 means no provider count has been recorded yet.
	 */
	private volatile int providers = 0;
	private String channelName;
	private String groupName;
	private String sceneName;
	private String servceName;
	private String systemCode;

	public void initChlFlowctrl(int providers) {
		// A provider count of zero, or one that is unchanged, is ignored, which keeps the division
		// below off zero. chanageToken resizes the strategy itself when only maxToken changes.
		if (providers == 0 || providers == this.providers) {
			return;
		}
		// Recorded before resizing so the log shows the new count.
		this.providers = providers;
		// Example: a limit of 5000 over 4 providers gives 1250; a limit of 3 over 4 gives 0, which
		// falls back to 1000.
		long flowCtrl = this.maxToken / providers;
		flowCtrl = flowCtrl <= 0 ? 1000 : flowCtrl;
		if (this.trategy != null) {
			changeToken(flowCtrl);

		}
	}

	private void changeToken(long flowCtrl) {
		this.trategy.changeToken(flowCtrl);
		flowCtrlInfo();

	}

	public void chanageToken(long maxToken, int providers) {
		// Stored first so both branches split the new limit. With providers 0 nothing is resized
		// and only the stored limit changes.
		this.maxToken = maxToken;
		if (providers != 0 && providers == this.providers && this.trategy != null) {
			changeToken(graspMaxFlowCtrlValue());
			return;
		}
		initChlFlowctrl(providers);
	}

	protected void flowCtrlInfo() {
		StringBuilder builder = new StringBuilder();
		builder.append("系统码：").append(systemCode);
		if (groupName != null) {
			builder.append(",分组名 ：").append(groupName);
		}
		if (sceneName != null) {
			builder.append(",场景名 ：").append(sceneName);
		}
		builder.append(",消费者系统维度  systemId_C = " + this.channelName + " 流控,最大值为:").append(maxToken).append(", 提供者数量:")
				.append(this.providers).append(" 策略为:").append(this.trategy.trateType()).append(",开关值为：")
				.append(this.usable);
		// The message is always built but logged only when usable is on; nothing else here reads
		// usable except its getter.
		if (logger.isInfoEnabled() && this.usable) {
			logger.info(builder.toString());
		}
	}

	public long getGlobleFlowCtrl() {
		return this.maxToken;
	}

	public void setGlobleFlowCtrl(long globleFlowCtrl) {
		// Only stores the limit. The strategy keeps its size until the next chanageToken,
		// initChlFlowctrl with a new count, or setTrategyType call.
		this.maxToken = globleFlowCtrl;
	}

	public boolean isUsable() {
		return usable;
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Override
	public long graspMaxFlowCtrlValue() {
		// Same split as initChlFlowctrl. Before the first provider count the whole limit is the
		// share, as in GroupFlowctrlService.
		long flowCtrl = this.maxToken / (providers == 0 ? 1 : providers);
		// Example: a limit of 100 over 3 providers gives 33.
		flowCtrl = flowCtrl <= 0 ? 1000 : flowCtrl;
		return flowCtrl;
	}

	private volatile long maxToken;
	private volatile boolean usable;
	/**
	 * Only stored for its getter; the rule actually applied depends on which strategy object
	 * trategy holds.
	 */
	private volatile TrategyType trategyType;

	@Override
	public double graspHighLevelOfHighPriority() {
		// Each watermark getter returns -1 when no PriorityService exists for systemCode, and the
		// parent then uses its default ratio.
		PriorityService priorityService = PriorityService.get(this.systemCode);
		if (priorityService == null) {
			return -1;
		}
		return priorityService.getHhighpriority();
	}

	@Override
	public double graspLowLevelOfHighPriority() {
		PriorityService priorityService = PriorityService.get(this.systemCode);
		if (priorityService == null) {
			return -1;
		}
		return priorityService.getHlowprioprity();
	}

	@Override
	public double graspHighLevelOfMidPriority() {
		PriorityService priorityService = PriorityService.get(this.systemCode);
		if (priorityService == null) {
			return -1;
		}
		return priorityService.getMhighpriority();
	}

	@Override
	public double graspLowLevelOfMidPriority() {
		PriorityService priorityService = PriorityService.get(this.systemCode);
		if (priorityService == null) {
			return -1;
		}
		return priorityService.getMlowpriority();
	}

	public TrategyType getTrategyType() {
		return trategyType;
	}

	/**
	 * trategyType must not be null, since equals is called on it.
	 */
	public void setTrategyType(TrategyType trategyType) {
		// 非TPS类型时切换为CV策略，TPS类型保持当前策略
		if (!trategyType.equals(TrategyType.TPS)) {
			// Any type other than TPS replaces the strategy with a fresh CV sized to the
			// per-provider share, starting with all tokens free.
			this.trategy = new CV(graspMaxFlowCtrlValue());
		}
		this.trategyType = trategyType;
	}

}
