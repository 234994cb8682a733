/*
 * Caches flow-control rules per service, scenario or system key and, for per-channel rules,
 * resolves which rule applies to a given channel code. refresh parses the notified rule strings
 * into flowsCache under a key built by flowKey and records the raw text in the URI's subscription
 * attachments. It then re-judges or resets every channel code already seen for that key. get
 * returns the whole list when no channel is given; otherwise get0 registers the channel in
 * CHANNELCODE_CACHE on first use, and judgeAndPut0 stores the matching, channel-specialised rule
 * with a state in JUDGED_FLOWCONTROL_CACHE. Judging is synchronized, while lookups read volatile
 * fields without a lock.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.ConcurrentHashSet;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.EventHandler;
import cn.com.drabevia.asdk.core.IDataManager.FlowCtlType;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.FlowControl;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 流控
 */
public class FlowctlEventHandler extends SupportHandler implements EventHandler {

    /**
     * Rule lists keyed by flowKey output and replaced whole on each refresh; an empty list means
     * the key's rules were withdrawn.
     */
    private final ConcurrentMap<String, List<FlowControl>> flowsCache = new ConcurrentHashMap<String, List<FlowControl>>();

    /**
     * Per key-and-channel verdict; both fields are volatile because get0 reads them without the
     * lock that judgeAndPut0 holds while writing them.
     */
    private class FlowControlInfo {

        private volatile List<FlowControl> flowControls;  // 对应Key的FlowControl列表
        private volatile int state; // 状态：表示Key是否已经被处理过

    }

    private class State {

        private static final int NO_CIRCUIT = 0x0; // 无限流规则
        private static final int NO_PROPER_CIRCUIT = 0x1; // 有限流规则，但与当前要处理的channelcode不匹配
        private static final int PROPER_CIRCUIT = 0x2; // 有限流规则，与当前要处理的channelcode 匹配
    }

    // 渠道号
    private final Map<String, Set<String>> CHANNELCODE_CACHE = new ConcurrentHashMap<String, Set<String>>(128);
    // 限流规则
    private final Map<String, FlowControlInfo> JUDGED_FLOWCONTROL_CACHE = new ConcurrentHashMap<String, FlowControlInfo>(128);

    /**
     * Records that channelCode has been queried for key. It returns the code only if this call
     * added it, and null if the code was already recorded. putIfAbsent keeps a racing thread's set
     * instead of overwriting it, and the casts rely on every set here being created as a
     * ConcurrentHashSet.
     */
    private final String addChannleCodeInfo(String key, String channelCode) {
        Set<String> channelCodes = CHANNELCODE_CACHE.get(key);
        if (channelCodes != null) {
            return addChannleCodeInfo0((ConcurrentHashSet<String>) channelCodes, channelCode);
        }
        channelCodes = new ConcurrentHashSet<String>(32);
        channelCodes.add(channelCode);
        channelCodes = CHANNELCODE_CACHE.putIfAbsent(key, channelCodes);
        if (channelCodes != null) {
            return addChannleCodeInfo0((ConcurrentHashSet<String>) channelCodes, channelCode);
        }
        return channelCode;
    }

    private final String addChannleCodeInfo0(ConcurrentHashSet<String> channelCodes, String channelCode) {
        if (channelCodes.addIfAbsent(channelCode)) return channelCode;
        return null;
    }

    /**
     * Runs when a key loses all its rules: each judged channel is marked NO_CIRCUIT, so get0
     * returns null. The old list is left in place because get0 checks state first.
     */
    private final void resetCircuitCache(String key) {
        Set<String> channelCodes = CHANNELCODE_CACHE.get(key);
        if (channelCodes == null) return;
        for (String channelCode : channelCodes) {
            FlowControlInfo flowControlInfo = JUDGED_FLOWCONTROL_CACHE.get(keyWithChannelCode(key, channelCode));
            if (flowControlInfo == null) continue;
            flowControlInfo.state = State.NO_CIRCUIT;
        }
    }

    /**
     * Supplies the subscription attachments map that refresh writes raw rule text into, one inner
     * map per notification category.
     */
    private final URI uri;

