/*
 * Gathers tracing settings and writes each one into a single SleuthConfig created with the adapter
 * and returned by target(). Each setter first stores the value in the adapter's own field and then
 * forwards it, and each getter reads that field, so the two copies match only while changes go
 * through this adapter. Setters can be called in any order, since each takes effect on the
 * SleuthConfig immediately.
 */
package cn.com.drabevia.asdk.config.rule.adapter;

import cn.com.drabevia.asdk.config.SleuthConfig;

public class SleuthConfigAdapter implements Adapter<SleuthConfig> {

	private final SleuthConfig target = new SleuthConfig();

	private boolean enabled;

	private boolean traceId128;

	private boolean supportsJoin;

	private String ip;// 服务器地址信息

	private String port;// 服务器端口

	private String sampler;// 采样百分比方式

	private String spanlogger;// span收集方式

	private String percentage;// 采样日志采样百分比

	private String reporttype;// 采样日志发送方式

	private boolean report;
	
	private String kafka_topic;
	
	private String kafka_servers;

	/**
	 * Reads the adapter's field, which stays false until setEnabled is called, even if the
	 * SleuthConfig was changed through target().
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		target.setEnabled(enabled);
	}

	public boolean isTraceId128() {
		return traceId128;
	}

	public void setTraceId128(boolean traceId128) {
		this.traceId128 = traceId128;
		target.setTraceId128(traceId128);
	}

	public boolean isSupportsJoin() {
		return supportsJoin;
	}

	public void setSupportsJoin(boolean supportsJoin) {
		this.supportsJoin = supportsJoin;
		target.setSupportsJoin(supportsJoin);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
		target.setIp(ip);
	}

	public String getPort() {
		return port;
	}

	/**
	 * The port is taken as a String and passed on unchanged; no parsing or range check happens
	 * here.
	 */
	public void setPort(String port) {
		this.port = port;
		target.setPort(port);
	}

	public String getSampler() {
		return sampler;
	}

	public void setSampler(String sampler) {
		this.sampler = sampler;
		target.setSampler(sampler);
	}

	public String getSpanlogger() {
		return spanlogger;
	}

	public void setSpanlogger(String spanlogger) {
		this.spanlogger = spanlogger;
		target.setSpanlogger(spanlogger);
	}

	public String getPercentage() {
		return percentage;
	}

	/**
	 * The sampling percentage is also a String and is forwarded as given, with no conversion or
	 * validation in this adapter.
	 */
	public void setPercentage(String percentage) {
		this.percentage = percentage;
		target.setPercentage(percentage);
	}

	public String getReporttype() {
		return reporttype;
	}

	public void setReporttype(String reporttype) {
		this.reporttype = reporttype;
		target.setReporttype(reporttype);
	}

	public boolean isReport() {
		return report;
	}

	public void setReport(boolean report) {
		this.report = report;
		target.setReport(report);
	}

	public String getKafka_topic() {
		return kafka_topic;
	}

	public void setKafka_topic(String kafka_topic) {
		this.kafka_topic = kafka_topic;
		target.setKafka_topic(kafka_topic);
	}

	public String getKafka_servers() {
		return kafka_servers;
	}

	public void setKafka_servers(String kafka_servers) {
		this.kafka_servers = kafka_servers;
		target.setKafka_servers(kafka_servers);
	}

	@Override
	public SleuthConfig target() {
		return target;
	}

}
