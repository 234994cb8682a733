/*
 * Circuit-breaker rule parsed from a key-value source string. It names the calling service and
 * version, a target service and version, and optionally a target scene and version, plus
 * thresholds, a force-open flag, a usable flag and a sleep window. valueOf builds an instance and
 * replaces defaults only with non-blank values. The two match methods let a caller pick out either
 * service-level rules, which have no target scene, or scene-level rules for a given target.
 * toSystemKey builds the key for a system's circuit-breaker entries.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class Circuitbreak extends BaseBean {
    public Circuitbreak(String source) {
        super(source);
    }

    // 本身信息
    private String service;
    /**
     * Each version field defaults to "1.0.0", so a source without a version still matches calls
     * for version 1.0.0.
     */
    private String version = "1.0.0";

    // 目标服务
    private String targetService;
    private String targetServiceVersion = "1.0.0";

    // 目标场景,场景没有默认是整体策略
    private String targetScene;
    private String targetSceneVersion = "1.0.0";

    // 控制参数
    private Integer volumeThreshold;
    private Integer errorThreshold;
    private Boolean forceOpen;
    private Boolean useable;
    /**
     * Unlike EsbCircuitBreak, there is no default here; this stays null unless the source gives
     * sleepwindow.
     */
    private Integer sleepWindow;


    public Integer getSleepWindow() {
        return sleepWindow;
    }

    public void setSleepWindow(Integer sleepWindow) {
        this.sleepWindow = sleepWindow;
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

    public String getTargetService() {
        return targetService;
    }

    public void setTargetService(String targetService) {
        this.targetService = targetService;
    }

    public String getTargetServiceVersion() {
        return targetServiceVersion;
    }

    public void setTargetServiceVersion(String targetServiceVersion) {
        this.targetServiceVersion = targetServiceVersion;
    }

    public String getTargetScene() {
        return targetScene;
    }

    public void setTargetScene(String targetScene) {
        this.targetScene = targetScene;
    }

    public String getTargetSceneVersion() {
        return targetSceneVersion;
    }

    public void setTargetSceneVersion(String targetSceneVersion) {
        this.targetSceneVersion = targetSceneVersion;
    }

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

    /**
     * The bean's source is the input string itself. The parsed map is not passed to setParaments,
     * so getParaments returns null for beans built here.
     */
    public static Circuitbreak valueOf(String uri) {
        Circuitbreak circuitbreak = new Circuitbreak(uri);

        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        // A null map from parsing is treated as empty, which gives a bean with only its defaults.
        if (param == null)
            param = new HashMap<String, String>();

        // Keys are looked up by exact lower-case names, e.g. targetservice for the targetService
        // field.
        String service = param.get("service");
        String version = param.get("version");
        String targetService = param.get("targetservice");
        String targetServiceVersion = param.get("targetserviceversion");
        String targetScene = param.get("targetscene");
        String targetSceneVersion = param.get("targetsceneversion");
        String volumeThreshold = param.get("volumethreshold");
        String errorThreshold = param.get("errorthreshold");
        String forceOpen = param.get("forceopen");
        String useable = param.get("useable");
        String sleepWindow = param.get("sleepwindow");

        // Blank values are skipped so the field keeps its default, which for the version fields is
        // "1.0.0".
        if (StringUtils.isNotBlank(service)) {
            circuitbreak.setService(service);
        }
        if (StringUtils.isNotBlank(version)) {
            circuitbreak.setVersion(version);
        }
        if (StringUtils.isNotBlank(targetService)) {
            circuitbreak.setTargetService(targetService);
        }
        if (StringUtils.isNotBlank(targetServiceVersion)) {
            circuitbreak.setTargetServiceVersion(targetServiceVersion);
        }
        if (StringUtils.isNotBlank(targetScene)) {
            circuitbreak.setTargetScene(targetScene);
        }
        if (StringUtils.isNotBlank(targetSceneVersion)) {
            circuitbreak.setTargetSceneVersion(targetSceneVersion);
        }
        if (StringUtils.isNotBlank(volumeThreshold)) {
            // Integer.valueOf throws NumberFormatException for non-numeric text, so a bad
            // threshold makes the whole parse fail.
            Integer volume = Integer.valueOf(volumeThreshold);
            circuitbreak.setVolumeThreshold(volume);
        }
        if (StringUtils.isNotBlank(errorThreshold)) {
            Integer error = Integer.valueOf(errorThreshold);
            circuitbreak.setErrorThreshold(error);
        }
        if (StringUtils.isNotBlank(forceOpen)) {
            // Boolean.valueOf gives true only for "true" in any case; any other non-blank text,
            // such as "yes", sets false.
            Boolean force = Boolean.valueOf(forceOpen);
            circuitbreak.setForceOpen(force);
        }
        if (StringUtils.isNotBlank(useable)) {
            Boolean usea = Boolean.valueOf(useable);
            circuitbreak.setUseable(usea);
        }

        if (StringUtils.isNotBlank(service)) {
            circuitbreak.setService(service);
        }

        if (StringUtils.isNotBlank(sleepWindow)) {
            circuitbreak.setSleepWindow(Integer.valueOf(sleepWindow));
        }
        return circuitbreak;
    }

    public static String toSystemKey(String systemCode) {
        return StringUtils.concat(systemCode, "/","circuitbreakers");
    }

    /**
     * @desc: 判断是否是服务熔断策略
     * @param targetService
     * @param targetVersion
     * @return boolean
     **/
    public boolean getServiceCircuitbreaker(String targetService, String targetVersion) {
        // A rule with any target scene is scene-level and never counts as a service rule, even
        // when service and version match.
        if (targetScene != null) {
            return false;
        }

        if (this.targetService == null) {
            return false;
        }
        // This can only be null if a setter cleared the default "1.0.0".
        if (targetServiceVersion == null) {
            return false;
        }
        // For example, a rule with targetService "A", the default version and no scene returns
        // true for ("A", "1.0.0") and false for ("A", "2.0.0").
        if (this.targetService.equals(targetService) && targetServiceVersion.equals(targetVersion)) {
            return true;
        }

        return false;
    }

    /**
     * 判断是否是场景熔断策略
     * 
     * @param targetService
     * @param targetVersion
     * @param targetScene
     * @param targetSceneVersion
     * @return
     */
    public boolean getSceneCircuitbreaker(String targetService, String targetVersion,
            String targetScene, String targetSceneVersion) {
        // The reverse of getServiceCircuitbreaker: only rules that have a target scene qualify.
        if (this.targetScene == null) {
            return false;
        }
        if (this.targetService == null) {
            return false;
        }
        if (targetServiceVersion == null) {
            return false;
        }
        // All four parts must match exactly. The rule's own fields are the receivers, so null
        // arguments simply give false.
        if (this.targetService.equals(targetService) && targetServiceVersion.equals(targetVersion)
                && this.targetScene.equals(targetScene)
                && this.targetSceneVersion.equals(targetSceneVersion)) {
            return true;
        }

        return false;
    }
}
