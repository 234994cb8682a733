/*
 * Wraps a protobuf Invocations.Result message behind the SDK Result interface, so a result can be
 * read and edited as the generic type and later written out as bytes. Getters read an immutable
 * message snapshot. Each setter edits a builder seeded from the constructor's message and then
 * rebuilds the snapshot, so edits pile up on top of the original content. getMessage hands the
 * latest snapshot to SerializeUtil.
 */
package cn.com.drabevia.asdk.remoting.atg.support;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import cn.com.drabevia.asdk.common.util.ExceptionUtils;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.remoting.ResultEventType;

import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

public class ProtoBufResult implements Result {

    /**
     * Current immutable snapshot, swapped for a freshly built message by every setter; volatile so
     * a later read on another thread sees the newest one.
     */
    private transient volatile Invocations.Result result;
    private final Invocations.Result.Builder builder;

    public ProtoBufResult(Invocations.Result result) {
        this.result = result;
        this.builder = Invocations.Result.newBuilder().mergeFrom(result);
    }

    @Override
    public ResultEventType getEventType() {
        // Only FAIL and TIMEOUT have their own event types; any other message type reads as
        // SUCCESS.
        Invocations.Result.MessageType messageType = result.getType();
        if (messageType == Invocations.Result.MessageType.FAIL) {
            return ResultEventType.FAILURE;
        } else if (messageType == Invocations.Result.MessageType.TIMEOUT) {
            return ResultEventType.TIMEOUT;
        } else {
            return ResultEventType.SUCCESS;
        }
    }

    @Override
    public void setEventType(ResultEventType eventType) {
        // Starts at SUCCESS, so null or any event type other than FAILURE and TIMEOUT is stored as
        // SUCCESS.
        Invocations.Result.MessageType messageType = Invocations.Result.MessageType.SUCCESS;
        if (ResultEventType.FAILURE == eventType) {
            messageType = Invocations.Result.MessageType.FAIL;
        }
        if (ResultEventType.TIMEOUT == eventType) {
            messageType = Invocations.Result.MessageType.TIMEOUT;
        }
        result = builder.setType(messageType).build();
    }

    @Override
    public Object getValue() {
        return result.getResponse();
    }

    @Override
    public void setValue(Object value) {
        // The response field is a protobuf string, so only String values are accepted; null also
        // fails, and the message then reports type null.
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Unsupported type:" + (value == null ? null : value.getClass()));
        }
        result = builder.setResponse((String) value).build();
    }

    @Override
    public Throwable getException() {
        // If no exception was set, the protobuf field holds only its empty default instance.
        if (!result.hasException()) {
            return null;
        }
        Invocations.Exception exception = result.getException();
        // SDKErrorCode.with yields null for a code it does not know. The code then falls back to
        // SDK0000 and puts the unknown code in front of the detail: code X with detail d gives
        // Unexpected ErrorCode[X],Use default.d.
        SDKErrorCode errorCode = SDKErrorCode.with(exception.getErrorCode());
        String message = exception.getDetail();
        if (errorCode == null) {
            errorCode = SDKErrorCode.SDK0000;
            message = "Unexpected ErrorCode[" + exception.getErrorCode() + "],Use default." + message;
        }
        return new RemotingException(errorCode, message);
    }

    @Override
    public void setException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        String errorCode = null;
        String message = null;
        String detail = null;
        // A RemotingException supplies its own SDKErrorCode and that code's standard message, and
        // its exception message becomes the detail. Any other throwable is recorded as SDK0000,
        // with its message as the detail.
        if (throwable instanceof RemotingException) {
            RemotingException remotingException = (RemotingException) throwable;
            errorCode = remotingException.getErrorCode().getErrorCode();
            message = remotingException.getErrorCode().getMessage();
            detail = remotingException.getMessage();
        } else {
            errorCode = SDKErrorCode.SDK0000.getErrorCode();
            message = SDKErrorCode.SDK0000.getMessage();
            detail = throwable.getMessage();
        }
        // A throwable without a message still gets a detail built from the throwable by
        // ExceptionUtils, because the protobuf setter rejects null.
        if (detail == null) {
            detail = ExceptionUtils.toDetailString(throwable);
        }
        result = builder.setException(
            Invocations.Exception.newBuilder().setDetail(detail).setErrorCode(errorCode).setMessage(message)
                .build()).build();
    }

    @Override
    public boolean hasException() {
        return result.hasException();
    }

    /**
     * Same as getValue: a stored exception is not rethrown here; hasException and getException
     * expose it.
     */
    @Override
    public Object getResult() throws Throwable {
        return result.getResponse();
    }

    @Override
    public Map<String, String> getAttachments() {
        return result.getAttachementsMap();
    }

    @Override
    public String getAttachment(String key) {
        return result.getAttachementsOrDefault(key, null);
    }

    @Override
    public String getAttachment(String key, String defaultValue) {
        return result.getAttachementsOrDefault(key, defaultValue);
    }

    @Override
    public void setAttachments(Map<String, String> map) {
        result = builder.clearAttachements().putAllAttachements(map).build();

    }

    @Override
    public void setAttachment(String key, String value) {
        result = builder.putAttachements(key, value).build();
    }

    @Override
    public MultiValueMap<String, String> getInline() {
        Map<String, Invocations.List> map = result.getInlineMap();
        // Copies the protobuf map into a new LinkedMultiValueMap, so changes to the returned map
        // never reach the message.
        MultiValueMap<String, String> inline = new LinkedMultiValueMap<>(map.size());
        for (Map.Entry<String, Invocations.List> entry : map.entrySet()) {
            inline.addAll(entry.getKey(), entry.getValue().getValueList());
        }
        return inline;

    }

    @Override
    public void addInline(String key, String value) {
        // Copies the stored list for the key, or an empty one, into a new builder, appends the
        // value and puts it back. For example, k holding [a] becomes [a, b] after addInline(k, b),
        // whereas setInline(k, b) would leave [b].
        result = builder.putInline(key, Invocations.List.newBuilder(
                result.getInlineOrDefault(key, Invocations.List.newBuilder().build())).addValue(value).build())
                .build();
    }

    @Override
    public void setInline(String key, String value) {
        result = builder.putInline(key, Invocations.List.newBuilder().addValue(value).build()).build();
    }

    @Override
    public List<String> getInline(String key) {
        Invocations.List list = result.getInlineOrDefault(key, null);
        if (list != null) {
            return list.getValueList();
        }
        return null;
    }

    @Override
    public void setInlines(MultiValueMap<String, String> inlines) {
        // Clearing first removes keys absent from the given map; each key's values become one
        // protobuf list in the same order.
        this.builder.clearInline();
        for (Map.Entry<String, List<String>> entry : inlines.entrySet()) {
            this.builder.putInline(entry.getKey(),
                    Invocations.List.newBuilder().addAllValue(entry.getValue()).build());
        }
        this.result = this.builder.build();
    }

    @Override
    public String getGlobalSequence() {
        return result.getUuid();
    }

    public Message getMessage() {
        return result;
    }

}
