/*
 * Keeps one manager per system in a static registry and turns lists of flow-control entry strings
 * into settings on the system, channel, physical-group, group-channel and priority services. The
 * system, channel and group refreshes parse their entries through a private handler and record
 * what applied under their own key in localFlowCtrlUri. On a later call they tear down the
 * settings named in that record before applying the new list. The priority refresh instead
 * compares the old and new lists and acts only when they differ. refreshProviders rebuilds the
 * provider counts (total, per physical group, per scenario) and pushes them to all the services,
 * while the system, channel and group refreshes push the stored total whenever an entry applied. A
 * manager must be registered for the system code before any refresh reaches getInstance, or that
 * lookup returns null.
 */
package cn.com.drabevia.asdk.remoting.flowconctrol;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.remoting.filter.FlowctrlFilterManager;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 内部每一个系统一个实例. 用来管理每一个系统下的流控信息
 */
public class FlowCtrlInfoManager {

    private static final Logger logger = LoggerFactory.getLogger(FlowCtrlInfoManager.class);
    /**
     * Registry of managers keyed by system code; the public constructor fills it and getInstance
     * reads it, so a code that was never registered yields null there.
     */
    private static Map<String, FlowCtrlInfoManager> flowCtrlInfoManagers = new ConcurrentHashMap<String, FlowCtrlInfoManager>();

    /**
     * Number of provider entries counted by the last non-empty refreshProviders call, counting
     * only non-subscriber entries; the system, channel and group refreshes pass it to their
     * services.
     */
    private AtomicInteger countOfProviders = new AtomicInteger();
    /**
     * Provider counts per physical-group value, rebuilt from zero on each non-empty
     * refreshProviders call.
     */
    private ConcurrentHashMap<String, AtomicInteger> countOfGrpProviders = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Provider counts keyed "category=scene", e.g. "cat=s1", rebuilt by refreshProviders and
     * passed whole to both scenario managers.
     */
    private ConcurrentHashMap<String, AtomicInteger> countOfScnoProviders = new ConcurrentHashMap<String, AtomicInteger>();
    private ConcurrentHashMap<String, AtomicInteger> countOfServiceProviders = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Last recorded entry list per configuration kind: the bare system code for system-level
     * entries, and "__CHL__:", "__PHYSICALGROUP__:", "__PHYSICALGROUPCHL__:" or "__PRIORITY__:"
     * plus the code for the others; the next refresh of that kind uses it to decide what to tear
     * down.
     */
    private Map<String, List<String>> localFlowCtrlUri = new ConcurrentHashMap<String, List<String>>();
    /**
     * Returns the live map rather than a copy, so callers see later clears and counts written to
     * this manager.
     */
    public Map<String, AtomicInteger> getCountOfScnoProviders() {
		return countOfScnoProviders;
	}


	public Map<String, AtomicInteger> getCountOfServiceProviders() {
		return countOfServiceProviders;
	}

    /**
     * Registers under the system code a second instance built by the private constructor, not the
     * object being constructed; if the code is already registered, the first manager stays and the
     * extra instance is dropped.
     */
    public FlowCtrlInfoManager(String system) {
        FlowCtrlInfoManager flowCtrlInfoManager = new FlowCtrlInfoManager();
        if (!flowCtrlInfoManagers.containsKey(system)) {
            flowCtrlInfoManagers.put(system, flowCtrlInfoManager);
        }
    }

    public static FlowCtrlInfoManager getInstance(String application) {
        return flowCtrlInfoManagers.get(application);
    }

    private FlowCtrlInfoManager() {
    }

