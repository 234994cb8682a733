/*
 * Describes a call this system makes as a requester, parsed from a configuration string. It holds
 * the target service and scenario codes with their versions, an enable flag, a timeout, a routing
 * field and circuit-breaker properties. valueOf builds every field from one parameter map produced
 * by StringUtils.tobuildStringMap and also keeps that map on the instance. toString joins service,
 * version, scenario code and scenario version with slashes.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.remoting.circuit.CircuitBreakerProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * 本系统作为请求方
 * 出现的字符串为例：^org.apache.zookeeper.Watcher*_*_*.*.*.*.*
 * 字符1：正则表达式，标记开始
 * <br>字符2：映射接口
 * <br>字符3-6为可有可无的参数:
 * <br>①servicescode_servicescodeversion(场景代码)</>
 * <br>②service_version（服务代码）
 * <br>接下里的为K-V:如有其他的参数，在参数中用,间隔
 * useable:必填是否可用k1/
 * timeout:任务时间（异步）默认为0
 * rulename：如果有路由规则器时，使用的字段
 * <br>参数：(key/value):paraments
 */
public class OperationConsumer extends BaseBean {
    /**
     * 是否启用
     */
    private boolean enable;

    private String systemCode;
    private String scenarioscode;
    private String scenariosVersion;
    private String service;
    private String version;
    private int timeout;
    //路由规则匹配字段
    private String rulename;
    /**
     * Built in valueOf from the same parameter map as the other fields, before any of them are
     * set.
     */
    private CircuitBreakerProperties properties;

    private OperationConsumer(String source){
        super(source);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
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

    public String getRulename() {
        return rulename;
    }

    public void setRulename(String rulename) {
        this.rulename = rulename;
    }

    /**
     * Never returns null. Missing versions default to "1.0.0", and a missing or non-numeric
     * timeout defaults to 0.
     */
    public static OperationConsumer valueOf(String codeString){
        OperationConsumer code = new OperationConsumer(codeString);
        Map<String, String> param = StringUtils.tobuildStringMap(codeString);
        if(param==null){
            param = new HashMap<String, String>();
        }

        // CircuitBreakerProperties is built from the same map, so its options share one
        // configuration string with the keys read below.
        code.setProperties(CircuitBreakerProperties.valueOf(param));
        boolean enable = true;
        try {
            // Boolean.valueOf returns false for null, so a missing useable key disables the call
            // even though enable starts as true.
            enable = Boolean.valueOf(param.get("useable"));
        }catch (Exception e){}

        code.setEnable(enable);
        code.setScenarioscode(param.get("scenarioscode"));
        // Only null triggers the default; an empty value is kept as it is.
        String scenarioscodeVersion = param.get("scenariosversion") == null ? "1.0.0": param.get("scenariosversion");
        code.setScenariosVersion(scenarioscodeVersion);

        code.setService(param.get("servicecode"));
        // Reads the key "version", not "serviceversion" as GrayScale and OrgFlow do; null gives
        // "1.0.0".
        String version = param.get("version") == null ? "1.0.0": param.get("version");
        code.setVersion(version);
        code.setSystemCode(param.get("systemcode"));

        String timeoutString = param.get("timeout");
        int timeout = 0;
        try {
            // Integer.parseInt throws on null or non-numeric text, and the catch then leaves the
            // default 0; e.g. "3000" gives 3000, while "3s" gives 0.
            timeout =  Integer.parseInt(timeoutString);
        }catch (Exception e){}
        code.setTimeout(timeout);
        code.setRulename(param.get("rulename"));
        code.setParaments(param);
        return code;
    }

    public CircuitBreakerProperties getProperties() {
        return properties;
    }

    public void setProperties(CircuitBreakerProperties properties) {
        this.properties = properties;
    }
    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append(this.service);
        builder.append("/");
        builder.append(this.version);
        builder.append("/");
        builder.append(this.scenarioscode);
        builder.append("/");
        builder.append(this.scenariosVersion);
        return builder.toString();
    }
}
