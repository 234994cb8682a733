/*
 * Parses an organisation-based traffic split rule from a configuration string: an organisation
 * code bound to a service code and version, with an on/off flag. valueOf returns null unless both
 * orgcode and servicecode are non-empty. toString renders all four fields as labelled text.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 机构分流
 */
public class OrgFlow  extends  BaseBean{
    private static String SERVICE_CODE = "servicecode";
    private static String SERVICE_VERSION = "serviceversion";
    private static String USABLE = "usable";
    private static String ORG_CODE = "orgcode";

    private boolean usable;

    private String orgCode;

    private String serviceCode;

    private String serviceVersion;

    public OrgFlow(String source) {
        super(source);
    }

    public boolean isUsable() {
        return usable;
    }

    public void setUsable(boolean usable) {
        this.usable = usable;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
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

    /**
     * serviceversion is optional and may stay null. usable is false when it is missing, empty or
     * any text other than true, ignoring case.
     */
    public static OrgFlow valueOf(String uri){
        OrgFlow orgFlow=new OrgFlow(uri);
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        // A null map is swapped for an empty one, so the lookups return null and the empty checks
        // reject the rule.
        if (param==null){
            param=new HashMap<String, String>();
        }
        String serviceCode=param.get(SERVICE_CODE);
        String serviceVersion=param.get(SERVICE_VERSION);
        String usable=param.get(USABLE);
        String orgCode=param.get(ORG_CODE);

        if(StringUtils.isEmpty(orgCode) || StringUtils.isEmpty(serviceCode)){
            return null;
        }
        orgFlow.setServiceCode(serviceCode);
        orgFlow.setServiceVersion(serviceVersion);
        orgFlow.setUsable(StringUtils.isEmpty(usable)?false:Boolean.valueOf(usable));
        orgFlow.setOrgCode(orgCode);
        return orgFlow;
    }


    @Override
    public String toString(){
        // Example output: "serviceCode is :svcA ,usable is :true ,orgCode is :0101 ,serviceVersion
        // is :1.0.0 !".
        StringBuilder sb = new StringBuilder();
        sb.append("serviceCode is :");
        sb.append(serviceCode);
        sb.append(" ,");

        sb.append("usable is :");
        sb.append(usable);
        sb.append(" ,");
        sb.append("orgCode is :");
        sb.append(orgCode);
        sb.append(" ,");
        sb.append("serviceVersion is :");
        sb.append(serviceVersion);
        sb.append(" !");
        return sb.toString();
    }
}
