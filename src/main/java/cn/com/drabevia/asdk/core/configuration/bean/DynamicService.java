package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;

/**
 * A service and version that a provider system registers on demand, parsed from
 * "dynamicservice://servicecode=M0002&serviceversion=1.0.0&useable=true". The version defaults to
 * 1.0.0; the entry is usable only when useable is "true". Equal by service and version.
 */
public class DynamicService extends BaseBean {
    private String service;
    private String version = "1.0.0";
    private boolean usable;

    public DynamicService(String source) {
        super(source);
    }

    /**
     * Null when the source has no service code.
     */
    public static DynamicService valueOf(String uri) {
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if (param == null || StringUtils.isBlank(param.get("servicecode"))) {
            return null;
        }
        DynamicService dynamicService = new DynamicService(uri);
        dynamicService.service = param.get("servicecode");
        if (StringUtils.isNotBlank(param.get("serviceversion"))) {
            dynamicService.version = param.get("serviceversion");
        }
        dynamicService.usable = Boolean.parseBoolean(param.get("useable"));
        return dynamicService;
    }

    public String getService() {
        return service;
    }

    public String getVersion() {
        return version;
    }

    public boolean isUsable() {
        return usable;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DynamicService)) {
            return false;
        }
        DynamicService other = (DynamicService) o;
        return service.equals(other.service) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return 31 * service.hashCode() + version.hashCode();
    }
}
