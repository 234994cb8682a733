/*
 * Switch entry parsed from a key-value source, holding a switch mode and a usable flag.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class ConsumerRelationSwitch extends BaseBean {
    private String switchs;
    private boolean usable;

    public ConsumerRelationSwitch(String source) {
        super(source);
    }

    public static final ConsumerRelationSwitch valueOf(String source) {
        Map<String, String> propertyValues = StringUtils.tobuildStringMap(source);
        if (propertyValues == null)
            propertyValues = new HashMap<>();
        ConsumerRelationSwitch relationSwitch = new ConsumerRelationSwitch(source);
        String switchs = propertyValues.get("switch");
        String usable = propertyValues.get("useable");

        // switchs stays null when the source has no switch key, and then isWhite is false.
        relationSwitch.switchs = switchs;
        // usable stays false unless useable is present and equals "true", ignoring case.
        if (StringUtils.hasText(usable))
            relationSwitch.usable = Boolean.parseBoolean(usable);
        return relationSwitch;
    }


    public boolean isWhite() {
        // The match is exact and case-sensitive, so "White" does not count as white.
        return "white".equals(switchs);
    }


    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }
}
