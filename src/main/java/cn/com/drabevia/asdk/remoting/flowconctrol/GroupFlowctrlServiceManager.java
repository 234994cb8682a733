/*
 * Keeps one group flow-control manager per system code in a static concurrent map. Each manager
 * holds GroupFlowctrlService instances keyed by physical group name. getInstance lazily creates
 * the manager for a code; get returns null if it has not been created. changeGlobleFlowCtrl
 * forwards a provider count to every registered group, and each group then recomputes its own
 * per-provider limit.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GroupFlowctrlServiceManager {
    
    private static Map<String, GroupFlowctrlServiceManager> managers = new ConcurrentHashMap<String, GroupFlowctrlServiceManager>();
    
    private String systemCode;
    
    /**
     * When two threads race, putIfAbsent decides the winner, so every caller gets the same
     * instance for a given system code.
     */
    public static final GroupFlowctrlServiceManager getInstance(String systemCode) {
        GroupFlowctrlServiceManager instance = managers.get(systemCode);
        if(instance == null) {
            instance = new GroupFlowctrlServiceManager(systemCode);
            GroupFlowctrlServiceManager existing = managers.putIfAbsent(systemCode, instance);
            if(existing != null) {
                instance = existing;
            }
        }
        return instance;
    }
    
    public static final GroupFlowctrlServiceManager get(String systemCode) {
        return managers.get(systemCode);
    }
    
    /**
     * The manager must already exist for this system code; otherwise the lookup yields null and
     * the call throws.
     */
    public static final void destroy(String systemCode, String groupName) {
        managers.get(systemCode).removeGroupFlowctrl(groupName);
    }
    
    private GroupFlowctrlServiceManager(String systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * A group whose stored provider count already equals the new value skips recomputation inside
     * its own changeGlobleFlowCtrl.
     */
    public void changeGlobleFlowCtrl(int provider) {
        for (GroupFlowctrlService groupFlowctrlService : groupsServices.values()) {
            groupFlowctrlService.changeGlobleFlowCtrl(provider);
        }
    }
    
    /**
     * Per manager, so each system code reads and writes its own group map, and
     * changeGlobleFlowCtrl reaches only the groups of this system.
     */
    private Map<String, GroupFlowctrlService> groupsServices = new ConcurrentHashMap<String, GroupFlowctrlService>();;
    
    public void addGroupFlowctrl(GroupFlowctrlService groupFlowctrlService) {
        String physicalGroup = groupFlowctrlService.getPhysicalGroup();
        // Adding a second service with the same physical group replaces the first. Lookups and
        // removals must pass that same physical group name.
        groupsServices.put(physicalGroup, groupFlowctrlService);
    }
    
    public GroupFlowctrlService getGroupFlowctrlService(String groupName) {
        return groupsServices.get(groupName);
    }
    
    public void removeGroupFlowctrl(String groupName) {
        if(groupsServices.containsKey(groupName)) {
            groupsServices.remove(groupName);
        }
    }

    public String getSystemCode() {
        return systemCode;
    }

}
