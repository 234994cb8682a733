/*
 * Callback that receives a path and its current list of child names.
 */
package cn.com.drabevia.asdk.core.configuration;

import java.util.List;

public interface ChildListener {
    void childChanged(String path, List<String> children);
}
