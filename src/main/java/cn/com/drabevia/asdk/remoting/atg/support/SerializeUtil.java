/*
 * Converts SDK invocations and results to and from protobuf bytes. Outgoing objects are copied
 * field by field into ProtoInvocation or ProtoBufResult wrappers from a shared
 * ProtobufMessageFactory. Their bytes are then stored in a ProtoMessage under REQUEST or RESPONSE.
 * Incoming bytes are parsed, wrapped, and copied into objects made by MessageFactory.Helper. The
 * String variants use ISO-8859-1, so bytes and text convert both ways without loss.
 */
package cn.com.drabevia.asdk.remoting.atg.support;

import cn.com.drabevia.abus.core.protocol.ProtoMessage;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class SerializeUtil {

    private static final Logger logger = LoggerFactory.getLogger(SerializeUtil.class);

    /**
     * ISO-8859-1 maps each byte value 0 to 255 to exactly one char and back, so serializeStr
     * output fed to the String deserializers restores the same bytes; byte 0xC3 becomes U+00C3 and
     * returns as 0xC3.
     */
    private static final Charset ISO = Charset.forName("ISO-8859-1");

    /**
     * Holds no fields, so one shared instance serves every call.
     */
    private static final ProtobufMessageFactory protobufMessageFactory = new ProtobufMessageFactory();

    /**
     * Keys under which the serialized request and response bytes are stored in a ProtoMessage.
     */
    public static final String REQUEST = "_request_";
    public static final String RESPONSE = "_response_";

    public static byte[] toBytes(String data) {
        return data.getBytes(ISO);
    }

    public static String fromBytes(byte[] data) {
        return new String(data, ISO);
    }

    public static byte[] serialize(Message message) throws IOException {
        // 100 bytes is only the starting capacity; the stream grows as the message is written.
        ByteArrayOutputStream bout = new ByteArrayOutputStream(100);
        try {
            message.writeTo(bout);
            return bout.toByteArray();
        } finally {
            bout.close();
        }
    }

    public static String serializeStr(Message message) throws IOException {
        return fromBytes(serialize(message));
    }

    public static Invocations.RPCInvocation deserializeForRPC(byte[] data) throws InvalidProtocolBufferException {
        return Invocations.RPCInvocation.parseFrom(data);
    }

    public static Invocations.RPCInvocation deserializeForRPC(String data) throws InvalidProtocolBufferException {
        return deserializeForRPC(toBytes(data));
    }

    public static Invocations.Result deserializeForResult(byte[] data) throws InvalidProtocolBufferException {
        return Invocations.Result.parseFrom(data);
    }

    public static Invocations.Result deserializeForResult(String data) throws InvalidProtocolBufferException {
        return deserializeForResult(toBytes(data));
    }

    public static Invocation deserializeInvocation(byte[] data) throws InvalidProtocolBufferException {

        // The wrapper is only read from; the returned object comes from MessageFactory.Helper,
        // with inline values and attachments copied onto it afterwards.
        Invocations.RPCInvocation rpcInvocation = deserializeForRPC(data);
        ProtoInvocation protoInvocation = new ProtoInvocation(rpcInvocation);
        Invocation invocation = MessageFactory.Helper.createInvocation(protoInvocation.getService(),
            protoInvocation.getVersion(), protoInvocation.getScenario(), protoInvocation.getScenarioVersion(),
            protoInvocation.getArguments(), protoInvocation.getGlobalSequence());

        invocation.setInlines(protoInvocation.getInline());
        invocation.setAttachments(protoInvocation.getAttachments());
        return invocation;
    }

    public static Result deserializeResult(byte[] data) throws InvalidProtocolBufferException {
        Invocations.Result deserializeResult = deserializeForResult(data);
        ProtoBufResult protoBufResult = new ProtoBufResult(deserializeResult);
        Result result = null;
        // Whether an exception is stored decides between a failed and a successful result; the
        // message's type field is not read, and the value is ignored when an exception is present.
        if(protoBufResult.hasException()) {
            result = MessageFactory.Helper.createFailed(protoBufResult.getGlobalSequence(), protoBufResult.getException());
        } else {
            result = MessageFactory.Helper.createSuccess(protoBufResult.getGlobalSequence(), protoBufResult.getValue());
        }
        result.setInlines(protoBufResult.getInline());
        result.setAttachments(protoBufResult.getAttachments());
        return result;
    }

    public static ProtoMessage serializeInvocation(Invocation invocation) throws RemotingException {
        try {

            ProtoMessage protoMessage = new ProtoMessage();

            // The factory always returns a ProtoInvocation, so this cast holds. Its
            // IllegalArgumentException for a non-String argument is not caught here, unlike
            // IOException.
            ProtoInvocation protoInvocation = (ProtoInvocation) protobufMessageFactory.createInvocation(invocation.getService(),
                invocation.getVersion(), invocation.getScenario(), invocation.getScenarioVersion(),
                invocation.getArguments(), invocation.getGlobalSequence());
            protoInvocation.setAttachments(invocation.getAttachments());
            protoInvocation.setInlines(invocation.getInline());

            Message message = protoInvocation.getMessage();
            protoMessage.set(REQUEST, serialize(message));
            
            return protoMessage;
        } catch (IOException e) {
            throw new RemotingException(e);
        }
    }

    public static ProtoMessage serializeResult(Result result) throws RemotingException {
        try {
            ProtoMessage protoMessage = new ProtoMessage();

            // Event type is set first, then attachments and inline values; afterwards exactly one
            // of exception or value is copied.
            ProtoBufResult protoBufResult = (ProtoBufResult) protobufMessageFactory.createResult(result.getGlobalSequence());
            protoBufResult.setEventType(result.getEventType());
            protoBufResult.setAttachments(result.getAttachments());
            protoBufResult.setInlines(result.getInline());

            if (result.hasException()) {
                protoBufResult.setException(result.getException());
            } else {
                // setValue accepts only a String, so any other value, or null, fails here with
                // IllegalArgumentException.
                protoBufResult.setValue(result.getValue());
            }

            Message message = protoBufResult.getMessage();
            // The check skips building the log text when info logging is off.
            if (logger.isInfoEnabled()) {
                Invocations.Result result1 = (Invocations.Result) message;
                logger.info(String.format(
                        "Result serialized! uuid=[%s], type=[%s], exception=[%s], response=[%s], attachments=[%s], inline=[%s]",
                        result1.getUuid(), result1.getType(), toException(result1.getException()),result1.getResponse(),
                        result1.getAttachementsMap(),result1.getInlineMap()));
            }
            protoMessage.set(RESPONSE, serialize(message));
            return protoMessage;
        } catch (IOException e) {
            throw new RemotingException(e);
        }
    }

    /**
     * Formats the exception's error code, message and detail into one string for the log line.
     */
    private static Object toException(Invocations.Exception exception) {
        if(exception != null){
            return "errorcode:" + exception.getErrorCode() + ",message:" + exception.getMessage() + ",detail:" + exception.getDetail();
        }
        return null;
    }
}
