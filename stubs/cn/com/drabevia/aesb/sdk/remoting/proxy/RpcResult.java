// Stand-in for the maker's old aesb SDK library, which cannot be had.
// It replaces cn.com.drabevia.aesb.sdk.remoting.proxy.RpcResult, the serializable reply sent to
// old-SDK callers over ABus.
package cn.com.drabevia.aesb.sdk.remoting.proxy;

import cn.com.drabevia.aesb.sdk.remoting.ResultEventType;
import cn.com.drabevia.sdk.core.remoting.Result;

import java.util.HashMap;
import java.util.Map;

public class RpcResult implements Result {

	private static final long serialVersionUID = 1L;

	private ResultEventType eventType;

	private Object value;

	private Throwable exception;

	private Map<String, String> attachments = new HashMap<String, String>();

	private String gbobleSequence;

	public RpcResult(Object value) {
		this.value = value;
		this.eventType = ResultEventType.SUCCESS;
	}

	public RpcResult(Throwable exception) {
		this.exception = exception;
		this.eventType = ResultEventType.FAILURE;
	}

	@Override
	public ResultEventType getEventType() {
		return eventType;
	}

	@Override
	public void setEventType(ResultEventType eType) {
		this.eventType = eType;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public Throwable getException() {
		return exception;
	}

	@Override
	public void setException(Throwable t) {
		this.exception = t;
	}

	@Override
	public boolean hasException() {
		return exception != null;
	}

	@Override
	public Object getResult() throws Throwable {
		if (exception != null) {
			throw exception;
		}
		return value;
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
		return result == null ? defaultValue : result;
	}

	/** A null map leaves an empty one, so the getters never return null. */
	@Override
	public void setAttachments(Map<String, String> attachments) {
		this.attachments = attachments == null ? new HashMap<String, String>()
				: new HashMap<String, String>(attachments);
	}

	@Override
	public void setAttachment(String key, String value) {
		attachments.put(key, value);
	}

	@Override
	public void setGbobleSequence(String gbobleSequence) {
		this.gbobleSequence = gbobleSequence;
	}

	@Override
	public String getGbobleSequence() {
		return gbobleSequence;
	}

	@Override
	public String toString() {
		return "RpcResult [eventType=" + eventType + ", value=" + value + ", exception=" + exception
				+ ", attachments=" + attachments + ", gbobleSequence=" + gbobleSequence + "]";
	}

}
