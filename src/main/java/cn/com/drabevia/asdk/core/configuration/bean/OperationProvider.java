/*
 * Describes this system acting as a provider for a given service and version, with the remaining
 * settings read from a configuration string. valueOf takes the service and version as arguments
 * rather than from the string. It parses the enable flag, scenario code and version, system code,
 * rule name and timeout, and keeps the parsed map on the instance. toString yields only the system
 * code.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;

/**
 * 本系统作为服务方
 * 出现的字符串为例：^org.apache.zookeeper.Watcher*
 * 字符1：正则表达式，标记开始
 * 字符2：映射接口
 * <br>参数：(key/value)
 * useable:必填是否可用k1/
 */
public class OperationProvider extends BaseBean {
    private String service;
    private String version;
    private String scenarioscode;
    private String scenariosVersion;
    private String rulename;
    private String systemCode;
    private boolean enable;
    private int timeout;


    private OperationProvider(String source) {
        super(source);
    }

    public String getScenarioscode() {
        return scenarioscode;
    }

    public void setScenarioscode(String scenarioscode) {
        this.scenarioscode = scenarioscode;
    }

    public String getScenariosVersion() {
        return scenariosVersion;
    }

    public void setScenariosVersion(String scenariosVersion) {
        this.scenariosVersion = scenariosVersion;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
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

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.systemCode);
        return builder.toString();
    }

    /**
     * The consumerString is parsed for all settings except service and version, which come from
     * the arguments. The scenario version defaults to "1.0.0" only when it is null.
     */
    static public OperationProvider valueOf(String consumerString, String service,
                                            String version) {
        OperationProvider consumer = new OperationProvider(consumerString);
        Map<String, String> param = StringUtils.tobuildStringMap(consumerString);
        // Boolean.valueOf gives false for null, so a missing useable key leaves the provider
        // disabled.
        String useable = param.get("useable");
        boolean enable = true;
        try {
            enable = Boolean.valueOf(useable);
        } catch (Exception e) {
        }

        consumer.setEnable(enable);
        consumer.setScenarioscode(param.get("scenarioscode"));
        String scenariosVersion = param.get("scenariosversion") == null ? "1.0.0" : param.get("scenariosversion");
        consumer.setScenariosVersion(scenariosVersion);
        consumer.setSystemCode(param.get("systemcode"));
        consumer.setRulename(param.get("rulename"));
        consumer.setService(service);
        consumer.setVersion(version);
        // Integer.parseInt throws on null or bad text, which leaves this 60000, unlike the
        // consumer side's 0; e.g. timeout=5000 gives 5000.
        int timeout = 60000;
        try {
            timeout = Integer.parseInt(param.get("timeout"));
        } catch (Exception e) {

        }
        consumer.setTimeout(timeout);
        consumer.setParaments(param);
        return consumer;
    }

}
