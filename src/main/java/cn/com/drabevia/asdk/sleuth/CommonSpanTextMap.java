package cn.com.drabevia.asdk.sleuth;

import java.util.Iterator;
import java.util.Map;

/**
 * Carries a span's headers in a call's attachments: injectors write into the map, extractors read
 * from it.
 */
public class CommonSpanTextMap implements Iterable<Map.Entry<String, String>> {

    private final Map<String, String> carrier;

    public CommonSpanTextMap(Map<String, String> carrier) {
        this.carrier = carrier;
    }

    public String get(String key) {
        return carrier.get(key);
    }

    public void put(String key, String value) {
        carrier.put(key, value);
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return carrier.entrySet().iterator();
    }
}
