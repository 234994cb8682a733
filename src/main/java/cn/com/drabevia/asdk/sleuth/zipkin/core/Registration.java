/*
 * Adds no members to ServiceInstance and only narrows its type.
 */
package cn.com.drabevia.asdk.sleuth.zipkin.core;

public interface Registration extends ServiceInstance {
}
