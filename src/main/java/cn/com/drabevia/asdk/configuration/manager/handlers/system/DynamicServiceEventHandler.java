/*
 * Keeps, per system code, the set of dynamic services parsed from the latest notification; each
 * refresh replaces the whole set, and get returns it by system code.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.DynamicService;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicServiceEventHandler extends SupportHandler implements SystemEventHandler {
    private final ConcurrentHashMap<String, Set<DynamicService>> dynamicServices = new ConcurrentHashMap<String, Set<DynamicService>>();
    
    @Override
    public <T> T get(String systemCode) {
        return (T) dynamicServices.get(systemCode);
    }

    @Override
    public boolean refresh(NotifyBean notify, Event event) {
        List<String> uris = notify.getUris();
        // An empty notification stores an empty set rather than removing the entry, so get returns
        // an empty set, not null, for a system that has been notified.
        if (uris == null || uris.isEmpty()) {
        	dynamicServices.put(notify.getSystemCode(), new HashSet<DynamicService>());
        	return true;
        }
        Set<DynamicService> services = new HashSet<DynamicService>(uris.size());
        for(String uri : uris) {
        	// URIs that parse to null are dropped, and equal services collapse into one set
        	// element.
        	DynamicService service = DynamicService.valueOf(uri);
        	if(service != null) {
        		services.add(service);
        	}
        }
        dynamicServices.put(notify.getSystemCode(), services);
        return true;
    }
}
