/*
 * Fills a feign RequestTemplate's body and Content-Type from one argument. The first matching case
 * wins: base types as UTF-8 text, byte arrays as an octet stream, feign's form-parameter map as a
 * url-encoded form, and anything else as Gson JSON. toForm flattens the map, turning iterable
 * values into repeated keys.
 */
package cn.com.drabevia.asdk.http.client.feign;

import cn.com.drabevia.asdk.common.spring.util.ObjectUtils;
import cn.com.drabevia.asdk.common.web.QueryStringEncoder;
import com.google.gson.Gson;
import feign.RequestTemplate;
import feign.Util;
import feign.codec.EncodeException;
import feign.codec.Encoder;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Writes a body the way the SDK's server writes answers: base types as plain text, byte arrays
 * as octet streams, form parameters url-encoded, everything else as JSON; always UTF-8.
 */
public class RestEncoder implements Encoder {

    private static final Gson gson = new Gson();

    @Override
    public void encode(Object object, Type bodyType, RequestTemplate template) throws EncodeException {
        // A null body leaves the template without a body or a Content-Type.
        if (object == null) {
            return;
        }
        if (ObjectUtils.isBaseType(object)) {
            template.header("Content-Type", "text/plain;charset=UTF-8");
            template.body(object.toString().getBytes(Util.UTF_8), Util.UTF_8);
        } else if (object instanceof byte[]) {
            template.header("Content-Type", "application/octet-stream");
            // Raw bytes are sent as they are, with no charset.
            template.body((byte[]) object, null);
        } else if (bodyType == MAP_STRING_WILDCARD) {
            template.header("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            template.body(toForm((Map<?, ?>) object).getBytes(Util.UTF_8), Util.UTF_8);
        } else {
            template.header("Content-Type", "application/json;charset=UTF-8");
            template.body(gson.toJson(object, bodyType).getBytes(Util.UTF_8), Util.UTF_8);
        }
    }

    private String toForm(Map<?, ?> form) {
        QueryStringEncoder encoder = new QueryStringEncoder("");
        for (Map.Entry<?, ?> entry : form.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            // An iterable value becomes one parameter per element, so {a: [1, 2]} gives two "a"
            // parameters; null entries are skipped.
            Iterable<?> values = entry.getValue() instanceof Iterable ? (Iterable<?>) entry.getValue()
                    : java.util.Collections.singletonList(entry.getValue());
            for (Object value : values) {
                encoder.addParam(String.valueOf(entry.getKey()), String.valueOf(value));
            }
        }
        // The encoder's "?" before the first parameter is not part of a form.
        String query = encoder.toString();
        // With no parameters there is no "?", and the form stays "".
        return query.isEmpty() ? query : query.substring(1);
    }
}
