/*
 * Exposes the runtime parameter set as a monitor value: each getValue call returns
 * runtime.toMap(), and tags() returns a shared source tag plus a per-instance system tag built
 * from the URI's system code.
 */
package cn.com.drabevia.asdk.remoting.protocol.monitor;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.support.ParameterCompose;
import cn.com.drabevia.asdk.core.monitor.Monitor;
import cn.com.drabevia.asdk.core.monitor.tag.BasicTag;
import cn.com.drabevia.asdk.core.monitor.tag.Tag;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RuntimeConfigMonitor implements Monitor<Map<String, String>> {

    /**
     * Shared by every instance and filled once in the static block; tags() copies it into a new
     * set instead of returning it.
     */
    private static final Set<Tag> tags = new HashSet<Tag>();

    static {
        tags.add(new BasicTag("source", "application, environment, customer, configurationCenter"));
    }

    private final ParameterCompose runtime;
    private Tag service;

    public RuntimeConfigMonitor(URI uri, ParameterCompose runtime) {
        this.runtime = runtime;
        service = new BasicTag("system", uri.getSystemCode());
    }

    @Override
    public Map<String, String> getValue() {
        return this.runtime.toMap();
    }

    @Override
    public Set<Tag> tags() {
        Set<Tag> ret = new HashSet<Tag>();
        ret.addAll(tags);
        ret.add(service);
        return ret;
    }
}
