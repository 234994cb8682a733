/*
 * Circuit-breaker control settings with no service or scene targeting: thresholds, a force-open
 * flag, a usable flag and a sleep window. valueOf builds them from a key-value source. Fields
 * missing from the source stay null, except the sleep window, which keeps its default.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class EsbCircuitBreak extends BaseBean {
    public EsbCircuitBreak(String source) {
        super(source);
    }

    // 控制参数
    private Integer volumeThreshold;
    private Integer errorThreshold;
    private Boolean forceOpen;
    private Boolean useable;
    /**
     * Stays at 5000 when the source has no non-blank sleepwindow value.
     */
    private Integer sleepWindow = 5000;// 默认保护五秒

    public Integer getVolumeThreshold() {
        return volumeThreshold;
    }

    public void setVolumeThreshold(Integer volumeThreshold) {
        this.volumeThreshold = volumeThreshold;
    }

    public Integer getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(Integer errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    public Boolean getForceOpen() {
        return forceOpen;
    }

    public void setForceOpen(Boolean forceOpen) {
        this.forceOpen = forceOpen;
    }

    public Boolean getUseable() {
        return useable;
    }

    public void setUseable(Boolean useable) {
        this.useable = useable;
    }

    public Integer getSleepWindow() {
        return sleepWindow;
    }

    public void setSleepWindow(Integer sleepWindow) {
        this.sleepWindow = sleepWindow;
    }

    public static EsbCircuitBreak valueOf(String uri) {
        EsbCircuitBreak esbCircuitBreak = new EsbCircuitBreak(uri);

        // A null parse result is treated as an empty map, which gives a bean with only the default
        // sleep window. The map is not stored through setParaments.
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if (param == null)
            param = new HashMap<String, String>();

        String volumeThreshold = param.get("volumethreshold");
        String errorThreshold = param.get("errorthreshold");
        String forceOpen = param.get("forceopen");
        String use = param.get("useable");
        String sleepWindow = param.get("sleepwindow");

        // Integer.valueOf throws NumberFormatException on non-numeric text, which ends the parse
        // with no bean returned.
        if (StringUtils.isNotBlank(errorThreshold)) {
            esbCircuitBreak.setErrorThreshold(Integer.valueOf(errorThreshold));
        }

        if (StringUtils.isNotBlank(volumeThreshold)) {
            esbCircuitBreak.setVolumeThreshold(Integer.valueOf(volumeThreshold));
        }

        if (StringUtils.isNotBlank(forceOpen)) {
            // Boolean.valueOf gives true only for "true", ignoring case; other non-blank text sets
            // false instead of leaving null.
            esbCircuitBreak.setForceOpen(Boolean.valueOf(forceOpen));
        }
        if (StringUtils.isNotBlank(use)) {
            esbCircuitBreak.setUseable(Boolean.valueOf(use));
        }

        // A present sleepwindow replaces the default: sleepwindow=2000 gives 2000, while a missing
        // key leaves 5000.
        if (StringUtils.isNotBlank(sleepWindow)) {
            esbCircuitBreak.setSleepWindow(Integer.valueOf(sleepWindow));
        }
        return esbCircuitBreak;
    }
}
