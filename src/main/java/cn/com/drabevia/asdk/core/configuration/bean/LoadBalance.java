/*
 * Parses a load-balancing setting from a configuration string: the loadbalance key picks the
 * strategy name, and the whole parsed parameter map is kept for strategy-specific options.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/***
 * 负载均衡
 */
public class LoadBalance extends BaseBean {
    private String name;
    /**
     * Held in this class's own field through the overridden accessors; valueOf stores the full
     * parsed map here, including the loadbalance key itself.
     */
    private Map<String, String> paraments;


    private LoadBalance(String source) {
        super(source);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Map<String, String> getParaments() {
        return paraments;
    }

    @Override
    public void setParaments(Map<String, String> paraments) {
        this.paraments = paraments;
    }

    /**
     * Never returns null; a blank or missing loadbalance value falls back to the name "default".
     */
    public static LoadBalance valueOf(String uri) {
        LoadBalance balance = new LoadBalance(uri);
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        if (param == null) {
            param = new HashMap<String, String>();
        }
        String name = param.get("loadbalance");
        if (StringUtils.isBlank(name))
            name = "default";
        balance.setName(name);
        balance.setParaments(param);
        return balance;
    }


}
