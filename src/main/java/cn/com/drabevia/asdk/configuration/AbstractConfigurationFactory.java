/*
 * Adapts the shared factory base to configuration centers. The no-argument lookup delegates to the
 * base get(). The URI lookup skips URIs without a configuration address and rewraps SDK failures.
 * Instances are told apart by the URI's configuration key.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.common.AbstractFactory;
import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.SDKException;
import cn.com.drabevia.asdk.common.lifecycle.LifecycleException;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.ConfigurationFactory;
import cn.com.drabevia.asdk.core.configuration.Interest;

/**
 * 配置中心工厂抽象类模版
 */
public abstract class AbstractConfigurationFactory<T extends Interest, V> extends AbstractFactory<ConfigurationCenter<T, V>>
        implements ConfigurationFactory<T, V> {

    @Override
    public ConfigurationCenter<T, V> getConfiguration() {
        return get();
    }

    @Override
    public ConfigurationCenter<T, V> getConfiguration(URI uri) throws LifecycleException {
        try {
            // A blank configuration address yields null rather than an error, so callers must
            // handle a missing center.
            if (StringUtils.isBlank(uri.getConfigurationAddress())) {
                return null;
            }
            return get(uri);
        } catch (SDKException e) {
            // SDKException is rewrapped so callers see only the LifecycleException this method
            // declares.
            throw new LifecycleException(e);
        }
    }

    /**
     * 获取KEY
     */
    @Override
    protected String toKey(URI uri) {
        // Derives the key from the URI's configuration-specific form rather than from the whole
        // URI.
        return uri.toConfigurationKey();
    }

}