    /**
     * Returns the entries present in only one of the two lists. The longer list fills a map and
     * the shorter one is checked against it: concurrent [a,b] and changes [b,c] give the map
     * {a:1,b:1}, b is marked 2 and c is unmatched, so the result is [c,a]. Entries found only in
     * the shorter list come first, in their order; entries found only in the longer list follow,
     * in HashMap order. Duplicates in the longer list collapse to one.
     */
    private List<String> getDiffrent(List<String> concurrent, List<String> changes) {

        List<String> diff = new ArrayList<String>();
        List<String> maxList = concurrent;
        List<String> minList = changes;
        if (changes.size() > concurrent.size()) {
            maxList = changes;
            minList = concurrent;
        }
        Map<String, Integer> map = new HashMap<String, Integer>(maxList.size());
        for (String string : maxList) {
            map.put(string, 1);
        }
        for (String string : minList) {
            if (map.get(string) != null) {
                // Value 2 marks a key the shorter list matched, so the last loop skips it.
                map.put(string, 2);
                continue;
            }
            diff.add(string);
        }

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getValue() == 1) {
                diff.add(entry.getKey());
            }
        }
        return diff;
    }

    /**
     * 刷新系统粒度的全局流控信息
     *
     * @param uris       uri 每一条信息都 {strategy}{maxflow}{useable}
     */
    public void refreshSysFlowcontrol(String systemCode, List<String> uris) {

        // A null list is ignored, but an empty list still runs the teardown below and leaves an
        // empty record with nothing pushed.
        if (uris == null) {
            return;
        }

        List<String> concurrent = localFlowCtrlUri.get(systemCode);
        List<String> adds = new ArrayList<String>();
        // With a non-empty earlier record, the system service is destroyed once for the whole
        // system rather than once per old entry. Every new entry is then applied, and the record
        // is rebuilt from the entries that applied.
        if (concurrent != null && !concurrent.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("删除系统[系统码 == " + systemCode + "]系统粒度全局流控信息!");
            }
            SysFlowctrlService.destroy(systemCode);
            for (String codeString : uris) {
                if (this.handleSysFlowcontrolInfo(systemCode, codeString)) {
                    adds.add(codeString);
                }
            }
            // Cleared here and refilled at the end with the applied entries only.
            concurrent.clear();
        } else {
            // On the first refresh, or when the record is empty, the caller's list object itself
            // becomes the record, including any entries the handler rejects.
            localFlowCtrlUri.put(systemCode, uris);
            for (String codeString : uris) {
                if (this.handleSysFlowcontrolInfo(systemCode, codeString)) {
                    adds.add(codeString);
                }
            }
        }

        // concurrent is null only on the first refresh for this key; otherwise the applied entries
        // go into the list fetched above.
        if (concurrent != null) {
            concurrent.addAll(adds);
        }
        // The provider count is pushed whenever an entry applied, the first refresh included.
        if (!adds.isEmpty()) {
            // The count comes from the registered manager for systemCode, which can be a different
            // object from this one; an unregistered code makes the next line throw
            // NullPointerException.
            FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
            SysFlowctrlService.get(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        }
    }

    /**
     * 处理系统的流控启用配置
     */
    private boolean handleSysFlowcontrolInfo(String systemCode, String codeString) {
        // Blank protocol strings count as not applied, so they never enter the record.
        if (StringUtils.isProtocolEmpty(codeString)) {
            return false;
        }
        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        SysFlowctrlService sysFlowCtrlService = SysFlowctrlService.getInstance(systemCode);
        String maxflow = properties.get("maxflow");

        // A missing maxflow becomes 0. A non-numeric value makes Long.parseLong throw
        // NumberFormatException, which stops the caller's loop partway through.
        if (maxflow == null) {
            maxflow = "0";
        }
        sysFlowCtrlService.setGlobleFlowCtrl(Long.parseLong(maxflow));
        String strategy = properties.get("strategy");
        String usable = properties.get("useable");
        if (strategy != null) {
            // Any strategy other than CV, compared case-insensitively, selects TPS: "cv" gives CV
            // and "qps" gives TPS. A missing strategy leaves the current type unchanged.
            if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
                sysFlowCtrlService.setTrategyType(TrategyType.CV);
            } else {
                sysFlowCtrlService.setTrategyType(TrategyType.TPS);
            }
        }
        if (usable != null) {
            // Boolean.valueOf gives true only for "true" in any case; "yes" or "1" set false.
            sysFlowCtrlService.setUsable(Boolean.valueOf(usable));
        }
        if (logger.isInfoEnabled()) {
            logger.info("增加系统[systemCode = " + systemCode + "]系统粒度全局流控信息!");
        }
        return true;
    }

    /**
     * Copies useable and the four levels hhighlevel, hlowlevel, mhighlevel and mlowlevel onto the
     * system's PriorityService. A missing useable becomes false. A missing level makes
     * Double.valueOf throw NullPointerException, and a malformed level throws
     * NumberFormatException; values set before the failing key stay set. Blank entries return
     * false.
     */
    private boolean handlePriorityControlInfo(String systemCode, String codeString) {
        if (StringUtils.isProtocolEmpty(codeString)) {
            return false;
        }
        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        PriorityService priorityService = PriorityService.getInstance(systemCode);
        priorityService.setUsable(Boolean.valueOf(properties.get("useable")));
        priorityService.setHhighpriority(Double.valueOf(properties.get("hhighlevel")));
        priorityService.setHlowprioprity(Double.valueOf(properties.get("hlowlevel")));
        priorityService.setMhighpriority(Double.valueOf(properties.get("mhighlevel")));
        priorityService.setMlowpriority(Double.valueOf(properties.get("mlowlevel")));
        if (logger.isInfoEnabled()) {
            logger.info("增加系统[systemCode = " + systemCode + "]的优先级配置信息!");
        }

        return true;
    }

    /**
     * 处理系统下的所有系统粒度的消费者系统维度流控配置
     */
    private boolean handleSysChlFlowcontrolInfo(String systemCode, String codeString) {

        if (StringUtils.isProtocolEmpty(codeString)) {
            return false;
        }

        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        // Only entries that name a flowchannelcode apply; others return false and stay out of the
        // record.
        String channel = properties.get("flowchannelcode");
        if (channel != null) {
            ChannelFlowctrlService channelFlowctrlService = FlowctrlFilterManager.gainChannelFlowctrlService(systemCode, channel);
            String maxflow = properties.get("maxflow");
            // Unlike the system-level handler there is no default here: a missing maxflow makes
            // Long.parseLong(null) throw NumberFormatException.
            long max = Long.parseLong(maxflow);
            channelFlowctrlService.setGlobleFlowCtrl(max);
            String strategy = properties.get("strategy");
            String usable = properties.get("useable");
            if (strategy != null) {
                if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
                    channelFlowctrlService.setTrategyType(TrategyType.CV);
                } else {
                    channelFlowctrlService.setTrategyType(TrategyType.TPS);
                }
            }
            if (usable != null) {
                channelFlowctrlService.setUsable(Boolean.valueOf(usable));
            }
            // The configured channel service is then added to the system's SysFlowCtrlChlService,
            // which tracks it per system.
            SysFlowCtrlChlService sysFlowCtrlService = SysFlowCtrlChlService.getInstance(systemCode);
            sysFlowCtrlService.addChannelFlowctrl(channelFlowctrlService);
            if (logger.isInfoEnabled()) {
                logger.info("增加系统[systemCode = " + systemCode + "]的系统粒度消费者系统维度[systemId_C = " + channel + "]的流控信息!");
            }
            return true;
        }

        return false;
    }

    /**
     * 处理分组粒度的全局维度流控信息
     */
    private boolean handleGrpFlowcontrolInfo(String systemCode, String codeString) {
        if (StringUtils.isProtocolEmpty(codeString)) {
            return false;
        }
        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        // Needs a physicalgroup; maxflow must also be present and numeric, because there is no
        // default.
        String physicalgroup = properties.get("physicalgroup");
        if (physicalgroup != null) {
            GroupFlowctrlService groupFlowctrlService = FlowctrlFilterManager.gainPhysicalGroupctrlService(systemCode, physicalgroup);
            String maxflow = properties.get("maxflow");
            String strategy = properties.get("strategy");
            String usable = properties.get("useable");
            long max = Long.parseLong(maxflow);
            groupFlowctrlService.setGlobleFlowCtrl(max);
            if (strategy != null) {
                if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
                    groupFlowctrlService.setTrategyType(TrategyType.CV);
                } else {
                    groupFlowctrlService.setTrategyType(TrategyType.TPS);
                }
            }
            if (usable != null) {
                groupFlowctrlService.setUsable(Boolean.valueOf(usable));
            }
            // Registered in the system's group manager, from which refreshPhyGrpFlowcontrol later
            // removes it by group name.
            GroupFlowctrlServiceManager.getInstance(systemCode).addGroupFlowctrl(groupFlowctrlService);
            if (logger.isInfoEnabled()) {
                logger.info("增加系统[systemCode = " + systemCode + "]的分组粒度[ 分组名 = " + physicalgroup + "] 的全局维度流控信息!");
            }
            return true;
        }
        return false;
    }

    /**
     * Applies an entry that names both a physicalgroup and a flowchannelcode; if either is missing
     * it returns false. The channel service comes from the same FlowctrlFilterManager lookup the
     * system-level channel handler uses, and is then attached under the group.
     */
    private boolean handlePhysicalGrpChlFlowcontrolInfo(String systemCode, String codeString) {
        if (StringUtils.isProtocolEmpty(codeString)) {
            return false;
        }
        Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
        String physicalgroup = properties.get("physicalgroup");
        String channel = properties.get("flowchannelcode");
        if (physicalgroup != null && channel != null) {
            ChannelFlowctrlService channelFlowctrlService = FlowctrlFilterManager.gainChannelFlowctrlService(systemCode, channel);
            String maxflow = properties.get("maxflow");
            String strategy = properties.get("strategy");
            String usable = properties.get("useable");
            long max = Long.parseLong(maxflow);
            channelFlowctrlService.setGlobleFlowCtrl(max);
            // Here only CV or TPS change the type. Any other strategy, e.g. "qps", leaves the type
            // as it was, unlike the other handlers.
            if (strategy != null) {
                if (strategy.equalsIgnoreCase(TrategyType.CV.name())) {
                    channelFlowctrlService.setTrategyType(TrategyType.CV);
                } else if (strategy.equalsIgnoreCase(TrategyType.TPS.name())) {
                    channelFlowctrlService.setTrategyType(TrategyType.TPS);
                }
            }
            if (usable != null) {
                channelFlowctrlService.setUsable(Boolean.valueOf(usable));
            }
            GroupChlFlowctrlServiceManager.getInstance(systemCode).addChannelFlowctrl(physicalgroup, channelFlowctrlService);
            if (logger.isInfoEnabled()) {
                logger.info("增加系统[systemCode = " + systemCode + "]的分组粒度[ 分组名 = " + physicalgroup + "] 的消费者系统维度[systemId_C = " + channel + "]的流控信息!");
            }
            return true;
        }

        return false;
    }

    /**
     * 处理系统维度的消费者系统维度的流控信息
     */
    public void refreshSysChlFlowcontrol(String systemCode, List<String> uris) {
        if (uris == null) {
            return;
        }
        // A separate record slot, so system-level and channel entries for the same code never
        // overwrite each other.
        String key = "__CHL__:" + systemCode;
        List<String> adds = new ArrayList<String>();
        List<String> concurrent = localFlowCtrlUri.get(key);
        // Teardown is per entry: each old entry with a flowchannelcode destroys that one channel,
        // so only channels named in the old record are destroyed.
        if (concurrent != null && !concurrent.isEmpty()) {
            for (String deleteUri : concurrent) {
                Map<String, String> properties = StringUtils.tobuildStringMap(deleteUri);
                String channel = properties.get("flowchannelcode");
                if (channel != null) {
                    SysFlowCtrlChlService.destroy(systemCode, channel);
                    if (logger.isInfoEnabled()) {
                        logger.info("删除系统码[systemCode = " + systemCode + "]的系统粒度消费者系统维度[systemId_C = " + channel + "]流控信息!");
                    }
                }
            }
            for (String addUri : uris) {
                if (this.handleSysChlFlowcontrolInfo(systemCode, addUri)) {
                    adds.add(addUri);
                }
            }
            concurrent.clear();
        } else {
            localFlowCtrlUri.put(key, uris);
            for (String codeString : uris) {
                if (this.handleSysChlFlowcontrolInfo(systemCode, codeString)) {
                    adds.add(codeString);
                }
            }
        }

        if (concurrent != null) {
            concurrent.addAll(adds);
        }
        // The count is pushed only when at least one entry applied; a refresh that only removes
        // entries sends nothing.
        if (!adds.isEmpty()) {
            FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
            SysFlowCtrlChlService.get(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        }
    }

    /**
     * 处理分组粒度的全局维度的流控配置
     */
    public void refreshPhyGrpFlowcontrol(String systemCode, List<String> uris) {
        if (uris == null) {
            return;
        }

        String key = "__PHYSICALGROUP__:" + systemCode;
        List<String> concurrent = localFlowCtrlUri.get(key);
        List<String> adds = new ArrayList<String>();
        if (concurrent != null && !concurrent.isEmpty()) {
            // Each old entry's group is removed by name before any new entry is applied, so a
            // group in both lists is removed and then added again.
            for (String deleteUri : concurrent) {
                Map<String, String> properties = StringUtils.tobuildStringMap(deleteUri);
                String physicalgroup = properties.get("physicalgroup");
                if (physicalgroup != null) {
                    GroupFlowctrlServiceManager.getInstance(systemCode).removeGroupFlowctrl(physicalgroup);
                    if (logger.isInfoEnabled()) {
                        logger.info("删除系统码[systemCode = " + systemCode + "]的分组粒度[ 分组名 = " + physicalgroup + "] 的全局维度流控信息!");
                    }
                }
            }
            for (String addUri : uris) {
                if (this.handleGrpFlowcontrolInfo(systemCode, addUri)) {
                    adds.add(addUri);
                }
            }
            concurrent.clear();
        } else {
            localFlowCtrlUri.put(key, uris);
            for (String codeString : uris) {
                if (this.handleGrpFlowcontrolInfo(systemCode, codeString)) {
                    adds.add(codeString);
                }
            }
        }

        if (concurrent != null) {
            concurrent.addAll(adds);
        }
        if (!adds.isEmpty()) {
            FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
            GroupFlowctrlServiceManager.get(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        }
    }

    /**
     * 处理分组粒度的消费者系统维度的流控配置
     */
    public void refreshPhyGrpChlFlowcontrol(String systemCode, List<String> uris) {
        if (uris == null) {
            return;
        }

        String key = "__PHYSICALGROUPCHL__:" + systemCode;
        List<String> concurrent = localFlowCtrlUri.get(key);
        List<String> adds = new ArrayList<String>();
        if (concurrent != null && !concurrent.isEmpty()) {
            for (String deleteUri : concurrent) {
                Map<String, String> properties = StringUtils.tobuildStringMap(deleteUri);
                String physicalgroup = properties.get("physicalgroup");
                String channel = properties.get("flowchannelcode");
                // Removal depends on the group alone: an old entry with a group but no
                // flowchannelcode still calls removeChannelFlowctrl with a null channel.
                if (physicalgroup != null) {
                    GroupChlFlowctrlServiceManager.getInstance(systemCode).removeChannelFlowctrl(physicalgroup, channel);
                    if (logger.isInfoEnabled()) {
                        logger.info("删除系统码[systemCode = " + systemCode + "]的分组粒度[ 分组名 = " + physicalgroup + "] 的全局维度流控信息!");
                    }
                }
            }
            for (String addUri : uris) {
                if (this.handlePhysicalGrpChlFlowcontrolInfo(systemCode, addUri)) {
                    adds.add(addUri);
                }
            }
            concurrent.clear();
        } else {
            localFlowCtrlUri.put(key, uris);
            for (String codeString : uris) {
                if (this.handlePhysicalGrpChlFlowcontrolInfo(systemCode, codeString)) {
                    adds.add(codeString);
                }
            }
        }

        if (concurrent != null) {
            concurrent.addAll(adds);
        }
        if (!adds.isEmpty()) {
            FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
            GroupChlFlowctrlServiceManager.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        }
    }

    /**
     * 场景维度的系统粒度服务维度
     */
    public void refreshScnFlowcontrol(String systemCode, List<String> uris) {

    }
    /**
     * 场景维度的系统粒度消费者系统维度
     */
    public void refreshScnChlFlowcontrol(List<String> uris) {
    }

    /**
     * 优先级配置信息
     */
    public void refreshPriorityInfo(String systemCode, List<String> uris) {

        if (uris == null) {
            return;
        }

        String key = "__PRIORITY__:" + systemCode;
        List<String> concurrent = localFlowCtrlUri.get(key);
        List<String> adds = new ArrayList<String>();
        // Unlike the other refreshes, this one compares the lists, and an unchanged set returns
        // early without reapplying anything.
        if (concurrent != null && !concurrent.isEmpty()) {
            // Example: record [a,b] and uris [b,c] give diff [c,a]. a is in the record, so the
            // service is destroyed and a is removed, leaving [b]. The loop below then runs over
            // [b,c], reapplies b without adding it again and adds c, so the record becomes [b,c].
            List<String> diff = getDiffrent(concurrent, uris);
            if (diff.isEmpty()) {
                return;
            }
            List<String> removes = new ArrayList<String>();
            for (String d : diff) {
                if (concurrent.contains(d)) {
                    // Destroys the system's whole priority setup, once for each removed entry.
                    PriorityService.destroy(systemCode);
                    removes.add(d);
                    if (logger.isInfoEnabled()) {
                        logger.info("删除优先级配置[系统码 == " + systemCode + "] 的配置信息!");
                    }

                }
            }
            concurrent.removeAll(removes);
            // After a destroy the entries that stay are applied again along with the new ones.
            for (String d : removes.isEmpty() ? diff : uris) {
                // When nothing was removed, only the new entries from diff are applied, e.g.
                // record [a] and uris [a,b] apply b alone.
                if (this.handlePriorityControlInfo(systemCode, d) && !concurrent.contains(d)) {
                    adds.add(d);
                }
            }

        } else {
            localFlowCtrlUri.put(key, uris);
            for (String codeString : uris) {
                if (this.handlePriorityControlInfo(systemCode, codeString)) {
                    adds.add(codeString);
                }
            }
        }
        // No provider count is pushed for priority entries.
        if (concurrent != null) {
            concurrent.addAll(adds);
        }
    }

    /**
     * Rebuilds the provider counts on the manager registered for systemCode, then pushes them to
     * every flow-control service of the system and to FlowctrlFilterManager. A null or empty list
     * returns at once, so the earlier counts and pushed limits stay as they were.
     */
    public void refreshProviders(String systemCode, List<String> uris) {

        if (!(uris != null && !uris.isEmpty())) {
            return;
        }

        FlowCtrlInfoManager flowCtrlInfoManager = FlowCtrlInfoManager.getInstance(systemCode);
        // The total, group and scenario counts start from zero on each call.
        flowCtrlInfoManager.countOfGrpProviders.clear();
        flowCtrlInfoManager.countOfProviders.set(0);
        flowCtrlInfoManager.countOfScnoProviders.clear();
        for (String codeString : uris) {
            if (StringUtils.isProtocolEmpty(codeString)) {
                continue;
            }
            Map<String, String> properties = StringUtils.tobuildStringMap(codeString);
            // The key is looked up as "issubscribe". An entry counts as a provider when that key
            // is absent or exactly "false", so "FALSE" or "true" excludes it.
            String isSubcribe = properties.get("isSubscribe".toLowerCase());
            if (isSubcribe == null || isSubcribe.equals("false")) {
                flowCtrlInfoManager.countOfProviders.incrementAndGet();
                // Keyed by the enum constant's name, so the entry must carry that exact name; two
                // providers in the same group give that group a count of 2.
                if (properties.containsKey(Constants.COMMON_PHYSICALGROUP_KEY.name())) {
                    String value = properties.get(Constants.COMMON_PHYSICALGROUP_KEY.name());
                    if (flowCtrlInfoManager.countOfGrpProviders.containsKey(value)) {
                        flowCtrlInfoManager.countOfGrpProviders.get(value).incrementAndGet();
                    } else {
                        AtomicInteger atomicInteger = new AtomicInteger(1);
                        flowCtrlInfoManager.countOfGrpProviders.put(value, atomicInteger);
                    }
                }

                if (properties.containsKey(Constants.COMMON_SCENARIOS_CATEGORY.name())) {
                    String value = properties.get(Constants.COMMON_SCENARIOS_CATEGORY.name());
                    // Example: "[cat=s1;,s2;]" loses its brackets to become "cat=s1;,s2;", splits
                    // into "cat" and "s1;,s2;", and yields the keys "cat=s1" and "cat=s2" once the
                    // semicolons are dropped. A value with nothing after "=" makes vs[1] throw
                    // ArrayIndexOutOfBoundsException, because split drops the trailing empty part;
                    // any text after a second "=" is ignored.
                    if (value != null) {
                        value = value.replace("[", "");
                        value = value.replace("]", "");
                        String[] vs = value.split("=");
                        String[] scenes = vs[1].split(",");
                        for (String s : scenes) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(vs[0]).append("=").append(s.replace(";", ""));
                            String v = builder.toString();
                            if (flowCtrlInfoManager.countOfScnoProviders.containsKey(v)) {
                                flowCtrlInfoManager.countOfScnoProviders.get(v).incrementAndGet();
                            } else {
                                AtomicInteger atomicInteger = new AtomicInteger(1);
                                flowCtrlInfoManager.countOfScnoProviders.put(v, atomicInteger);
                            }
                        }
                    }
                }

            }
        }

        // Pushes happen only after every entry is counted. The four system and group services get
        // the total, both scenario managers get the per-scene map itself, and the filter manager
        // gets the total.
        SysFlowctrlService.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        SysFlowCtrlChlService.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        GroupFlowctrlServiceManager.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        GroupChlFlowctrlServiceManager.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfProviders.get());
        ScenarioFlowctrlServiceManager.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfScnoProviders);
        ScenarioChlFlowctrlServiceManager.getInstance(systemCode).changeGlobleFlowCtrl(flowCtrlInfoManager.countOfScnoProviders);
        FlowctrlFilterManager.setProviders(flowCtrlInfoManager.countOfProviders.get());
    }

}
