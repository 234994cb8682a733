/*
 * Builds a service's health-check and timeout settings from a URI-style string. valueOf parses the
 * string into a map, replaces each blank value with a default of false or 0, and converts the
 * three values into fields that are read only through getters.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * service服务配置类,针对服务相关的配置信息.包括:健康检查,服务超时时间等配置.<br>
 * See also {@link BaseBean}
 */
public class ServiceSetting  extends  BaseBean{
    /**健康检查是否生效,未配置时为false*/
    private boolean healthUsable;
    /**health检查的阈值,未配置时为0*/
    private int healthLimit;
    /**服务的超时时间,未配置时为0*/
    private long timeout;

    public ServiceSetting(String source) {
        super(source);
    }

    public static ServiceSetting valueOf(String uri) {
        ServiceSetting serviceSetting = new ServiceSetting(uri);
        Map<String,String> param = StringUtils.tobuildStringMap(uri);
        // A null map from the parser is treated as having no parameters, so every setting takes
        // its default.
        if (param==null){
            param = new HashMap<String, String>();
        }

        String healthUsable = param.get("healthenable");
        String healthLimit = param.get("healthlimit");
        String timeout = param.get("timeout");
        if(StringUtils.isBlank(healthUsable)){
            healthUsable = Boolean.FALSE.toString();
        }
        if(StringUtils.isBlank(healthLimit)){
            healthLimit = String.valueOf(0);
        }
        if(StringUtils.isBlank(timeout)){
            timeout = String.valueOf(0);
        }
        serviceSetting.healthUsable = Boolean.parseBoolean(healthUsable);
        // Text that is not a number, for example healthlimit=abc, throws NumberFormatException out
        // of valueOf rather than falling back to 0.
        serviceSetting.healthLimit = Integer.parseInt(healthLimit.trim());
        serviceSetting.timeout = Long.valueOf(timeout);

        return serviceSetting;
    }


    public boolean isHealthUsable() {
        return healthUsable;
    }

    public int getHealthLimit() {
        return healthLimit;
    }

    public long getTimeout() {
        return timeout;
    }

}
