/*
 * Watches the children of one path for a single ChildListener. On a child-change event it reads
 * the children again and passes them, not decoded, to the listener. The watch is set again only
 * while the center still holds the listener, so removing the listener ends the cycle after the
 * next event.
 */
package cn.com.drabevia.asdk.configuration.zookeeper;

import cn.com.drabevia.asdk.common.ZookeeperHelper;
import cn.com.drabevia.asdk.core.configuration.ChildListener;
import cn.com.drabevia.asdk.core.configuration.Interest;

import java.io.IOException;
import java.util.List;

import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.WatchedEvent;

public class SingleCuratorWatcher implements CuratorWatcher {

    private ChildListener listener;

    private ZookeeperHelper helper;

    private ZookeeperConfigurationCenter configuration;

    public SingleCuratorWatcher(ZookeeperConfigurationCenter registry,
                                ChildListener listener) {
        this.configuration = registry;
        helper = ZookeeperHelper.getInstance(configuration.getConnection());
        this.listener = listener;
    }

    @Override
    public void process(WatchedEvent event) {
        switch (event.getType()) {
            case NodeChildrenChanged:
                String path = event.getPath();
                try {

                    // Without a listener nothing is read, and the watch is not set again.
                    if (listener != null) {

                        Interest interest = configuration.forLock(path);

                        // The check on the listener decides whether this watcher is passed again.
                        // If the center no longer holds the listener, the children are read once
                        // more without re-arming the watch.
                        List<String> childs = configuration.hasChildListener(listener) ? helper.getChildren(path, this, false,
                                interest == null ? null : interest.sync()) : helper.getChildren(path, false,
                                interest == null ? null : interest.sync());
                        listener.childChanged(path, childs);
                    }
                } catch (IOException e) {
                    // Only an IOException is caught here; other event types are ignored without
                    // reading anything.
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }
}
