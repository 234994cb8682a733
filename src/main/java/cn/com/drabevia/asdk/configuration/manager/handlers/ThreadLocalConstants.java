/*
 * A final class with no members; it holds nothing to read.
 */
package cn.com.drabevia.asdk.configuration.manager.handlers;

public final class ThreadLocalConstants {
}
