/*
 * Declares seven plain AckMode constants with no fields, methods or behaviour.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.core;

public enum AckMode {

	RECORD,

	BATCH,

	TIME,

	COUNT,

	COUNT_TIME,

	MANUAL,

	MANUAL_IMMEDIATE
}
