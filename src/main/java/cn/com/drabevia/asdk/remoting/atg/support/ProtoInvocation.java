/*
 * Wraps a protobuf Invocations.RPCInvocation behind the SDK Invocation interface, on the same
 * pattern as ProtoBufResult. Getters read an immutable snapshot, and each setter edits a builder
 * seeded from the constructor's message, then rebuilds the snapshot. Only attachments and inline
 * values can be edited. clone makes a separate wrapper with new identity fields.
 */
package cn.com.drabevia.asdk.remoting.atg.support;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.core.remoting.Invocation;

import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

public class ProtoInvocation implements Invocation {

    /**
     * Replaced by each setter with a freshly built message; volatile so other threads see the
     * latest one.
     */
    private transient volatile Invocations.RPCInvocation invocation;
    private final Invocations.RPCInvocation.Builder builder;

    public ProtoInvocation(Invocations.RPCInvocation invocation) {
        this.invocation = invocation;
        this.builder = Invocations.RPCInvocation.newBuilder(invocation);
    }

    @Override
    public String getGlobalSequence() {
        return invocation.getUuid();
    }

    @Override
    public String getVersion() {
        return invocation.getVersion();
    }

    @Override
    public String getService() {
        return invocation.getService();
    }

    @Override
    public String getScenario() {
        return invocation.getScenario();
    }

    @Override
    public String getScenarioVersion() {
        return invocation.getScenarioVersion();
    }

    @Override
    public Object[] getArguments() {
        // Arguments are protobuf strings, each copied into a new Object array, so changing the
        // array does not alter the message.
        int size = invocation.getArgsCount();
        if (size == 0) {
            return new Object[0];
        }
        Object[] args = new Object[size];
        for (int i = 0; i < size; i++) {
            args[i] = invocation.getArgs(i);
        }
        return args;
    }

    @Override
    public Map<String, String> getAttachments() {
        return invocation.getAttachementsMap();
    }

    @Override
    public void setAttachments(Map<String, String> attachments) {
        // Clears before putting, so this replaces all attachments, while addAttachments keeps
        // existing keys and overwrites only those in the given map.
        invocation = this.builder.clearAttachements().putAllAttachements(attachments).build();
    }

    @Override
    public void removeAttachment(String key) {
        invocation = this.builder.removeAttachements(key).build();
    }

    @Override
    public String getAttachment(String key) {
        return invocation.getAttachementsOrDefault(key, null);
    }

    @Override
    public String getAttachment(String key, String defaultValue) {
        return invocation.getAttachementsOrDefault(key, defaultValue);
    }

    @Override
    public void setAttachment(String key, String value) {
        invocation = this.builder.putAttachements(key, value).build();
    }

    @Override
    public void addAttachments(Map<String, String> attachments) {
        invocation = this.builder.putAllAttachements(attachments).build();
    }

    @Override
    public MultiValueMap<String, String> getInline() {
        Map<String, Invocations.List> map = invocation.getInlineMap();
        // Returns a detached copy; editing it has no effect until it is passed back through
        // setInlines.
        MultiValueMap<String, String> inline = new LinkedMultiValueMap<>(map.size());
        for (Map.Entry<String, Invocations.List> entry : map.entrySet()) {
            inline.addAll(entry.getKey(), entry.getValue().getValueList());
        }
        return inline;
    }

    @Override
    public void setInlines(MultiValueMap<String, String> inlines) {
        // Clearing first makes the given map the complete set of inline entries.
        this.builder.clearInline();
        for (Map.Entry<String, List<String>> entry : inlines.entrySet()) {
            this.builder.putInline(entry.getKey(),
                    Invocations.List.newBuilder().addAllValue(entry.getValue()).build());
        }
        this.invocation = this.builder.build();

    }

    @Override
    public void addInline(String key, String value) {
        // Copies the current list for the key, or an empty one when absent, appends the value and
        // stores it back, so repeated calls build up [v1, v2, ...].
        invocation = builder.putInline(key, Invocations.List.newBuilder(
                invocation.getInlineOrDefault(key, Invocations.List.newBuilder().build())).addValue(value).build())
                .build();
    }

    @Override
    public void setInline(String key, String value) {
        // Overwrites any list already under the key with a one-element list.
        invocation = builder.putInline(key, Invocations.List.newBuilder().addValue(value).build()).build();
    }

    @Override
    public List<String> getInline(String key) {
        Invocations.List list = invocation.getInlineOrDefault(key, null);
        if (list != null) {
            return list.getValueList();
        }
        return null;
    }

    @Override
    public Invocation clone(String service, String version, String scenario, String scenarioVersion) {
        // Starts from the current snapshot, so uuid, arguments, attachments and inline values
        // carry over while the four identity fields are replaced. The clone has its own builder,
        // so later edits on either object leave the other alone.
        return new ProtoInvocation(Invocations.RPCInvocation.newBuilder(invocation).setService(service)
                .setVersion(version).setScenario(scenario).setScenarioVersion(scenarioVersion).build());

    }

    public Message getMessage() {
        return invocation;
    }

}
