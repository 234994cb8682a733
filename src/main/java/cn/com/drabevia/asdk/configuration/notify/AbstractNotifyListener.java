/*
 * Base for notification listeners that stores the URI and configuration center passed at
 * construction, exposes the URI through getURI, and ties the listener's interest type T to that of
 * the center.
 */
package cn.com.drabevia.asdk.configuration.notify;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.core.configuration.ConfigurationCenter;
import cn.com.drabevia.asdk.core.configuration.Interest;
import cn.com.drabevia.asdk.core.configuration.NotifyListener;

public abstract class AbstractNotifyListener<T extends Interest> implements NotifyListener<T> {

    protected URI uri;
    protected ConfigurationCenter<T, ?> registry;

    public AbstractNotifyListener(URI uri, ConfigurationCenter<T, ?> registry) {
        this.uri = uri;
        this.registry = registry;
    }

    @Override
    public URI getURI() {
        return uri;
    }

}
