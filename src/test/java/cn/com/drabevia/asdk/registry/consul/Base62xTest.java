package cn.com.drabevia.asdk.registry.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The Consul service name of a service key and a meta key: letters and digits only, decoded back.
 */
class Base62xTest {

    @Test
    void aServiceKeyAndAMetaKeyRoundTripThroughLettersAndDigits() {
        for (String key : new String[] { "M0001/1.0.0", "protocol.host" }) {
            String encoded = Base62x.encode(key);

            assertTrue(encoded.matches("[0-9A-Za-z]+"), encoded);
            assertEquals(key, Base62x.decode(encoded));
        }
    }
}
