/*
 * Exposes a maximum flow value plus high and low thresholds for high and mid priority.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

/**
 * 流控接口
 */
public interface FlowctrlService {
    long graspMaxFlowCtrlValue();
    double graspHighLevelOfHighPriority();
    double graspLowLevelOfHighPriority();
    double graspHighLevelOfMidPriority();
    double graspLowLevelOfMidPriority();
}
