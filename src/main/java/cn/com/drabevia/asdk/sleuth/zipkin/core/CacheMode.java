/*
 * Declares two plain constants, CHANNEL and CONNECTION, with no behaviour attached.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.core;

public enum CacheMode {

	CHANNEL,

	CONNECTION
}
