/*
 * Checks that a priority notification whose first entry has a level that is not a number does not
 * stop the later entry from being applied. After refresh, the value stored for providerDemo holds
 * the 0.8 from the second entry.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.Priority;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A system's priority node as the configuration centre hands it on.
 */
class PriorityEventHandlerTest {

    @Test
    void aPriorityThatDoesNotParseLeavesTheNextOneApplied() {
        PriorityEventHandler handler = new PriorityEventHandler(new URI("provider", "abus", "127.0.0.1", 20880));
        // In the first entry hhighlevel is the word high, which cannot be read as a float. The
        // second entry gives all four levels as numbers.
        NotifyBean notify = new NotifyBean("priority", "providerDemo", List.of("priority://useable=true&hhighlevel=high",
                "priority://useable=true&hhighlevel=0.8&hlowlevel=0.75&mhighlevel=0.7&mlowlevel=0.6"));

        handler.refresh(notify, null);
        assertEquals(0.8f, handler.<Priority>get("providerDemo").getHhighlevel());
    }
}
