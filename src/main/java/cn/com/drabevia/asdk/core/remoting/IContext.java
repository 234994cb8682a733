/*
 * Defines the per-call context: keyed lookups and attachments, the Invocation being handled,
 * identifiers, start time and timeout, async and compatibility flags, service and scenario fields,
 * remote address, the InvokeMeta, and an ordered list of trace entries.
 */
package cn.com.drabevia.asdk.core.remoting;

import java.util.List;

public interface IContext {

    <T> T get(String key);

    void setAttach(String key, Object value);

    <T> T getAttach(String key);


    void setInvocation(Invocation invocation);

    Invocation getInvocation();

    String getUUID();

    void setUUID(String uuid);

    long getStartTime();

    long getTimeout();

    void setTimeout(long timeout);

    void setAsync(boolean async);

    boolean isAsync();

    boolean isCompatible();

    void setCompatible(boolean compatible);

    void setPhysicalGroup(String group);

    String getPhysicalGroup();

    String getService();

    String getVersion();

    String getScenario();

    String getScenarioVersion();

    String getRemoteIp();

    String getRemotePort();

    void setInstanceId(String instanceId);

    String getInstanceId();

    InvokeMeta meta();

    void setMeta(InvokeMeta meta);

    void addTrace(String desc);

    List<TraceItem> getTraces();


    /**
     * Holds one trace entry exactly as given. Its fields are set only in the constructor, so an
     * item cannot change after it is created.
     */
    public static class TraceItem {

        private String desc;

        private long timestamp;

        public TraceItem(String desc, long timestamp) {
            this.desc = desc;
            this.timestamp = timestamp;
        }

        public String getDesc() {
            return desc;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
