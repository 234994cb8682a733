/*
 * Carries one consumer call's state: attachments, trace fields, inline multi-values, async
 * listener, timeout, strict target instance and result. A context can be reached in two ways. A
 * ThreadLocal holds the current thread's context; getContext() creates it on demand and
 * removeContext() clears it. A static map keyed by channel lets another thread claim a context:
 * build() registers it under its channel, and getContext(channel) removes and returns it, so each
 * registration can be claimed once. setChannel must therefore come before build.
 */
package cn.com.drabevia.asdk.remoting;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.util.RandomUUID;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsumerContext {
    private static final Logger logger = LoggerFactory.getLogger(ProviderContext.class);
    /**
     * initialValue yields null, so getContext() can tell when no context is bound and create one.
     */
    private static final ThreadLocal<ConsumerContext> _local_ = new ThreadLocal<ConsumerContext>() {
        protected ConsumerContext initialValue() {
            return null;
        }
    };
    /**
     * Entries stay until getContext(channel) or removeContext(channel) removes them; nothing here
     * expires them.
     */
    private static final ConcurrentHashMap<String, ConsumerContext> concurrentConsumerContext = new ConcurrentHashMap<>();

    /**
     * ConcurrentHashMap rejects null keys and values, which is why setAttachment removes the key
     * instead of storing a null value.
     */
    private final Map<String, String> attachments = new ConcurrentHashMap<>();

    /**
     * Every inline accessor below synchronizes on this map instance, so all reads and writes of it
     * are serialized.
     */
    private MultiValueMap<String, String> inline = new LinkedMultiValueMap<String, String>(4);

    private Map<String, String> traceParams = new HashMap<>();

    private long starting;
    private String uuid;
    private String channel;
    private MessageListener listener;
    private String key;
    private Boolean async;

    private String spnId;
    private String traceId;

    private String orgCode;

    private Invocation invocation;
    private Map<String, Object> appDataBuf;
    private IContext ctx;
    private long timeout;
    private String physicalGroup;
    private Result result;
    private String instanceId;

    {
        traceParams = new HashMap<String, String>();
        // starting holds the creation time in milliseconds, and uuid is a new random id for each
        // instance.
        starting = System.currentTimeMillis();
        uuid = RandomUUID.randomUUID().toString();

    }

    protected ConsumerContext() {

    }

    /**
     * Creates and binds a context the first time a thread asks. The same instance is returned
     * until removeContext or setCurrentContext replaces it.
     */
    public static ConsumerContext getContext() {
        ConsumerContext ret = _local_.get();
        if (ret == null) {
            ret = new ConsumerContext();
            _local_.set(ret);
        }
        return ret;
    }

    /**
     * Passing null unbinds the thread's context, so the next getContext() creates a fresh one.
     */
    public static void setCurrentContext(ConsumerContext context) {
        _local_.set(context);
    }

    public static void removeContext() {
        _local_.remove();
    }

    /**
     * A blank channel is ignored; otherwise any context registered under it is dropped without
     * being returned.
     */
    public static void removeContext(String channel) {
        if (StringUtils.isBlank(channel)) {
            return;
        }
        concurrentConsumerContext.remove(channel);

    }

    public String getUUID() {
        return uuid;
    }

    /**
     * The channel must be set first: ConcurrentHashMap throws NullPointerException on a null key.
     * A later build with the same channel replaces the earlier context.
     */
    public void build() {
        String channel = this.channel;
        concurrentConsumerContext.put(channel, this);
    }

    /**
     * A blank id returns null without logging.
     */
    public static ConsumerContext getContext(String channelID) {
        if (StringUtils.isBlank(channelID)) {
            return null;
        }
        // remove rather than get makes the claim one-shot: a second call with the same id returns
        // null and logs the error below.
        ConsumerContext consumer = concurrentConsumerContext.remove(channelID);
        if (consumer == null) {
            if (logger.isErrorEnabled()) {
                logger.error("消费上下文已经清空，可能已经超时或者已经返回，请查看日志是否有相关关联ID，关联ID为:" + channelID);
            }
        }
        return consumer;
    }

    public void asyncCall(Result result) {
    }

    public void setAsynListener(MessageListener listener) {
        this.listener = listener;
    }

    public MessageListener getAsynListener() {
        return listener;
    }

    /**
     * A null value removes the key, because the backing ConcurrentHashMap cannot hold nulls; a
     * null key throws NullPointerException.
     */
    public ConsumerContext setAttachment(String key, String value) {
        if (value == null) {
            attachments.remove(key);
        } else {
            attachments.put(key, value);
        }
        return this;
    }

    public ConsumerContext removeAttachment(String key) {
        attachments.remove(key);
        return this;
    }

    /**
     * Returns the live map, not a copy, so callers' changes affect this context directly.
     */
    public Map<String, String> getAttachments() {
        return attachments;
    }

    /**
     * The clear and the refill are two steps, so another thread may briefly see an empty map. Null
     * or empty input leaves no attachments.
     */
    public ConsumerContext setAttachments(Map<String, String> attachment) {
        attachments.clear();
        if (attachment != null && attachment.size() > 0) {
            attachments.putAll(attachment);
        }
        return this;
    }

    public void clearAttachments() {
        this.attachments.clear();
    }

    public String getChannel() {
        return channel;
    }

    public ConsumerContext setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Returns null until setAsync has been called, so unboxing the result before then throws.
     */
    public Boolean isAsync() {
        return async;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ConsumerContext setAsync(boolean async) {
        this.async = async;
        return this;
    }

    /**
     * Returns the live map or null; AsyncResultMessageAdapter fills this map with result
     * attachments when it is present.
     */
    public Map<String, Object> getAppDataBuf() {
        return this.appDataBuf;
    }

    public Object getAppDataBuf(String key) {
        return appDataBuf != null ? appDataBuf.get(key) : null;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    public void setInvocation(Invocation invocation) {
        this.invocation = invocation;
    }

    public void setAppDataBuf(Map<String, Object> appDataBuf) {
        this.appDataBuf = appDataBuf;
    }

    public long getStarting() {
        return starting;
    }

    /**
     * The strict target set by setStrictTarget is pushed into ctx here, so setStrictTarget must be
     * called first to reach the given ctx.
     */
    public void setConsuemrContext(IContext ctx) {

        initContext(ctx);

        this.ctx = ctx;
    }

    private void initContext(IContext ctx) {
        if (ctx != null) {
            if (this.instanceId != null) {
                ctx.setInstanceId(instanceId);
            }
        }

    }

    public IContext getConsumerContext() {
        return ctx;
    }

    public String getSpnId() {
        return spnId;
    }

    public void setSpnId(String spnId) {
        this.spnId = spnId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Map<String, String> getTraceParams() {
        return traceParams;
    }

    public void addTraceParams(String key, String value) {
        if (this.traceParams == null) {
            this.traceParams = new HashMap<String, String>();
        }
        this.traceParams.put(key, value);
    }

    /**
     * Stores the given map itself; a null here leaves traceParams null until addTraceParams
     * creates a new map.
     */
    public void setTraceParams(Map<String, String> map) {
        if (this.traceParams == null) {
            this.traceParams = new HashMap<String, String>();
        }
        this.traceParams = map;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return this.result;
    }

    public void setClientSN(String value) {
        // Stored as the sdk_client_sn attachment, so setting null removes it.
        setAttachment("sdk_client_sn", value);
    }

    public void setClientID(String value) {
        // Stored as the sdk_client_id attachment, so setting null removes it.
        setAttachment("sdk_client_id", value);
    }

    public String getOrgCode() {
        return  this.orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
        // An empty or null orgCode updates the field but leaves any earlier __c_orgcode__
        // attachment in place.
        if (StringUtils.isNotEmpty(orgCode)){
            this.setAttachment("__c_orgcode__", this.orgCode);
        }
    }

    /**
     * 设置物理组
     */
    public void setPhysicalGroup(String physicalGroup){
        this.physicalGroup = physicalGroup;
    }

    /**
     * 获取物理组
     */
    public String getPhysicalGroup(){
        return this.physicalGroup;
    }

    public void setStrictTarget(String instanceId) {
        // A blank id is ignored, so a target once set cannot be cleared through this method.
        if (StringUtils.isBlank(instanceId)) {
            return;
        }
        this.instanceId = instanceId;
    }

    public MultiValueMap<String, String> getInline() {
        synchronized (inline) {
            // Returns a shallow copy made under the lock: the map is new, but the value lists are
            // shared with this context.
            return new LinkedMultiValueMap<String, String>(this.inline);
        }
    }

    public void addInline(String key, String value) {
        synchronized (inline) {
            this.inline.add(key, value);
        }
    }

    public void setInline(String key, String value) {
        synchronized (inline) {
            this.inline.set(key, value);
        }
    }

    public List<String> getInline(String key) {
        synchronized (inline) {
            // The lock covers only the lookup; the list returned is the live one stored in the
            // map.
            return this.inline.get(key);
        }
    }

    public void setInlines(MultiValueMap<String, String> inlines) {
        // Clearing and refilling under one lock means synchronized readers never see a partial mix
        // of old and new entries.
        synchronized (inline) {
            this.inline.clear();
            this.inline.addAll(inlines);
        }
    }
}
