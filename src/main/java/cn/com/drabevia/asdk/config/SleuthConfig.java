/*
 * Carries tracing settings: a Zipkin ip and port, sampler, span logger, sampling percentage,
 * report type, Kafka topic and servers, and several on/off flags. The valueOf factory parses a
 * string through StringUtils.tobuildStringMap and copies each recognised non-empty entry onto a
 * fresh instance, so keys absent from the string keep the field defaults. Setters return this for
 * chaining. Several getters carry a @Parameter key with a def value, but that value is never
 * written into the field, so those getters return null until a setter or valueOf fills them.
 */
package cn.com.drabevia.asdk.config;

import cn.com.drabevia.asdk.common.Constants;
import cn.com.drabevia.asdk.common.annotation.Parameter;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Does not extend AbstractConfig, unlike SSLConfig, ScenariosConfig and BalanceConfig.
 */
public class SleuthConfig {
    /**
     * On a new instance enabled and supportsJoin start true, and traceId128 and report start
     * false.
     */
    private boolean enabled = true;
    private boolean traceId128 = false;
    private boolean supportsJoin = true;
    private String ip;
    private String port;
    private String sampler;
    private String spanlogger;
    private String percentage;
    private String reporttype;

    private boolean report = false;
    private String kafka_topic;
    private String kafka_servers;
    /**
     * valueOf never reads enabled or reportName, so only their setters change them.
     */
    private String reportName;

    @Parameter(key = Constants.PARAMETERS.SLEUTH_ZIPKIN_IP_KEY, def = "localhost")
    public String getIp() {
        return ip;
    }

    public SleuthConfig setIp(String ip) {
        this.ip = ip;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_ZIPKIN_PORT_KEY, def = "9411")
    public String getPort() {
        return port;
    }

    public SleuthConfig setPort(String port) {
        this.port = port;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_SAMPLER_KEY, def = "never")
    public String getSampler() {
        return sampler;
    }

    public SleuthConfig setSampler(String sampler) {
        this.sampler = sampler;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_SPANLOGGER_KEY, def = "nologger")
    public String getSpanlogger() {
        return spanlogger;
    }

    public SleuthConfig setSpanlogger(String spanlogger) {
        this.spanlogger = spanlogger;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_PERCENTAGE_KEY, def = "1.0")
    public String getPercentage() {
        return percentage;
    }

    public SleuthConfig setPercentage(String percentage) {
        this.percentage = percentage;
        return this;
    }

    public boolean isReport() {
        return report;
    }

    public SleuthConfig setReport(boolean report) {
        this.report = report;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_ENABLE_KEY)
    public boolean isEnabled() {
        return enabled;
    }

    public SleuthConfig setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isTraceId128() {
        return traceId128;
    }

    public SleuthConfig setTraceId128(boolean traceId128) {
        this.traceId128 = traceId128;
        return this;
    }

    public boolean isSupportsJoin() {
        return supportsJoin;
    }

    public SleuthConfig setSupportsJoin(boolean supportsJoin) {
        this.supportsJoin = supportsJoin;
        return this;
    }

    public String getReportName() {
        return reportName;
    }

    public SleuthConfig setReportName(String reportName) {
        this.reportName = reportName;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_REPORT_TYPE_KEY, def = "http")
    public String getReporttype() {
        return reporttype;
    }

    public SleuthConfig setReporttype(String reporttype) {
        this.reporttype = reporttype;
        return this;
    }

    public String getKafka_servers() {
        return kafka_servers;
    }

    public SleuthConfig setKafka_servers(String kafka_servers) {
        this.kafka_servers = kafka_servers;
        return this;
    }

    @Parameter(key = Constants.PARAMETERS.SLEUTH_KAFKA_TOPIC_KEY, def = "zipkin")
    public String getKafka_topic() {
        return kafka_topic;
    }

    public SleuthConfig setKafka_topic(String kafka_topic) {
        this.kafka_topic = kafka_topic;
        return this;
    }

    /**
     * Builds a new config on every call, so the returned object shares no state with the results
     * of other calls.
     */
    public static SleuthConfig valueOf(String uri) {
        SleuthConfig sleuth = new SleuthConfig();
        Map<String, String> param = StringUtils.tobuildStringMap(uri);
        // A null map from the parser is swapped for an empty one, so the result is then an
        // all-default config instead of a failure on the lookups below.
        if (param == null) {
            param = new HashMap<String, String>();
        }
        // Keys are matched exactly as written here, for example traceid128 and supportsjoin in
        // lower case.
        String traceId = param.get("traceid128");
        String supportsjoin = param.get("supportsjoin");
        String report = param.get("report");
        String sampler = param.get("sampler");
        String spanlogger = param.get("spanlogger");

        String zipkin_ip = param.get("ip");
        String zipkin_port = param.get("port");
        String percentage = param.get("percentage");
        String reporttype = param.get("reporttype");
        String kafka_topic = param.get("kafka_topic");
        String kafka_servers = param.get("kafka_servers");


        // Boolean.valueOf yields true only for "true" in any letter case, so a value of yes sets
        // the flag to false instead of leaving the default.
        if (!StringUtils.isEmpty(traceId)) {
            sleuth.setTraceId128(Boolean.valueOf(traceId));
        }
        if (!StringUtils.isEmpty(supportsjoin)) {
            sleuth.setSupportsJoin(Boolean.valueOf(supportsjoin));
        }
        if (!StringUtils.isEmpty(report)) {
            sleuth.setReport(Boolean.valueOf(report));
        }
        if (!StringUtils.isEmpty(sampler)) {
            sleuth.setSampler(sampler);
        }
        if (!StringUtils.isEmpty(sampler)) {
            sleuth.setSampler(sampler);
        }
        if (!StringUtils.isEmpty(spanlogger)) {
            sleuth.setSpanlogger(spanlogger);
        }
        // Values that StringUtils.isEmpty rejects leave the field unchanged; other strings are
        // stored as given, so a port of abc or a percentage of 2 is kept.
        if (!StringUtils.isEmpty(zipkin_ip)) {
            sleuth.setIp(zipkin_ip);
        }
        if (!StringUtils.isEmpty(zipkin_port)) {
            sleuth.setPort(zipkin_port);
        }
        if (!StringUtils.isEmpty(percentage)) {
            sleuth.setPercentage(percentage);
        }
        if (!StringUtils.isEmpty(reporttype)) {
            sleuth.setReporttype(reporttype);
        }
        if (!StringUtils.isEmpty(kafka_topic)) {
            sleuth.setKafka_topic(kafka_topic);
        }
        // The getter for this field has no @Parameter key, unlike kafka_topic.
        if (!StringUtils.isEmpty(kafka_servers)) {
            sleuth.setKafka_servers(kafka_servers);
        }
        return sleuth;
    }



}
