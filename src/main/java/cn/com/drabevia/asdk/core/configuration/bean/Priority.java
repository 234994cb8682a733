/*
 * Parses a priority rule from a configuration string into four float thresholds, documented as the
 * high and medium bounds of processor usage, plus an on/off flag. The parsed map is kept on the
 * instance.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 优先级
 * hhighlevel:处理器资源高级使用率的最高值
 * hlowlevel:处理器资源高级使用率的最低值
 * mhighlevel:处理器资源中级使用率的最高值
 * mlowlevel:处理器资源中级使用率的最低值
 * useable：是否可用
 */
public class Priority extends BaseBean {
    private boolean useable;
    private float hhighlevel;
    private float hlowlevel;
    private float mhighlevel;
    private float mlowlevel;

    private Priority(String source) {
        super(source);
    }

    public boolean isUseable() {
        return useable;
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }

    public float getHhighlevel() {
        return hhighlevel;
    }

    public void setHhighlevel(float hhighlevel) {
        this.hhighlevel = hhighlevel;
    }

    public float getHlowlevel() {
        return hlowlevel;
    }

    public void setHlowlevel(float hlowlevel) {
        this.hlowlevel = hlowlevel;
    }

    public float getMhighlevel() {
        return mhighlevel;
    }

    public void setMhighlevel(float mhighlevel) {
        this.mhighlevel = mhighlevel;
    }

    public float getMlowlevel() {
        return mlowlevel;
    }

    public void setMlowlevel(float mlowlevel) {
        this.mlowlevel = mlowlevel;
    }

    /**
     * Each of hhighlevel, hlowlevel, mhighlevel and mlowlevel must be present and numeric.
     * Float.parseFloat throws NullPointerException for a missing key and NumberFormatException for
     * bad text, and neither is caught here. For example, hhighlevel=0.9 gives 0.9f.
     */
    public static Priority valueOf(String uri) {
        Priority priority = new Priority(uri);
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        // This fallback supplies no defaults; a null map just turns into the missing-key exception
        // from parseFloat.
        if (param == null) {
            param = new HashMap<String, String>();
        }
        float hhighlevel = Float.parseFloat(param.get("hhighlevel"));
        float hlowlevel = Float.parseFloat(param.get("hlowlevel"));
        float mhighlevel = Float.parseFloat(param.get("mhighlevel"));
        float mlowlevel = Float.parseFloat(param.get("mlowlevel"));
        // parseBoolean accepts null and gives false, so useable alone may be left out.
        boolean useable = Boolean.parseBoolean(param.get("useable"));
        // No ordering between the four levels is checked, so a low bound above its high bound is
        // stored as given.
        priority.setHhighlevel(hhighlevel);
        priority.setHlowlevel(hlowlevel);
        priority.setMhighlevel(mhighlevel);
        priority.setMlowlevel(mlowlevel);
        priority.setUseable(useable);
        priority.setParaments(param);
        return priority;
    }
}
