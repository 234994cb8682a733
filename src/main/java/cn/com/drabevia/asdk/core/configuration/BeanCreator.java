/*
 * Builds a NotifyBean for a category from its list of URIs.
 */
package cn.com.drabevia.asdk.core.configuration;

import java.util.List;

/**
 * 该接口用于生成根基uri集合生成NotifyBean通知对象,可根据实际情况实现接口.
 *
 */
public interface BeanCreator {

    NotifyBean build(String category, List<String> uris);
}
