/*
 * Carries temporary extra values during monitor collection in a thread-safe map, stored and read
 * by string key.
 */
package cn.com.drabevia.asdk.monitor.aim;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 监控采集时的临时扩展数据
 */
public class MonitorExpand implements Serializable {

	private static final long serialVersionUID = 2421318953881273456L;
	
	private Map<String, Object> expands = new ConcurrentHashMap<>();
	
	public void putExpand(String key, Object value) {
		expands.put(key,  value);
	}
	
	public Object getExpand(String key) {
		return expands.get(key);
	}
	
	public void burnExpand() {
		expands.clear();
		// After the field is nulled, putExpand and getExpand can no longer be used, so burnExpand
		// must be the last call on the object.
		expands = null;
	}

}
