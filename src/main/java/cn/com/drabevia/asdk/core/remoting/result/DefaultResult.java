/*
 * Plain, mutable Result holding a value, an exception, an event type, string attachments and
 * inline values, all stored directly rather than derived. The constructors choose the event type:
 * a value gives SUCCESS, an exception gives FAILURE unless an event is passed, and the no-argument
 * and uuid-only forms keep the SUCCESS default. Each setter changes only its own field, so
 * setException leaves the event type as it was.
 */
package cn.com.drabevia.asdk.core.remoting.result;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.ResultEventType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultResult implements Result {

    private static final long serialVersionUID = 803505015913306235L;

    // 远程调用唯一标识
    private String sequence;
    private Object result;
    private Throwable exception;
    /**
     * Defaults to SUCCESS, so a result built without an event still reports success even if an
     * exception is set later.
     */
    private ResultEventType eventType = ResultEventType.SUCCESS;
    private Map<String, String> attachments = new HashMap<String, String>();
    private MultiValueMap<String,String> inline = new LinkedMultiValueMap<>(4);

    public DefaultResult() {
    }

    public DefaultResult(String uuid) {
        this.sequence = uuid;
    }

    public DefaultResult(String uuid, ResultEventType event) {
        this.eventType = event;
        this.sequence = uuid;
    }

    public DefaultResult(String uuid, Object result) {
        this.result = result;
        this.eventType = ResultEventType.SUCCESS;
        this.sequence = uuid;
    }

    public DefaultResult(String uuid, Throwable exception) {
        this.exception = exception;
        this.eventType = ResultEventType.FAILURE;
        this.sequence = uuid;
    }

    public DefaultResult(String uuid, Throwable exception,ResultEventType event) {
        this.exception = exception;
        this.eventType = event;
        this.sequence = uuid;
    }


    @Override
    public Object getResult() throws Throwable {
        // Unlike getValue, which ignores the exception, this rethrows any stored exception instead
        // of returning the value.
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    @Override
    public Object getValue() {
        return result;
    }

    @Override
    public void setValue(Object value) {
        this.result = value;
    }

    @Override
    public Throwable getException() {
        return exception;
    }

    @Override
    public void setException(Throwable e) {
        this.exception = e;
    }

    @Override
    public boolean hasException() {
        return exception != null;
    }

    @Override
    public Map<String, String> getAttachments() {
        return attachments;
    }

    @Override
    public String getAttachment(String key) {
        return attachments.get(key);
    }

    @Override
    public String getAttachment(String key, String defaultValue) {
        String result = attachments.get(key);
        if (result == null || result.length() == 0) {
            result = defaultValue;
        }
        return result;
    }

    @Override
    public void setAttachments(Map<String, String> map) {
        // Merges into the existing map; null or empty input leaves it unchanged.
        if (map != null && map.size() > 0) {
            attachments.putAll(map);
        }
    }

    @Override
    public void setAttachment(String key, String value) {
        attachments.put(key, value);
    }




    @Override
    public MultiValueMap<String, String> getInline() {
        // Returns a copy, or an empty map when inline is null, so callers never share this
        // result's map.
        if(this.inline==null) return new LinkedMultiValueMap<>();
        return new LinkedMultiValueMap<>(this.inline);
    }

    @Override
    public void addInline(String key, String value) {
        this.inline.add(key,value);
    }

    @Override
    public void setInline(String key, String value) {
        this.inline.set(key,value);
    }

    @Override
    public List<String> getInline(String key) {
        return this.inline.get(key);
    }

    @Override
    public void setInlines(MultiValueMap<String,String> inlines){
        // Replaces rather than merges: existing inline entries are cleared first.
        this.inline.clear();
        this.inline.addAll(inlines);
    }


    @Override
    public ResultEventType getEventType() {
        return eventType;
    }

    @Override
    public void setEventType(ResultEventType eventType) {
        this.eventType=eventType;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Result [");
        builder.append(" result = ");
        builder.append(result);
        builder.append(" , eventType = ");
        builder.append(eventType);
        builder.append(" , exception = ");
        builder.append(exception);
        builder.append(" , attachments = ");
        builder.append(attachments);
        builder.append(" , inlines = ");
        builder.append(inline);
        builder.append(" ]");
        return builder.toString();
    }

    @Override
    public String getGlobalSequence() {
        return sequence;
    }

    public void setGbobleSequence(String sequence){
        // Sets the value that getGlobalSequence returns.
        this.sequence=sequence;
    }
}
