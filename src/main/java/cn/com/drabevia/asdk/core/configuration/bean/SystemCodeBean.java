/*
 * Represents one system code paired with a scenario code and version, in the text form
 * code/scenario/version. valueOf expands a property string whose systemcode holds several codes
 * into one bean per code. getSystemCodeBean parses the slash form back into a bean, and toString
 * produces that slash form and caches it.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemCodeBean extends BaseBean {
    private SystemCodeBean(String source) {
        super(source);
    }

    /**
     * scenarios代码
     */
    private String scenarioscode;
    /**
     * scenariosversion,默认为1.0.0
     */
    private String scenariosversion;
    /**
     * 系统代码
     */
    private String systemcode;

    private String toString;



    public static List<SystemCodeBean> valueOf(String properties) {
        List<SystemCodeBean> list = new ArrayList<>();
        Map<String,String> param = StringUtils.tobuildStringMap(properties);
        String systemCode = param.get("systemcode");
        String scenarioscode = param.get("scenarioscode");
        // Only a null value returns the empty list. A systemcode of empty text still yields one
        // bean, because splitting empty text gives one empty entry.
        if(systemCode==null || scenarioscode==null) {
        	return list;
        }
        String scenariosversion = param.get("scenariosversion");
        if(StringUtils.isBlank(scenariosversion)){
            scenariosversion = "1.0.0";
        }
        // For systemcode "[A,B]", scenarioscode "X" and no version, this strips the brackets and
        // the loop builds A/X/1.0.0 and B/X/1.0.0. Entries are not trimmed, so "A, B" gives " B".
        if(systemCode.startsWith("[")&&systemCode.endsWith("]")) {
        	systemCode= systemCode.substring(1, systemCode.length()-1);
        }
        String[] syscode = systemCode.split(",");
        for(String code:syscode) {
        	SystemCodeBean bean = new SystemCodeBean(code);
            bean.setSystemcode(code);
            bean.setScenarioscode(scenarioscode);
            bean.setScenariosversion(scenariosversion);
            list.add(bean);
        }
        return list;
    }

    public static SystemCodeBean getSystemCodeBean(String systemCode) {
        SystemCodeBean bean = new SystemCodeBean(systemCode);
        String[] prop =systemCode.split("/");
        // split drops trailing empty parts, so "A/X/" has two parts and returns null. Parts after
        // the third are ignored, so "A/X/1.0.0/extra" still parses.
        if(prop==null || prop.length<3) {
        	return null;
        }
        bean.setSystemcode(prop[0]);
        bean.setScenarioscode(prop[1]);
        bean.setScenariosversion(prop[2]);
        return bean;
    }

    public String getScenarioscode() {
        return scenarioscode;
    }

    public void setScenarioscode(String scenarioscode) {
        this.scenarioscode = scenarioscode;
    }

    public String getScenariosversion() {
        return scenariosversion;
    }

    public void setScenariosversion(String scenariosversion) {
        this.scenariosversion = scenariosversion;
    }

    public String getSystemcode() {
        return systemcode;
    }

    public void setSystemcode(String systemcode) {
        this.systemcode = systemcode;
    }

    @Override
    public String toString() {
        // The text is built once, on the first call; setter calls made afterwards do not change
        // what toString returns.
        if(toString!=null) {
            return toString;
        }
        StringBuilder builder=new StringBuilder();
        builder.append(systemcode);
        builder.append("/");
        builder.append(scenarioscode);
        builder.append("/");
        builder.append(scenariosversion);
        this.toString=builder.toString();
        return toString;
    }
}
