// Stand-in for the maker's ABus message-bus library, which cannot be had.
// Hession2Protocol: encodes message bodies with Hessian 2 (com.caucho.hessian).
package cn.com.drabevia.abus.transport.socket;

import cn.com.drabevia.abus.core.protocol.IProtocol;

import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class Hession2Protocol implements IProtocol {

    private final SerializerFactory factory = new SerializerFactory();

    public Hession2Protocol() {
        factory.setAllowNonSerializable(true);
    }

    @Override
    public byte[] encode(Object body) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        Hessian2Output out = new Hessian2Output(bytes);
        out.setSerializerFactory(factory);
        out.writeObject(body);
        out.close();
        return bytes.toByteArray();
    }

    @Override
    public Object decode(byte[] data) throws Exception {
        Hessian2Input in = new Hessian2Input(new ByteArrayInputStream(data));
        in.setSerializerFactory(factory);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
