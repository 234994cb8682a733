/*
 * Consumer relation entry parsed from a key-value source: which system may call which service code
 * and version, and whether the entry is usable. valueOf is the parser; the accessors only hold the
 * fields.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ConsumerRelation extends BaseBean {
    private String systemCode;
    private String serviceCode;
    private String serviceVersion;
    /**
     * Defaults to false and stays false when the source has no useable value.
     */
    private boolean usable;

    public ConsumerRelation(String source) {
        super(source);
    }



    public static final ConsumerRelation valueOf(String source) {
        Map<String, String> propertyValues = StringUtils.tobuildStringMap(source);

        if (propertyValues == null)
            propertyValues = new HashMap<>();

        ConsumerRelation relation = new ConsumerRelation(source);
        String systemCode = propertyValues.get("systemcode");
        String serviceCode = propertyValues.get("servicecode");
        String serviceVersion = propertyValues.get("serviceversion");
        String usable = propertyValues.get("useable");

        // Values are copied as found, so a missing key leaves the field null; no defaults apply.
        relation.systemCode = systemCode;
        relation.serviceCode = serviceCode;
        relation.serviceVersion = serviceVersion;
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" leaves usable
        // false.
        if (StringUtils.hasText(usable))
            relation.usable = Boolean.parseBoolean(usable);
        return relation;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }
}
