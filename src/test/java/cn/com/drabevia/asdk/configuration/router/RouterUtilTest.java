/*
 * Tests RouterUtil.parseRule on the rulecode form. A parsed Rule matches a provider URI only when
 * its host, port and application all agree with the rule. A blank string and a rule without a name
 * are both refused, but in different ways.
 */
package cn.com.drabevia.asdk.configuration.router;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.remoting.Rule;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RouterUtilTest {

    /**
     * Builds a provider URI whose application parameter is the only thing the rule's application
     * condition can match.
     */
    private static URI provider(String host, int port, String application) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("application", application);
        return new URI("provider", "abus", host, port, parameters);
    }

    @Test
    void keepsProvidersThatMatchEveryConditionAndNoMismatch() throws Exception {
        Rule rule = RouterUtil.parseRule("rulecode://name=R1&host=10.1.*,10.2.0.5&port!=20881&application=providerDemo");

        assertTrue(rule.isMatch(provider("10.1.3.4", 20880, "providerDemo")));
        assertTrue(rule.isMatch(provider("10.2.0.5", 20880, "providerDemo")));
        assertFalse(rule.isMatch(provider("10.2.0.50", 20880, "providerDemo")));
        assertFalse(rule.isMatch(provider("10.1.3.4", 20881, "providerDemo")));
        assertFalse(rule.isMatch(provider("10.1.3.4", 20880, "other")));
    }

    @Test
    void rejectsARuleWithoutName() throws Exception {
        // A blank rule gives null, while a non-blank rule that lacks name throws, so callers can
        // tell the two cases apart.
        assertNull(RouterUtil.parseRule(" "));
        assertThrows(IllegalArgumentException.class, () -> RouterUtil.parseRule("rulecode://host=10.1.*"));
    }
}
