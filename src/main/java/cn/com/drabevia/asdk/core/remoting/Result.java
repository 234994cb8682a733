/*
 * Serializable outcome of a call. It holds an event type, a value or a throwable, single-value
 * attachments, multi-value inlines and the global sequence, the same metadata maps that Invocation
 * carries.
 */
package cn.com.drabevia.asdk.core.remoting;

import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.remoting.ResultEventType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface Result extends Serializable {

    ResultEventType getEventType();

    void setEventType(ResultEventType eventType);

    Object getValue();

    void setValue(Object value);

    /**
     * 异常对象
     *
     * @return Throwable
     */
    Throwable getException();

    void setException(Throwable exception);

    boolean hasException();

    /**
     * 返回值，如果有异常则抛出
     *
     * @return Object
     * @throws Throwable
     */
    Object getResult() throws Throwable;

    Map<String, String> getAttachments();

    String getAttachment(String key);

    String getAttachment(String key, String defaultValue);

    void setAttachments(Map<String, String> attachments);

    void setAttachment(String key, String value);

    MultiValueMap<String, String> getInline();

    void addInline(String key, String value);

    void setInline(String key, String value);

    /**
     * Keyed lookup into the multi-value inline map that returns every value under the key.
     */
    List<String> getInline(String key);

    void setInlines(MultiValueMap<String, String> inlines);

    String getGlobalSequence();

}
