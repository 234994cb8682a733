/*
 * Reads a system's useable flag from a protocol property string and hands the parsed map to
 * setParaments.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Map;

public class SystemBean extends BaseBean {
    private SystemBean(String source) {
        super(source);
    }
    /**
     * 注册协议上对应字段useable配置为true时,认定该系统是可用的,
     * 未配置时认定不可用
     */
    private boolean useable;

    public static SystemBean valueOf(String systemProperties){
        SystemBean bean = new SystemBean(systemProperties);
        Map<String ,String> map = StringUtils.tobuildStringMap(systemProperties);
        String useableString = map.get("useable");
        // Starts false, so an absent or blank useable means not usable. Only "true" in any letter
        // case turns it on, and "yes" stays false.
        boolean useable = false;
        if(!StringUtils.isBlank(useableString)){
            try {
                useable = Boolean.valueOf(useableString);
            }catch(Exception ex) {
            	useable = false;
            }
        }
        bean.setUseable(useable);
        bean.setParaments(map);
        return bean;
    }

    public boolean isUseable() {
        return useable;
    }

    public void setUseable(boolean useable) {
        this.useable = useable;
    }
}
