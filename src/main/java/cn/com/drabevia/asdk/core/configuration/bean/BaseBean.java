/*
 * Common base for the configuration beans. It holds the raw source string each bean was built from
 * and an optional parameter map, which stays null until setParaments is called.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import java.util.Map;

abstract class BaseBean {
    private Map<String, String> paraments;
    private String source;

    public BaseBean(String source) {
        this.source = source;
    }

    public Map<String, String> getParaments() {
        return paraments;
    }

    public void setParaments(Map<String, String> paraments) {
        this.paraments = paraments;
    }

    public String getSource() {
        return source;
    }
}
