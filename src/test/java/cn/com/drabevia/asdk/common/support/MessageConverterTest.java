/*
 * Round-trips Java values through tryConvertFromObject, Any.pack and tryConvertFromMessage.
 */
package cn.com.drabevia.asdk.common.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Any;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Java values packed into protobuf messages and read back.
 */
class MessageConverterTest {

    @Test
    void aNullElementOfAListOrMapComesBackAsNull() {
        // A null in the middle of a list and a null map value must come back in place, not dropped
        // or replaced.
        List<Object> list = Arrays.asList("a", null, 1);
        assertEquals(list, MessageConverter.tryConvertFromMessage(Any.pack(MessageConverter.tryConvertFromObject(list))));
        Object map = Collections.singletonMap("k", null);
        assertEquals(map, MessageConverter.tryConvertFromMessage(Any.pack(MessageConverter.tryConvertFromObject(map))));
    }
}
