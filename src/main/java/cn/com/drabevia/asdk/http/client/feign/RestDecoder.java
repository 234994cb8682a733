package cn.com.drabevia.asdk.http.client.feign;

import feign.Response;
import feign.codec.Decoder;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Decodes replies by type, the same way as {@link ResponseExtractor}.
 */
public class RestDecoder implements Decoder {

    @Override
    public Object decode(Response response, Type type) throws IOException {
        return ResponseExtractor.decode(response, type);
    }

}
