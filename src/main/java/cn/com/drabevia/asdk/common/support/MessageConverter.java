/*
 * Converts plain Java values to protobuf messages and back. tryConvertFromObject turns strings,
 * booleans, numbers, byte arrays, lists and maps into protobuf values, wraps each in a Wrapper
 * holding it as an Any, and recurses through list elements and map entries. An existing Message
 * passes through unchanged. tryConvertFromMessage reverses this: it resolves the Any's type name
 * to a Java class, unpacks it, and unwraps Wrapper contents back into Java values, recursing the
 * same way. One LoopValidator, shared through the nested lists of a single call, rejects a list
 * that contains itself.
 */
package cn.com.drabevia.asdk.common.support;

import cn.com.drabevia.asdk.remoting.support.Wrapper;
import cn.com.drabevia.asdk.remoting.support.WrapperList;
import cn.com.drabevia.asdk.remoting.support.WrapperMap;

import com.google.protobuf.Any;
import com.google.protobuf.BoolValue;
import com.google.protobuf.ByteString;
import com.google.protobuf.BytesValue;
import com.google.protobuf.DoubleValue;
import com.google.protobuf.FloatValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int64Value;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.StringValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageConverter {

    /**
     * Each call starts a fresh loop tracker. The result is the input Message unchanged, a Wrapper
     * around the converted value, or null for null and unsupported input.
     */
    public static Message tryConvertFromObject(Object obj) {
        LoopValidator loopValidator = new LoopValidator();
        return _tryConvertFromObject(obj, loopValidator);
    }

    private static Message _tryConvertFromObject(Object obj, LoopValidator loopValidator) {
        if (obj instanceof Message) {
            return (Message) obj;
        }

        // convert yields the bare protobuf value, for example StringValue for "a". Wrapping it
        // lets tryConvertFromMessage recognise it and turn it back into a Java value.
        Message message = convert(obj, loopValidator);

        if (message != null) {
            message = Wrapper.newBuilder().setTarget(Any.pack(message)).build();
        }
        return message;
    }

    private static Message convert(Object obj, LoopValidator loopValidator) {

        if (obj instanceof String) {
            return StringValue.of((String) obj);
        }

        if (obj instanceof Boolean) {
            return BoolValue.of((Boolean) obj);
        }

        if (obj instanceof Integer) {
            return Int32Value.of((Integer) obj);
        }

        if (obj instanceof Long) {
            return Int64Value.of((Long) obj);
        }

        // Short and Byte widen to Int32Value, so they read back as Integer.
        if (obj instanceof Short) {
            return Int32Value.of((Short) obj);
        }

        if (obj instanceof Byte) {
            return Int32Value.of((Byte) obj);
        }

        if (obj instanceof Double) {
            return DoubleValue.of((Double) obj);
        }

        // Float widens to DoubleValue, so it reads back as Double.
        if (obj instanceof Float) {
            return DoubleValue.of((Float) obj);
        }

        if (obj instanceof byte[]) {
            return BytesValue.of(
                    ByteString.copyFrom((byte[]) obj)
            );
        }

        if (obj instanceof List) {
            List<Object> list = (List) obj;
            // The list is registered by identity before its elements are visited, so meeting it
            // again among its own elements throws.
            loopValidator.addOrThrow(list, new RuntimeException("Loop protection!" + obj.getClass().getName()));

            WrapperList.Builder wrapperListBuilder = WrapperList.newBuilder();
            for (int i = 0; i < list.size(); i++) {
                // Elements share this tracker. Null or unsupported elements become an empty
                // Wrapper. Since i always equals the current count, addTarget appends in order.
                wrapperListBuilder.addTarget(i, pack(_tryConvertFromObject(list.get(i), loopValidator)));
            }
            // Removing the list afterwards lets the same list appear twice side by side, rather
            // than nested, without tripping the check.
            loopValidator.remove(list);
            return wrapperListBuilder.build();
        }

        if (obj instanceof Map) {
            Map<Object, Object> map = (Map) obj;
            WrapperMap.Builder wrapperMapBuilder = WrapperMap.newBuilder();

            for (Map.Entry<Object, Object> entry : map.entrySet()) {
                // Keys and values go through the public entry point, so each is wrapped exactly
                // like a top-level value.
                Any key = pack(tryConvertFromObject(entry.getKey()));
                Any value = pack(tryConvertFromObject(entry.getValue()));
                wrapperMapBuilder.addEntries(
                        WrapperMap.MapEntry.newBuilder()
                                .setKey(key)
                                .setValue(value)
                                .build()
                );
            }
            return wrapperMapBuilder.build();
        }
        return null;
    }

    /**
     * A null or unsupported element travels as an empty Wrapper, which reads back as null.
     */
    private static Any pack(Message message) {
        return Any.pack(message == null ? Wrapper.getDefaultInstance() : message);
    }

    public static Object tryConvertFromMessage(Any any) {
        // This turns the Any's type name into a Java class name, for example
        // ".../google.protobuf.StringValue" becomes "com.google.protobuf.StringValue". The class
        // must be loadable under that name.
        String clsName = getType(any);

        try {
            Class<? extends com.google.protobuf.Message> cls = (Class<? extends com.google.protobuf.Message>) Class.forName(clsName);
            Object message = any.unpack(cls);

            if (message instanceof Wrapper) {
                message = readFromWrapper((Wrapper) message);
            }
            return message;
        } catch (Exception e) {
            // Failures in class lookup, unpacking or unwrapping all surface as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private static String getType(Any any) {
        String type = any.getTypeUrl();
        any.getDescriptorForType();
        // Everything up to and including the first slash is the URL prefix; the rest is the full
        // message name.
        int index = type.indexOf("/");
        if (index > -1) {
            type = type.substring(index + 1);
        }

        // Well-known wrapper types sit in the Java package com.google.protobuf, one segment longer
        // than their proto package.
        if (type.startsWith("google.protobuf")) {
            type = "com." + type;
        }
        return type;
    }

    private static Object readFromWrapper(Wrapper message) throws InvalidProtocolBufferException {
        if (!message.hasTarget()) {
            return null;
        }
        Any any = message.getTarget();

        if (any.is(StringValue.class)) {
            return any.unpack(StringValue.class).getValue();
        }

        if (any.is(BoolValue.class)) {
            return any.unpack(BoolValue.class).getValue();
        }

        if (any.is(Int32Value.class)) {
            return any.unpack(Int32Value.class).getValue();
        }

        if (any.is(Int64Value.class)) {
            return any.unpack(Int64Value.class).getValue();
        }

        if (any.is(DoubleValue.class)) {
            return any.unpack(DoubleValue.class).getValue();
        }

        if (any.is(FloatValue.class)) {
            return any.unpack(FloatValue.class).getValue();
        }

        if (any.is(BytesValue.class)) {
            return any.unpack(BytesValue.class).getValue().toByteArray();
        }

        // Each element is an Any holding a Wrapper or a raw Message, so it goes back through
        // tryConvertFromMessage. For example, a converted list ["a", 1] reads back as an ArrayList
        // ["a", 1].
        if (any.is(WrapperList.class)) {
            WrapperList wrapperList = any.unpack(WrapperList.class);
            List<Object> ret = new ArrayList<>(wrapperList.getTargetCount());

            for (int i = 0; i < wrapperList.getTargetCount(); i++) {
                ret.add(tryConvertFromMessage(wrapperList.getTarget(i)));
            }
            return ret;
        }

        if (any.is(WrapperMap.class)) {
            WrapperMap wrapperMap = any.unpack(WrapperMap.class);
            // Entries land in a HashMap, so source order is lost, and a later entry with an equal
            // key replaces an earlier one.
            Map<Object, Object> ret = new HashMap<>(wrapperMap.getEntriesCount());

            for (int i = 0; i < wrapperMap.getEntriesCount(); i++) {
                WrapperMap.MapEntry entry = wrapperMap.getEntries(i);
                Object key = tryConvertFromMessage(entry.getKey());
                Object value = tryConvertFromMessage(entry.getValue());
                ret.put(key, value);
            }
            return ret;
        }
        // Any other target is unpacked by its own class name, and a nested Wrapper is unwrapped
        // again.
        return tryConvertFromMessage(any);
    }


    public static void main(String[] args) throws InvalidProtocolBufferException {

    }
}
