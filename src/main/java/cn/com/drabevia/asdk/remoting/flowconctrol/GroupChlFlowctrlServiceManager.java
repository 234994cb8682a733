/*
 * Keeps one channel flow-control manager per system code in a static concurrent map. Each manager
 * holds channel services keyed by group name joined to channel name. getInstance creates a manager
 * on first use, while get only looks one up and returns null when none exists.
 * changeGlobleFlowCtrl passes a new provider count to every channel service of the manager, so
 * services must be added before a count change if they are to receive it.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupChlFlowctrlServiceManager {
    
    private static Map<String, GroupChlFlowctrlServiceManager> groupChlFlowCtrlChlServices = new ConcurrentHashMap<String, GroupChlFlowctrlServiceManager>();
    
    private String systemCode;
    
    /**
     * Two threads can both miss the lookup; putIfAbsent keeps whichever instance landed first, and
     * the losing thread returns that one and drops its own.
     */
    public static final GroupChlFlowctrlServiceManager getInstance(String systemCode) {
        GroupChlFlowctrlServiceManager instance = groupChlFlowCtrlChlServices.get(systemCode);
        if (instance == null) {
            instance = new GroupChlFlowctrlServiceManager(systemCode);
            GroupChlFlowctrlServiceManager existing = groupChlFlowCtrlChlServices.putIfAbsent(systemCode, instance);
            if (existing != null) {
                instance = existing;
            }
        }
        return instance;
    }

    public static final GroupChlFlowctrlServiceManager get(String systemCode) {
        return groupChlFlowCtrlChlServices.get(systemCode);
    }

    /**
     * There is no null check on the lookup, so getInstance must already have run for this system
     * code or this call throws NullPointerException.
     */
    public static final void destroy(String systemCode, String groupName, String channelName) {
        groupChlFlowCtrlChlServices.get(systemCode).removeChannelFlowctrl(groupName, channelName);
    }

    private GroupChlFlowctrlServiceManager(String systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * Every registered channel service is re-initialised with the same provider count, whatever
     * group it belongs to.
     */
    public void changeGlobleFlowCtrl(int provider) {
        for (ChannelFlowctrlService channelFlowctrlService : channelFlowctrls.values()) {
            channelFlowctrlService.initChlFlowctrl(provider);
        }
    }

    private Map<String, ChannelFlowctrlService> channelFlowctrls = new ConcurrentHashMap<String, ChannelFlowctrlService>();;

    public void addChannelFlowctrl(String groupName, ChannelFlowctrlService channelFlowctrl) {
        String name = channelFlowctrl.getChannelName();
        // The key is the two names joined with no separator, e.g. group "g1" and channel "c2" give
        // "g1c2". The get and remove methods build the same key from their arguments.
        String key = groupName + name;
        // The group name is stamped on the service before it is stored, so a service added under a
        // second group is relabelled with that group.
        channelFlowctrl.setGroupName(groupName);
        channelFlowctrls.put(key, channelFlowctrl);
    }

    public ChannelFlowctrlService getChannelFlowctrlService(String groupName, String channelName) {
        String key = groupName + channelName;
        return channelFlowctrls.get(key);
    }

    public void removeChannelFlowctrl(String groupName, String channelName) {
        String key = groupName + channelName;
        if (channelFlowctrls.containsKey(key)) {
            channelFlowctrls.remove(key);
        }
    }

    public String getSystemCode() {
        return systemCode;
    }

}
