// Stand-in for the maker's ABus message-bus library, which cannot be had.
// ProtoBufProtocol: carries a ProtoMessage (names -> byte[], e.g. protobuf-encoded data) as
// length-prefixed entries; the receiver gets a ProtoMessage, i.e. a java.util.Map.
package cn.com.drabevia.abus.transport.socket;

import cn.com.drabevia.abus.core.protocol.IProtocol;
import cn.com.drabevia.abus.core.protocol.ProtoMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ProtoBufProtocol implements IProtocol {

    @Override
    public byte[] encode(Object body) throws Exception {
        if (!(body instanceof Map)) {
            throw new IllegalArgumentException("ProtoBufProtocol carries only ProtoMessage bodies, got "
                    + (body == null ? "null" : body.getClass().getName()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        DataOutputStream out = new DataOutputStream(bytes);
        Map<?, ?> map = (Map<?, ?>) body;
        out.writeInt(map.size());
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Object value = e.getValue();
            if (value != null && !(value instanceof byte[])) {
                throw new IllegalArgumentException("ProtoMessage value for '" + e.getKey() + "' is not byte[]");
            }
            writeBytes(out, String.valueOf(e.getKey()).getBytes(StandardCharsets.UTF_8));
            writeBytes(out, (byte[]) value);
        }
        out.flush();
        return bytes.toByteArray();
    }

    @Override
    public Object decode(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ProtoMessage message = new ProtoMessage();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String key = new String(readBytes(in), StandardCharsets.UTF_8);
            message.put(key, readBytes(in));
        }
        return message;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws Exception {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws Exception {
        int len = in.readInt();
        if (len < 0) {
            return null;
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}
