/*
 * Maps the two supported events, LOADBALANCE and SLEUTH, to the configuration-key prefixes
 * "loadbalance." and "sleuth.", filled once in the static initializer. toConfigPrefix returns null
 * for any other event, and events returns a read-only view of the supported set.
 */
package cn.com.drabevia.asdk.configuration.support;

import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventsHelper {
    
    private static final Map<Event, String> maps;
    
    static {
        Map<Event, String> events = new HashMap<Event, String>(10);
        events.put(Event.LOADBALANCE, "loadbalance.");
        events.put(Event.SLEUTH, "sleuth.");
        maps = events;
    }
    
    public static String toConfigPrefix(Event event) {
        return maps.get(event);
    }
    
    public static Set<Event> events(){
        return Collections.unmodifiableSet(maps.keySet());
    }

}