    public FlowctlEventHandler(URI uri) {
        this.uri = uri;
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        String category = notify.getCategory();
        List<String> uris = notify.getUris();
        ConcurrentHashMap<String, Object> attachments = uri.getSubscribes();
        // The inner map is created lazily, and putIfAbsent makes concurrent refreshes of one
        // category share a single map.
        ConcurrentHashMap<String, String> flowwholeMap = (ConcurrentHashMap<String, String>)attachments.get(category);
        if (flowwholeMap == null) {
            flowwholeMap = new ConcurrentHashMap<String, String>();
            ConcurrentHashMap<String, String> existing = (ConcurrentHashMap<String, String>) attachments.putIfAbsent(category, flowwholeMap);
            if (existing != null) flowwholeMap = existing;
        }
        // With no URIs the category is dropped from the attachments, yet flowsCache below is still
        // overwritten with an empty list.
        if (uris == null || uris.isEmpty()) attachments.remove(category);
        List<FlowControl> list = new ArrayList<FlowControl>();
        if (uris != null) {
            for (String codeString : uris) {
                // Entries that StringUtils judges protocol-empty are skipped and never parsed.
                if (StringUtils.isProtocolEmpty(codeString)) {
                    continue;
                }

                try {
                    // Each rule overwrites the same category entry, so after the loop the entry
                    // holds the last non-empty rule text.
                    flowwholeMap.put(category, codeString);
                } catch (Exception ex) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Rule parse exception :" + codeString, ex);
                    }
                }

                FlowControl control = FlowControl.valueOf(codeString);
                list.add(control);
            }
        }

        String flowKey = null;
        // The new list replaces, and does not merge with, any earlier rules for the key.
        flowsCache.put(flowKey = flowKey(notify, event), list);// 刷新缓存数据

        if (list.isEmpty()) { // 没有相应限流规则了，之前对应的key可能有过限流规则
            resetCircuitCache(flowKey);
        } else {  // 此时表示对应key更新了
            judgeAndPut(event, flowKey);// 根据原始key产生新的key，并更新对应限流规则
        }
        return true;
    }


    /**
     * Only the two per-channel events are re-judged, and only for channel codes already queried
     * through get. Channels first seen later are judged lazily in get0.
     */
    private final void judgeAndPut(Event event, String key) {
        // 只处理场景和服务的分渠道限流
        if (event != Event.SCENARIOS_CH_FLOWCONTROL && event != Event.SERVICE_CH_FLOWCONTROL) return;
        Set<String> channelCodes = CHANNELCODE_CACHE.get(key);
        if (channelCodes == null || channelCodes.size() == 0) return;
        for (String channelCode : channelCodes) {
            judgeAndPut0(key, channelCode);
        }
    }

    /**
     * Synchronized so that a concurrent refresh and a first lookup for one key and channel cannot
     * interleave their writes to the same FlowControlInfo.
     */
    private final synchronized void judgeAndPut0(String key, String channelCode) {
        String keyWithChannelCode = keyWithChannelCode(key, channelCode);
        FlowControlInfo flowControlInfo = JUDGED_FLOWCONTROL_CACHE.get(keyWithChannelCode);
        if (flowControlInfo == null) {
            flowControlInfo = new FlowControlInfo();
            if (JUDGED_FLOWCONTROL_CACHE.putIfAbsent(keyWithChannelCode, flowControlInfo) != null) return;
        }
        List<FlowControl> flowControls = flowsCache.get(key);
        if (flowControls == null || flowControls.isEmpty()) {
            flowControlInfo.state = State.NO_CIRCUIT;
            return;
        }
        for (FlowControl flowControl : flowControls) {
            String chlCode = flowControl.getChannel();
            if (chlCode == null || chlCode.isEmpty()) continue;
            // The rule's channel is a regular expression that must match the whole channel code.
            // Rules without a channel are skipped, and the first match wins.
            Pattern chlCodePattern = Pattern.compile(chlCode);
            Matcher chlCodeMatcher = chlCodePattern.matcher(channelCode);
            if (chlCodeMatcher.matches()) {
                List<FlowControl> flowControlList = new ArrayList<FlowControl>(1);
                // Every literal occurrence of the pattern text in the rule source is replaced by
                // the concrete code and then parsed again. For example, pattern 0[1-3] with
                // channel 02 turns each 0[1-3] into 02. The resulting single-rule list is what
                // get0 returns.
                String source = flowControl.getSource().replace(chlCode, channelCode);
                flowControlList.add(FlowControl.valueOf(source));
                flowControlInfo.flowControls = flowControlList;
                flowControlInfo.state = State.PROPER_CIRCUIT;
                return;
            }
        }
        // Rules exist, but none matches this channel, so get0 returns null for it.
        flowControlInfo.state = State.NO_PROPER_CIRCUIT;
    }

    /**
     * Composite cache key; for example, key K and channel 02 give K_02.
     */
    private final String keyWithChannelCode(String key, String channelCode) {
        StringBuilder keyBuilder = new StringBuilder(key.length() + 1 + channelCode.length());
        keyBuilder.append(key).append("_").append(channelCode);
        return keyBuilder.toString();
    }

    /**
     * A null channel returns the whole list stored for key, which may be empty or null. Any other
     * channel goes through the per-channel cache.
     */
    public <T> T get(String key, String channel) {
        // 未指定渠道号时，返回整体缓存
        if (channel == null) return (T) flowsCache.get(key);

        // 指定渠道号，查询分渠道缓存
        return get0(key, channel);
    }

    /**
     * A cached verdict answers directly and yields a list only in PROPER_CIRCUIT state. Otherwise
     * the channel is registered and judged once. If another thread registered it first, this call
     * returns null instead of waiting.
     */
    private final <T> T get0(String key, String channelCode) {
        String keyWithChannelCode = keyWithChannelCode(key, channelCode);
        FlowControlInfo flowControlInfo = JUDGED_FLOWCONTROL_CACHE.get(keyWithChannelCode);
        if (flowControlInfo != null) {
            if (flowControlInfo.state == State.PROPER_CIRCUIT) return flowControlInfo.flowControls == null ? null : (T) flowControlInfo.flowControls;
            return null;
        }

        String channelCodeInfo = addChannleCodeInfo(key, channelCode);
        if (channelCodeInfo == null) return null;

        judgeAndPut0(key, channelCode);

        flowControlInfo = JUDGED_FLOWCONTROL_CACHE.get(keyWithChannelCode);

        // The entry is read back after judging because judgeAndPut0 may have kept an entry that
        // another thread created.
        return flowControlInfo.flowControls == null ? null : (T) flowControlInfo.flowControls;
    }

    /**
     * Builds the cache key from the notification's service, scenario or system codes, with a flag
     * that tells whole-object rules from per-channel ones. Events not listed get null.
     */
    private String flowKey(NotifyBean notify, Event event) {
        switch (event) {
        case SCENARIOS_FLOWCONTROL:// 场景整体
            return FlowControl.toScenarioKey(notify.getServicecode(), notify.getServiceVersion(),
                    notify.getScenarioscode(), notify.getScenariosversion(), parseType(FlowCtlType.WHOLE)); // 场景流控整体
        case SCENARIOS_CH_FLOWCONTROL:// 场景分渠道
            return FlowControl.toScenarioKey(notify.getServicecode(), notify.getServiceVersion(),
                    notify.getScenarioscode(), notify.getScenariosversion(), parseType(FlowCtlType.CHANNEL));
        case SERVICE_FLOWCONTROL:// 服务整体
            return FlowControl.toServiceKey(notify.getServicecode(), notify.getServiceVersion(),
                    parseType(FlowCtlType.WHOLE));// 服务/场景的key
        case SERVICE_CH_FLOWCONTROL:// 服务分渠道
            return FlowControl.toServiceKey(notify.getServicecode(), notify.getServiceVersion(),
                    parseType(FlowCtlType.CHANNEL));
        case CONSUMER_FLOWCONTROL:// 消费系统整体
            return FlowControl.toConsumerKey(notify.getSystemCode(), parseType(FlowCtlType.WHOLE));
        case CONSUMER_PHYSICAL_GROUP_FLOWCONTROL:// 消费系统分组整体
            return FlowControl.toConsumerGroupKey(notify.getSystemCode(), parseType(FlowCtlType.WHOLE));
        case CHANNEL_FLOWCONTROL:// 生产系统分渠道
            return FlowControl.toProviderKey(notify.getSystemCode(), parseType(FlowCtlType.CHANNEL));// 生产/消费系统的key
        case PROVIDER_FLOWCONTROL:// 生产系统整体
            return FlowControl.toProviderKey(notify.getSystemCode(), parseType(FlowCtlType.WHOLE));// 生产/消费系统的Key
        case PHYSICAL_GROUP_FLOWCONTROL:// 生产系统分组整体
            return FlowControl.toProviderGroupKey(notify.getSystemCode(), parseType(FlowCtlType.WHOLE));
        case PHYSICAL_GROUP_CHL_FLOWCONTROL:// 生产系统分组分渠道
            return FlowControl.toProviderGroupKey(notify.getSystemCode(),
                    parseType(FlowCtlType.CHANNEL));
        }
        return null;
    }

    /**
     * True only for WHOLE; this is the flag the FlowControl key builders take.
     */
    private boolean parseType(FlowCtlType type) {
        return type == FlowCtlType.WHOLE;
    }

}
