/*
 * Serializable contract for the outcome of a remote call. It carries a normal value or a
 * Throwable, an event type, string attachments and a sequence string. getResult is the only
 * accessor declared to throw. Attachments can be read one at a time, read with a fallback, set one
 * at a time, or replaced as a whole map.
 */
package cn.com.drabevia.sdk.core.remoting;

import cn.com.drabevia.aesb.sdk.remoting.ResultEventType;

import java.io.Serializable;
import java.util.Map;

/**
 * 用于返回请求处理结果
 */
public interface Result extends Serializable {

    ResultEventType getEventType();

    void setEventType(ResultEventType eType);

    /**
     * 正常处理结果
     * 
     * @return
     */
    Object getValue();

    void setValue(Object value);

    /**
     * 异常处理结果
     * 
     * @return
     */
    Throwable getException();

    void setException(Throwable t);

    /**
     * 判断处理结果是否异常
     * 
     * @return
     */
	boolean hasException();

    /**
     * 获取最终处理结果
     * 
     * @return
     */
    Object getResult() throws Throwable;

    /**
     * 异步rpc结果附加值，便于自定义结果逻辑
     * 
     * @return
     */
    Map<String, String> getAttachments();
    
    String getAttachment(String key);
    
    /**
     * The second argument is a fallback for a missing key; how a key counts as missing is left to
     * the implementation.
     */
    String getAttachment(String key, String defaultValue);

    void setAttachments(Map<String, String> attachments);

    void setAttachment(String key, String value);
    
    void setGbobleSequence(String gbobleSequence);
    
    String getGbobleSequence();
}
