/*
 * Names the string keys for flow-control settings: channel code, scenario threshold, strategy,
 * usable flag, physical group and four level keys.
 */
package cn.com.drabevia.asdk.remoting.filter;

public interface FlowCtrlConstants {

    String CHANNELCODE = "flowchannelcode";// 渠道码
    String MAXFLOW = "maxflow";//场景流控阀值
    String STRATEGY = "strategy";//流控策略
    String USEABLE = "useable";
    String PHYSICALGROUP = "physicalgroup";//分组名称

    String HHIGHLEVEL = "hhighlevel";
    String HLOWLEVEL = "hlowlevel";
    String MHIGHLEVEL = "mhighlevel";
    String MLOWLEVEL = "mlowlevel";

}
