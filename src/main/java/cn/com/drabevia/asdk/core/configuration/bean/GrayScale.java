/*
 * Parses a grayscale-release rule from a configuration string into a service code, a version, an
 * on/off flag, a type and a map from version to traffic share. valueOf reads the key/value pairs
 * through StringUtils.tobuildStringMap. It returns null for rules that lack a service code or
 * version. It passes any flowallot text to getFlowAllot, which fills the new instance's map in
 * place.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 灰度
 */
public class GrayScale  extends  BaseBean{
    /**
     * servicecode		k1/,servicecode,是/servicename灰度服务
     * serviceversion	k1/,serviceversion服务版本号
     * usable			k1/,灰度使用 true使用,false 不使用
     * flowAllot		k1/,类似:[V1.0.0=0.5],[V1.0.2=0.5]
     */
    private static String SERVICE_CODE = "servicecode";
    private static String SERVICE_VERSION = "serviceversion";
    private static String USABLE = "usable";
    private static String FLOWALLOT = "flowallot";
    private static String TYPE = "type";

    private String serviceCode;
    private String serviceVersion;
    private boolean usable;

    public String getServiceVersion(){
     return this.serviceVersion;
    }

    public void setServiceVersion(String serviceVersion){
        this.serviceVersion = serviceVersion;
    }

    public boolean getUsable(){
        return this.usable;
    }

    public void setUsable(boolean usable){
        this.usable = usable;
    }

    public GrayScale(String source) {
        super(source);
    }
    /**
     * Stays "percentage" unless valueOf finds a non-empty type value, because setType ignores null
     * or empty input.
     */
    private String type="percentage";

    /**
     * Maps a version label to its share, with both kept as raw strings; getFlowAllot fills it,
     * e.g. V1.0.0 to "0.5".
     */
    private Map<String,String> list=new HashMap<String,String>();
    /**
     * Returns null when servicecode or serviceversion is empty. A missing or empty usable becomes
     * false, and so does any usable text other than true, ignoring case.
     */
    public static GrayScale valueOf(String uri){
        GrayScale grayScale=new GrayScale(uri);
        // A null result is replaced with an empty map, so the lookups below yield null and the
        // rule is rejected rather than failing.
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if (param==null){
            param=new HashMap<String, String>();
        }
        String serviceCode=param.get(SERVICE_CODE);
        String serviceVersion=param.get(SERVICE_VERSION);
        String usable=param.get(USABLE);
        String flowAllot=param.get(FLOWALLOT);
        String type=param.get(TYPE);
        if(StringUtils.isEmpty(serviceCode) || StringUtils.isEmpty(serviceVersion)){
            return null;
        }
        grayScale.setServiceCode(serviceCode);
        grayScale.setServiceVersion(serviceVersion);
        grayScale.setUsable(StringUtils.isEmpty(usable)?false:Boolean.valueOf(usable));
        grayScale.setType(type);
        if(StringUtils.isNotEmpty(flowAllot)){
            // Writes straight into the map held by the new instance, so no setList call is needed
            // afterwards.
            getFlowAllot(grayScale.getList(),flowAllot);
        }
        return grayScale;
    }

    /**
     * Splits on commas, strips brackets and keeps only entries with exactly one equals sign.
     * Example: "[V1.0.0=0.5],[V1.0.2=0.5]" gives V1.0.0 to 0.5 and V1.0.2 to 0.5. "a=b=c" is
     * skipped, and a repeated key keeps its last value.
     */
    private static void getFlowAllot(Map<String, String> list, String flowAllotValue) {
        String []values=flowAllotValue.split(",");
        for (String string : values) {
            // Trimming happens only inside these branches, so an entry without brackets keeps its
            // surrounding spaces in both key and value.
            if(string.trim().contains("[")){
                string=string.replace('[', ' ').trim();
            }
            if(string.trim().contains("]")){
                string=string.replace(']', ' ').trim();
            }
            String[] valuess = string.split("=");
            if (valuess.length==2){
                list.put(valuess[0], valuess[1]);
            }
        }
    }


    public Map<String, String> getList() {
        return list;
    }

    public void setList(Map<String, String> list) {
        this.list = list;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        if (StringUtils.isNotEmpty(type)){
            this.type = type;
        }
    }

    public String getServiceCode() {
        return serviceCode;
    }
    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

}
