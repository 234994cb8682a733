/*
 * Parses one protocol line from the registry into a scenario entry bound to a service and version.
 * valueOf turns the line into a key/value map through StringUtils and rejects it when systemcode
 * is blank. It then fills defaults for scenariosversion, timeout and useable, and copies every
 * value onto a new instance whose source is the raw line. toBuildkey joins service, version,
 * scenarioscode and scenariosversion into a slash-separated lookup key. containsSystemcode matches
 * one code against the stored comma list.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.io.Serializable;
import java.util.Map;

public class Scenarios extends BaseBean implements Serializable {
    private static final long serialVersionUID = -7606475066664347676L;
    private String service;
    private String version;
    /**
     * 注册中心中protocol上面设置的scenarioscode属性
     * <br>
     * 默认为null
     */
    private String scenarioscode;
    /**
     * 注册中心中protocol上面设置的scenariosversion,当字段内容为空时，默认为1.0.0
     * <br>
     * 默认为1.0.0
     */
    private String scenariosversion;
    /**
     * 注册中心中protocol上面设置的physicalgroup,
     * <br>
     * 默认为null
     */
    private String physicalGroup;
    /**
     * 配置环境中protocol上面设置的channelcode,
     * <br>
     * 默认为null
     */
    private String channelCode;
    /**
     * 注册中心中protocol上面设置的systemcode,是一个数组，必须设置值
     * <br>
     * 默认为null
     */
    private String systemcode;

    /**
     * 注册中心中protocol上设置的useable,未设置时为true
     */
    private boolean useable;
    /**
     * 注册中心中protocol上设置的timeout,未设置或无法解析时为0
     */
    private int timeout;
    /**
     * 注册中心中protocol上设置的priority,
     * <br>
     * 默认为null;
     */
    private String priority;

    /**
     * The whole parsed map from valueOf, kept as it is, including keys that have no dedicated
     * field; the same map is also handed to setParaments.
     */
    private Map<String, String> properties;

    private Scenarios(String source) {
        super(source);
    }

    /**
     * Returns null instead of throwing when the line has no usable systemcode, so callers must
     * check the result.
     */
    public static Scenarios valueOf(String scenarioscodeLine, String service, String version) {
        Map<String, String> map = StringUtils.tobuildStringMap(scenarioscodeLine);
        String systemcode = map.get("systemcode");
        String physicalGroup = map.get("physicalgroup");
        String useableString = map.get("useable");
        String priority = map.get("priority");
        String scenarioscode = map.get("scenarioscode");
        String scenariosversion = map.get("scenariosversion");
        String channelCode = map.get("channelcode");
        String timeOutString = map.get("timeout");
        if (StringUtils.isBlank(systemcode)) {
            return null;
        }
        String[] code = null;
        // A bracketed list loses its first and last characters, so "[A,B]" is stored as "A,B". An
        // unbracketed "A,B" is stored unchanged, and that comma form is what containsSystemcode
        // splits.
        if (systemcode.startsWith("[")) {
            systemcode = systemcode.substring(1, systemcode.length() - 1);
            code = systemcode.split(",");
        }
        if (StringUtils.isBlank(scenariosversion)) {
            scenariosversion = "1.0.0";
        }
        int timeout = 0;
        // A missing key passes null to parseInt, and a text such as "5s" is not an integer; both
        // throw NumberFormatException and fall back to 0.
        try {
            timeout = Integer.parseInt(timeOutString);
        } catch (Exception ex) {
            timeout = 0;
        }
        Scenarios scenarios = new Scenarios(scenarioscodeLine);
        scenarios.properties = map;
        // Absent means usable; any present text other than "true" in any letter case, such as
        // "yes" or "1", gives false.
        boolean useable = useableString == null ? true : Boolean.valueOf(useableString);
        scenarios.setScenariosversion(scenariosversion);
        scenarios.setScenarioscode(scenarioscode);
        scenarios.setSystemcode(systemcode);
        scenarios.setPhysicalGroup(physicalGroup);
        scenarios.setUseable(useable);
        scenarios.setService(service);
        scenarios.setVersion(version);
        scenarios.setPriority(priority);
        scenarios.setChannel(channelCode);
        scenarios.setTimeout(timeout);
        scenarios.setParaments(map);
        return scenarios;
    }

    public String getChannel() {
        return channelCode;
    }

    public void setChannel(String channel) {
        this.channelCode = channel;
    }

    public String toBuildkey() {
        return Scenarios.toBuildkey(service, version, scenarioscode, scenariosversion);
    }

    /**
     * Joins the four arguments with "/" in the given order, and a null part is written as the text
     * null. For example, "svc", "1.0", null and "1.0.0" give "svc/1.0/null/1.0.0".
     */
    public static String toBuildkey(String service, String serviceVersion, String scenarios, String scenariosCode) {
        return service + "/" + serviceVersion + "/" + scenarios + "/" + scenariosCode;
    }

    public String getScenarioscode() {
        return scenarioscode;
    }

    public void setScenarioscode(String scenarioscode) {
        this.scenarioscode = scenarioscode;
    }

    public String getSystemcode() {
        return systemcode;
    }

    public void setSystemcode(String systemcode) {
        this.systemcode = systemcode;
    }
    /**
     * 判断systemcode中是否包含指定字符串
     */
    public boolean containsSystemcode(String systemcode) {
        for (String code : this.systemcode.split(",")) {
            if (code.trim().equals(systemcode)) {
                return true;
            }
        }
        return false;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getPhysicalGroup() {
        return physicalGroup;
    }

    public void setPhysicalGroup(String physicalGroup) {
        this.physicalGroup = physicalGroup;
    }

    public String getScenariosversion() {
        return scenariosversion;
    }

    public void setScenariosversion(String scenariosversion) {
        this.scenariosversion = scenariosversion;
    }

    public boolean isUseable() {
        return useable;
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
