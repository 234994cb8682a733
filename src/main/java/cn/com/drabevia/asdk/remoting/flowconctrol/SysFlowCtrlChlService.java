/*
 * Keeps a registry, per system code, of channel rate-limit objects keyed by channel name.
 * Instances are created once per code through getInstance and shared via a static map.
 * changeGlobleFlowCtrl hands the same provider count to every registered channel object through
 * initChlFlowctrl.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***
 * 系统码管理渠道流控
 * 
 */
public class SysFlowCtrlChlService {

	private Map<String,ChannelFlowctrlService> channelFlowctrls = new ConcurrentHashMap<String,ChannelFlowctrlService>();
    /**
     * 系统码
     */
	private String systemCode;


    private static Map<String,SysFlowCtrlChlService> sysFlowCtrlChlServices = new ConcurrentHashMap<String,SysFlowCtrlChlService>();


	public final static SysFlowCtrlChlService getInstance(String systemCode) {
		// putIfAbsent makes concurrent first callers end up with the single stored instance.
		SysFlowCtrlChlService instance = sysFlowCtrlChlServices.get(systemCode);
        if(instance==null){
        	instance = new SysFlowCtrlChlService(systemCode);
        	SysFlowCtrlChlService existing = sysFlowCtrlChlServices.putIfAbsent(systemCode,instance);
        	if(existing!=null){
        		instance = existing;
        	}
        }
        return instance;
	}

	
	public final static SysFlowCtrlChlService get(String systemCode) {
		return sysFlowCtrlChlServices.get(systemCode);
	}
	
	public final static void destroy(String systemCode,String channelName){
		// Throws NullPointerException if getInstance was never called for this system code; an
		// unknown channel name is ignored.
		sysFlowCtrlChlServices.get(systemCode).removeChannelFlowctrl(channelName);
	}


    /**
     * 单例
     */
	private SysFlowCtrlChlService(String systemCode){
		this.systemCode = systemCode;
	}

    /**
     * 变更全局流控值
     * @param provider
     */
	public void changeGlobleFlowCtrl(int provider) {
		// There is no per-name lookup here, so every channel gets the same provider value.
		for(ChannelFlowctrlService channelFlowctrlService:channelFlowctrls.values()){
			channelFlowctrlService.initChlFlowctrl(provider);
		}
	}

    /**
     * 注册渠道流控
     * @param channelFlowctrl
     */
	public void addChannelFlowctrl(ChannelFlowctrlService channelFlowctrl) {
		// Keyed by channel name only, so a second object with the same name replaces the first.
		String name = channelFlowctrl.getChannelName();
		channelFlowctrls.put(name,channelFlowctrl);
		
	}
	
	/**
	 * 获取渠道
	 * @param channelName
	 * @return
	 */
	public ChannelFlowctrlService getChannelFlowctrlService(String channelName) {
		return channelFlowctrls.get(channelName);
	}
	
	
	/**
     * 移除渠道流控
     * @param channelName
     */
	public void removeChannelFlowctrl(String channelName) {
		if(channelFlowctrls.containsKey(channelName)){
			     channelFlowctrls.remove(channelName);
		}
	}

    /**
     * 获取系统码
     * @return
     */
	public String getSystemCode() {
		return systemCode;
	}

}
