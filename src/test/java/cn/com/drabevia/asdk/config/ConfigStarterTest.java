/*
 * Loads provider XML through ConfigStarter.provider() and checks that the ids a failed parse
 * registered do not carry over into the next parse.
 */
package cn.com.drabevia.asdk.config;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

/**
 * A provider's XML configuration, whose elements share one object by id and ref.
 */
class ConfigStarterTest {

    /**
     * Wraps the given protocol elements in sdk/provider/protocols for service M0001.
     */
    private static InputStream xml(String protocols) {
        return new ByteArrayInputStream(("<sdk><provider service=\"M0001\"><protocols>" + protocols
                + "</protocols></provider></sdk>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void theIdsOfAFailedParseAreForgottenByTheNext() throws Exception {
        // ref "q" names no declared id, so the parse fails with SAXException after id "p" has been
        // seen.
        assertThrows(SAXException.class,
                () -> ConfigStarter.provider().loadFromStream(xml("<protocol id=\"p\"/><protocol ref=\"q\"/>"), "UTF-8"));
        // Declares "p" again in a new parse, which must still succeed.
        assertNotNull(ConfigStarter.provider().loadFromStream(xml("<protocol id=\"p\"/>"), "UTF-8"));
    }
}
