/*
 * Three lowercase constants, kafka, rabbit and http, with no behaviour.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.core;

public enum ReportType {
	kafka, rabbit, http
}
