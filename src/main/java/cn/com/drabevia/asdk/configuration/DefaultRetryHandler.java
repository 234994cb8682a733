/*
 * Decides whether a failed operation, identified by a string key, may be retried. Keys for the
 * URI's service and version, its system code, and "__global__" always pass. Any other key gets a
 * per-key counter that allows 30 attempts, then refuses once and resets.
 */
package cn.com.drabevia.asdk.configuration;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.util.StringUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DefaultRetryHandler implements RetryHandler {

    private Set<String> always = new HashSet<String>(10);

    private ConcurrentMap<String, AtomicInteger> retryCounts = new ConcurrentHashMap<String, AtomicInteger>();

    private final URI uri;

    public DefaultRetryHandler(URI uri) {
        super();
        this.uri = uri;
        this.initialize();
    }

    private void initialize() {
        String service = this.uri.getService();
        String version = this.uri.getVersion();
        String systemCode = this.uri.getSystemCode();
        String global = "__global__";
        always.add(StringUtils.toBuildServiceKey(service, version));
        always.add(systemCode);
        always.add(global);
    }

    @Override
    public boolean canRetry(String key) {
        if (always.contains(key)) {
            return true;
        }
        // putIfAbsent makes concurrent callers for one key share a single counter.
        AtomicInteger count = new AtomicInteger();
        AtomicInteger old = this.retryCounts.putIfAbsent(key, count);
        if (old != null) {
            count = old;
        }
        // Calls 1 to 30 see 0 to 29 and return true. Call 31 sees 30, resets the counter to 0 and
        // returns false, and the cycle repeats.
        int now = count.getAndIncrement();
        if (now < 30) {
            return true;
        }
        count.set(0);
        return false;
    }

    /**
     * Setting an existing counter to 30 makes the next canRetry for that key return false and
     * reset. Keys never seen by canRetry are unaffected.
     */
    public void accessUpdate(String key) {
        AtomicInteger count = this.retryCounts.get(key);
        if (count != null) {
            count.set(30);
        }
    }

}
