/*
 * One generic call addressed by group, version, host and name.
 */
package cn.com.drabevia.asdk.remoting.service;

import java.util.List;

public interface GenericReference {
    <T> T $invoker(String group, String version, String host, String name, List<Object> args);
}
