/*
 * Keeps the last parsed priority per notification key and mirrors its raw URI string into a
 * per-category map stored in the URI's subscribes. priorityCache is keyed by notify.toString(), so
 * get finds an entry only when given a string equal to it.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers.system;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.configuration.manager.SystemEventHandler;
import cn.com.drabevia.asdk.configuration.manager.handlers.SupportHandler;
import cn.com.drabevia.asdk.core.configuration.NotifyBean;
import cn.com.drabevia.asdk.core.configuration.bean.Priority;
import cn.com.drabevia.asdk.core.remoting.Event;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class PriorityEventHandler extends SupportHandler implements SystemEventHandler {
	private final URI uri;
	private final ConcurrentMap<String, Priority> priorityCache = new ConcurrentHashMap<String, Priority>();

	public PriorityEventHandler(URI uri) {
        this.uri = uri;
    }
	
	@Override
	public <T> T get(String systemCode) { 
		return (T) priorityCache.get(systemCode);
	}

	@Override
	public boolean refresh(NotifyBean notify, Event event) {
		String category = notify.getCategory();
		List<String> uris = notify.getUris();
		ConcurrentHashMap<String, Object> attachments = uri.getSubscribes();
		// Any value already stored under the category must be a ConcurrentHashMap<String, String>,
		// or this cast throws.
		ConcurrentHashMap<String, String> flowwholeMap = (ConcurrentHashMap<String, String>) attachments.get(category);
		if (flowwholeMap == null) {
			flowwholeMap = new ConcurrentHashMap<String, String>();
			// putIfAbsent lets concurrent refreshes for the same category share one map.
			ConcurrentHashMap<String, String> existing = (ConcurrentHashMap<String, String>) attachments.putIfAbsent(category, flowwholeMap);
			if (existing != null) flowwholeMap = existing;
		}
		// The category map is created even when the notification is empty; in that case refresh
		// returns false and both caches keep their earlier values.
		if (uris == null || uris.size() == 0) {
			return false;
		}
		// Each usable URI overwrites the previous one, so the last wins both in priorityCache
		// (keyed by notify.toString()) and in flowwholeMap (keyed by category). One that does not
		// parse is logged and skipped.
		for (String codeString : uris) {
			// Protocol-empty strings are skipped without a log entry.
			if (StringUtils.isProtocolEmpty(codeString)) {
				continue;
			}
			try {
				Priority priority = Priority.valueOf(codeString);
				priorityCache.put(notify.toString(), priority);
				flowwholeMap.put(category, codeString);
			} catch (Exception ex) {
				if (logger.isWarnEnabled()) {
					logger.warn("Priority parse exception :" + codeString, ex);
				}
			}
		}

		return true;
	}

}
