/*
 * Checks that the key builders of StringUtils and Identifys agree with each other, and tests the
 * parsers for scenarios codes and setting strings.
 */
package cn.com.drabevia.asdk.common.util;

import cn.com.drabevia.asdk.common.registry.Identifys;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringUtilsTest {

    @Test
    void keyFormatsAgreeWithIdentifys() {
        // A service key is code and version joined by '/'.
        assertEquals("M0001/1.0.0", StringUtils.toBuildServiceKey("M0001", "1.0.0"));
        String scenario = StringUtils.toBuildScenariosKey("M0001", "1.0.0", "T0001", "2.0.0");
        assertEquals("M0001/1.0.0/T0001/2.0.0", scenario);
        // Identifys builds the same four-part key, and fromIdentify splits it back. A fifth
        // argument comes back at index 4.
        assertEquals(scenario, Identifys.toIdentify("M0001", "1.0.0", "T0001", "2.0.0"));
        assertArrayEquals(new String[] { "M0001", "1.0.0", "T0001", "2.0.0" }, Identifys.fromIdentify(scenario));
        assertEquals("g1", Identifys.fromIdentify(Identifys.toIdentify("M0001", "1.0.0", "T0001", "2.0.0", "g1"))[4]);

        String eureka = Identifys.toEurekaIdentify(Identifys.toProtocolIdentify("abus"), "M0001", "1.0.0");
        // With a protocol prefix, the eureka identify equals the unprefixed one once the prefix is
        // cut out.
        assertEquals(Identifys.toEurekaIdentify("M0001", "1.0.0"), eureka.replace(Identifys.toProtocolIdentify("abus"), ""));
        // Given a four-part scenario key, fromEurekaIdentify yields only the first two parts.
        assertArrayEquals(new String[] { "M0001", "1.0.0" }, Identifys.fromEurekaIdentify(scenario));
        // A null version comes back as null, not as the string "null".
        assertArrayEquals(new String[] { "M0001", null }, Identifys.fromEurekaIdentify(Identifys.toEurekaIdentify("M0001", null)));
        // Mesh identifiers may hold only lower-case letters, digits and hyphens.
        assertTrue(Identifys.toMeshIdentify("M0001", "1.0.0", "T_1", "2.0").matches("[a-z0-9-]+"));
    }

    @Test
    void scenariosParameterParsers() {
        String codes = "[demo.Hello/1.0.0=say(version:2.0.0),bye(version:1.0.1),plain][demo.Other/1.0.0=run(version:3.0)]";
        // The raw parser keeps each method's parameter text as written, for example
        // "version:2.0.0".
        Map<String, Map<String, String>> raw = StringUtils.toBuilderScenariosCodes0(codes);
        assertEquals("version:2.0.0", raw.get("demo.Hello/1.0.0").get("say"));
        Map<String, Map<String, String>> groups = StringUtils.toBuilderScenariosCodes(codes);
        // A method with no parameters takes the version from its group key, so "plain" gets
        // "1.0.0".
        assertEquals("1.0.0", groups.get("demo.Hello/1.0.0").get("plain"));
        assertEquals("3.0", groups.get("demo.Other/1.0.0").get("run"));
        Map<String, String> methods = StringUtils.toBuilderScenariosCodesOnlyMethod(codes);
        // Methods are flattened across groups into four entries: say, bye, plain and run. Null
        // input gives an empty map.
        assertEquals(4, methods.size());
        assertEquals("1.0.1", methods.get("bye"));
        assertTrue(StringUtils.toBuilderScenariosCodesOnlyMethod(null).isEmpty());
    }

    @Test
    void settingParsers() {
        // Pairs are split at '&' and then at the first '=', so "url=a=b" keeps "a=b" and brackets
        // stay in the value. A key with no '=' maps to "".
        Map<String, String> map = StringUtils.tobuildStringMap("scenarioscode://systemcode=[A,B]&url=a=b&flag");
        assertEquals("[A,B]", map.get("systemcode"));
        assertEquals("a=b", map.get("url"));
        assertEquals("", map.get("flag"));
        assertTrue(StringUtils.tobuildStringMap(null).isEmpty());
        // Entries are separated by ';', and '#' sits between key and value.
        assertEquals("1", StringUtils.parseExtendPrpperties("a#1;b#x;").get("a"));
        assertEquals("1.0.0", StringUtils.parseProperties("version:1.0.0").get("version"));
        assertTrue(StringUtils.isProtocolEmpty("servicecode://"));
        // A blank string gives null rather than an empty list. "a, b" gives two items.
        assertEquals(null, StringUtils.convertToList(" "));
        assertEquals(2, StringUtils.convertToList("a, b").size());
    }
}
