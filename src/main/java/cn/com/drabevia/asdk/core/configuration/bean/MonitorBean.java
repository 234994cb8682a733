/*
 * Parses a monitoring switch from a configuration string and builds the lookup keys for such
 * settings at global, system and service level. valueOf returns null when useable is blank, so a
 * caller gets an instance only when the switch was stated.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 监控
 * <p>k1/,useable,是否使用</p>
 * <p>k1/,field,设置对照字段</p>
 * <p>k1/,属性可以灵活调整</p>
 */
public class MonitorBean extends BaseBean {
    private boolean useable;
    private String field;
    public MonitorBean(String source) {
        super(source);
    }

    public boolean isUseable() {
        return useable;
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public static MonitorBean valueOf(String uri) {
        MonitorBean monitor = new MonitorBean(uri);
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if (param == null) {
            param = new HashMap<String, String>();
        }
        // Only presence is checked here; any non-blank text other than true, ignoring case, parses
        // to false.
        String useable = param.get("useable");
        if (StringUtils.isBlank(useable)) {
            return null;
        }
        monitor.setUseable(Boolean.parseBoolean(useable));
        // field may be null, and no default is applied.
        monitor.setField(param.get("field"));
        monitor.setParaments(param);
        return monitor;
    }

    /**
     * Passes the system code, "/" and "monitor" in that order to StringUtils.concat.
     */
    public static String toSystemKey(String systemCode) {
        return StringUtils.concat(systemCode, "/", "monitor");
    }
    /**
     * Same as toSystemKey but with the version and another "/" between the service and "monitor".
     */
    public static String toServiceKey(String service,String version) {
        return StringUtils.concat(service, "/",version, "/", "monitor");
    }

    public static String toGlobalKey(){
        return "globalMonitor";
    }
}
