/*
 * Holds tracing settings, each starting from an inline default. The two valueOf factories read the
 * same keys, one from a parsed string and one from a URI object, and override a default only when
 * the value is non-empty. The scope list is checked first. When it names neither ALL nor the
 * caller's system code, the bean comes back with only the scope set and every other field at its
 * default. toGlobalKey returns a fixed key text.
 */
package cn.com.drabevia.asdk.core.configuration.bean;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SleuthConfigBean  extends BaseBean{

    /**
     * Passes source on to BaseBean; the URI factory passes null here.
     */
    public SleuthConfigBean(String source) {
        super(source);
    }

    /**全局 enabled 配置*/
    private boolean enabled = true;
    /**全局 traceid128 配置*/
    private boolean traceId128 = false;
    /**全局 supportsjoin 配置*/
    private boolean supportsJoin = true;
    /**全局 zipkin ip 配置*/
    private String ip;
    /**全局 zipkin port 配置*/
    private String port;
    /**全局 zipkin sampler 配置*/
    private String sampler = "never";
    /**全局 zipkin spanlogger 配置*/
    private String spanlogger = "nologger";
    /**全局 zipkin percentage 配置*/
    private  String percentage;
    /**全局 zipkin reporttype 配置*/
    private String reporttype = "http";
    /**全局 zipkin report 配置*/
    private boolean report = false;
    /**全局 kafka topic 配置*/
    private String kafka_topic = "zipkin";
    /**全局 kafka servers 配置*/
    private String kafka_servers;
    /**全局 scope 属性*/
    private List<String> scope;
    /**全局 reportName 属性*/
    private String reportName;



    /**
     * ip and port stay null unless supplied, because neither factory gives them a default.
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getSampler() {
        return sampler;
    }

    public void setSampler(String sampler) {
        this.sampler = sampler;
    }

    public String getSpanlogger() {
        return spanlogger;
    }

    public void setSpanlogger(String spanlogger) {
        this.spanlogger = spanlogger;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    public boolean isReport() {
        return report;
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isTraceId128() {
        return traceId128;
    }

    public void setTraceId128(boolean traceId128) {
        this.traceId128 = traceId128;
    }

    public boolean isSupportsJoin() {
        return supportsJoin;
    }

    public void setSupportsJoin(boolean supportsJoin) {
        this.supportsJoin = supportsJoin;
    }

    /**
     * Neither factory sets reportName, so it stays null unless setReportName is called.
     */
    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReporttype() {
        return reporttype;
    }

    public void setReporttype(String reporttype) {
        this.reporttype = reporttype;
    }

    public String getKafka_servers() {
        return kafka_servers;
    }

    public void setKafka_servers(String kafka_servers) {
        this.kafka_servers = kafka_servers;
    }

    public String getKafka_topic() {
        return kafka_topic;
    }

    public void setKafka_topic(String kafka_topic) {
        this.kafka_topic = kafka_topic;
    }

    /**
     * Reads keys with literal names such as traceid128 and kafka_topic. This factory never reads
     * an enabled key, so a bean built here always keeps enabled true.
     */
    public static SleuthConfigBean valueOf(String uri, String systemCode) {
        SleuthConfigBean sleuth = new SleuthConfigBean(uri);
        Map<String,String> param = null;
        // An empty uri skips the parser and behaves like a string with no keys, giving a bean full
        // of defaults.
        if(StringUtils.isEmpty(uri)){
            param = new HashMap<String, String>();
        }else{
            param = StringUtils.tobuildStringMap(uri);
        }

        String traceId        = param.get("traceid128");
        String supportsjoin   = param.get("supportsjoin");
        String report         = param.get("report");
        String sampler        = param.get("sampler");
        String spanlogger     = param.get("spanlogger");
        String zipkin_ip      = param.get("ip");
        String zipkin_port    = param.get("port");
        String percentage     = param.get("percentage");
        String reporttype     = param.get("reporttype");
        String kafka_topic    = param.get("kafka_topic");
        String kafka_servers  = param.get("kafka_servers");
        String scope  = param.get("scope");

        // Scope entries are split on commas without trimming, so "ALL, S1" yields " S1", which
        // does not match S1. Take scope "S1,S2" with systemCode "S3": the early return leaves
        // sampler "never", reporttype "http", report false and the other defaults in place.
        if (!StringUtils.isEmpty(scope)) {
            sleuth.setScope(scope.split(","));
            if(!sleuth.getScope().contains("ALL") && !sleuth.getScope().contains(systemCode)){
                return sleuth;
            }
        }

        // Boolean.valueOf yields true only for "true" in any letter case. A value such as "yes" or
        // "1" sets the flag to false rather than leaving the default.
        if(!StringUtils.isEmpty(traceId)){
            sleuth.setTraceId128(Boolean.valueOf(traceId));
        }
        if(!StringUtils.isEmpty(supportsjoin)){
            sleuth.setSupportsJoin(Boolean.valueOf(supportsjoin));
        }
        if(!StringUtils.isEmpty(report)){
            sleuth.setReport(Boolean.valueOf(report));
        }
        // Text values are stored without checking, so a value such as percentage=abc is kept as it
        // is for whoever reads it.
        if(!StringUtils.isEmpty(sampler)){
            sleuth.setSampler(sampler);
        }
        if(!StringUtils.isEmpty(spanlogger)){
            sleuth.setSpanlogger(spanlogger);
        }
        if(!StringUtils.isEmpty(zipkin_ip)){
            sleuth.setIp(zipkin_ip);
        }
        if(!StringUtils.isEmpty(zipkin_port)){
            sleuth.setPort(zipkin_port);
        }
        if(!StringUtils.isEmpty(percentage)){
            sleuth.setPercentage(percentage);
        }
        if(!StringUtils.isEmpty(reporttype)){
            sleuth.setReporttype(reporttype);
        }
        // kafka_topic defaults to "zipkin" and kafka_servers to null; both are read whatever
        // reporttype holds.
        if(!StringUtils.isEmpty(kafka_topic)){
            sleuth.setKafka_topic(kafka_topic);
        }
        if(!StringUtils.isEmpty(kafka_servers)){
            sleuth.setKafka_servers(kafka_servers);
        }
        // Returns the bean even when no key was applied; this factory never returns null.
        return sleuth;
    }

    /**
     * Same rules as the String variant, but keys come from Constants, sleuth.enable is read too,
     * and the source is null. uri must be non-null.
     */
    public static SleuthConfigBean valueOf(URI uri, String systemCode) {
        // Key names come from Constants rather than literals, so changing a constant changes which
        // URI parameter is read.
        SleuthConfigBean sleuth = new SleuthConfigBean(null);

        String enabled        = uri.getParameter(Constants.SLEUTH_ENABLE_KEY);
        String traceId        = uri.getParameter(Constants.SLEUTH_TRACEID128_KEY);
        String supportsjoin   = uri.getParameter(Constants.SLEUTH_SUPPORTSJOIN_KEY);
        String report         = uri.getParameter(Constants.SLEUTH_REPORT_KEY);
        String sampler        = uri.getParameter(Constants.SLEUTH_SAMPLER_KEY);
        String spanlogger     = uri.getParameter(Constants.SLEUTH_SPANLOGGER_KEY);
        String zipkin_ip      = uri.getParameter(Constants.SLEUTH_ZIPKIN_IP_KEY);
        String zipkin_port    = uri.getParameter(Constants.SLEUTH_ZIPKIN_PORT_KEY);
        String percentage     = uri.getParameter(Constants.SLEUTH_PERCENTAGE_KEY);
        String reporttype     = uri.getParameter(Constants.SLEUTH_REPORT_TYPE_KEY);
        String kafka_topic    = uri.getParameter(Constants.SLEUTH_KAFKA_TOPIC_KEY);
        String kafka_servers  = uri.getParameter(Constants.SLEUTH_KAFKA_SERVERS_KEY);
        String scope          = uri.getParameter(Constants.SLEUTH_SCOPE_KEY);
        // Applies the same scope rule as the string factory, before any other value, so an
        // out-of-scope system also keeps enabled true.
        if (!StringUtils.isEmpty(scope)) {
            sleuth.setScope(scope.split(","));
            if(!sleuth.getScope().contains("ALL") && !sleuth.getScope().contains(systemCode)){
                return sleuth;
            }
        }
        // Only this factory can switch enabled off; "false" or any text other than "true" disables
        // it.
        if(!StringUtils.isEmpty(enabled)){
            sleuth.setEnabled(Boolean.valueOf(enabled));
        }
        if(!StringUtils.isEmpty(traceId)){
            sleuth.setTraceId128(Boolean.valueOf(traceId));
        }
        if(!StringUtils.isEmpty(supportsjoin)){
            sleuth.setSupportsJoin(Boolean.valueOf(supportsjoin));
        }
        if(!StringUtils.isEmpty(report)){
            sleuth.setReport(Boolean.valueOf(report));
        }
        if(!StringUtils.isEmpty(sampler)){
            sleuth.setSampler(sampler);
        }
        if(!StringUtils.isEmpty(spanlogger)){
            sleuth.setSpanlogger(spanlogger);
        }
        if(!StringUtils.isEmpty(zipkin_ip)){
            sleuth.setIp(zipkin_ip);
        }
        if(!StringUtils.isEmpty(zipkin_port)){
            sleuth.setPort(zipkin_port);
        }
        if(!StringUtils.isEmpty(percentage)){
            sleuth.setPercentage(percentage);
        }
        if(!StringUtils.isEmpty(reporttype)){
            sleuth.setReporttype(reporttype);
        }
        if(!StringUtils.isEmpty(kafka_topic)){
            sleuth.setKafka_topic(kafka_topic);
        }
        if(!StringUtils.isEmpty(kafka_servers)){
            sleuth.setKafka_servers(kafka_servers);
        }

        return sleuth;
    }

    /**
     * Returns the fixed text globalSleuth, whatever any bean contains.
     */
    public static String toGlobalKey() {
        return "globalSleuth";
    }

    @Override
    public String toString() {
        // Lists every field including scope and reportName, so the output shows which values a
        // factory applied.
        return "SleuthConfigBean{" +
                "scope=" + scope +
                "'enabled=" + enabled +
                ", traceId128=" + traceId128 +
                ", supportsJoin=" + supportsJoin +
                ", ip='" + ip + '\'' +
                ", port='" + port + '\'' +
                ", sampler='" + sampler + '\'' +
                ", spanlogger='" + spanlogger + '\'' +
                ", percentage='" + percentage + '\'' +
                ", reporttype='" + reporttype + '\'' +
                ", report=" + report +
                ", kafka_topic='" + kafka_topic + '\'' +
                ", kafka_servers='" + kafka_servers + '\'' +
                ", reportName='" + reportName + '\'' +
                '}';
    }

    public List<String> getScope() {
        return scope;
    }

    /**
     * Arrays.asList wraps the array in a fixed-size list, so calling add or remove on the list
     * from getScope throws UnsupportedOperationException. A call with no arguments gives an empty
     * list.
     */
    public void setScope(String... strings) {
        this.scope =  Arrays.asList(strings);
    }
}
