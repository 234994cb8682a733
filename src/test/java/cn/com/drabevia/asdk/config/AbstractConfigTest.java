package cn.com.drabevia.asdk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.drabevia.asdk.config.consumer.ReferenceConfig;
import cn.com.drabevia.asdk.remoting.service.GenericReference;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AbstractConfigTest {

    private final ApplicationConfig config = new ApplicationConfig();

    @Test
    void flattensGettersUnderTheirKeys() {
        config.setName("consumerDemo").setOwner("ACME");
        ReferenceConfig<GenericReference> reference = new ReferenceConfig<>();
        reference.setServiceGroup("test").setAsync(true);
        reference.setInterface(GenericReference.class);
        Map<String, String> map = new HashMap<>();

        config.appendParameters(map, config, "application.");
        // getURI() would fail before the reference is started; objects and lists are not read
        config.appendParameters(map, reference);
        config.appendParameters(map, null, "ssl.");

        // @Parameter keys are used as they are, whatever the prefix
        assertEquals("consumerDemo", map.get("application"));
        assertEquals("ACME", map.get("application.owner"));
        // an unset value takes the annotation's default, or is left out
        assertEquals("UNKNOWN", map.get("zone"));
        assertEquals("1.0.0", map.get("version"));
        assertFalse(map.containsKey("application.environment"));
        // un-annotated getters: prefix + lower-cased property name
        assertEquals("test", map.get("group"));
        assertEquals("true", map.get("async"));
        assertEquals("true", map.get("generic"));
        assertFalse(map.containsKey("balance"));
    }

    @Test
    void rejectsAMissingRequiredValue() {
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> config.appendParameters(new HashMap<>(), config, "application."));
        assertEquals("系统码为空，请检查是否配置系统码", e.getMessage());
    }
}
