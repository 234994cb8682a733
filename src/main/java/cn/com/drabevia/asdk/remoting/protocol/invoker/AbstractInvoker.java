/*
 * Common base for invokers. It holds the exposed interface type, the target URI, an optional
 * attachment, the data manager and the discovery client, and answers the Invoker queries from
 * them. This class only reads the availability flag; subclasses set it. Input and output shutdown
 * are one-way flags: once a side is shut down, it reports shut down for good. buildException turns
 * an SDK error code and service coordinates into a RemotingException with a readable message.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.common.util.StringUtils;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.registry.DiscoveryClient;
import cn.com.drabevia.asdk.core.remoting.IContext;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractInvoker<T, CONTEXT extends IContext> implements Invoker<T, CONTEXT> {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private final Class<T> type;

    protected final URI uri;

    protected final Map<String, String> attachment;

    /**
     * Starts false; volatile, so a change made by one thread is seen by isAvailable on other
     * threads.
     */
    protected volatile boolean available;

    /**
     * Only ever moves from false to true, through compareAndSet in shutdownInput.
     */
    private AtomicBoolean input = new AtomicBoolean();

    private AtomicBoolean output = new AtomicBoolean();

    protected IDataManager dataManager;

    protected DiscoveryClient discovery;

    public AbstractInvoker(Class<T> type, URI uri, IDataManager dataManager, DiscoveryClient discovery) {
        // This shorter constructor leaves attachment null.
        this(type, uri, null, dataManager,discovery);
    }

    public AbstractInvoker(Class<T> type, URI uri, Map<String, String> attachment, IDataManager dataManager, DiscoveryClient discovery) {
        this.type = type;
        this.uri = uri;
        this.attachment = attachment;
        this.dataManager = dataManager;
        this.discovery = discovery;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getInterface() {
        return type;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T>[] getInterfaces() {
        // Returns a one-element array holding the single interface type.
        return new Class[]{type};
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public IDataManager getDataManager() {
        return dataManager;
    }

    protected RemotingException buildException(SDKErrorCode error, String service, String version,
            String scenariosCode, String scenariosVesion) {
        // Message shape: the error's own message, then " [ ", then the note built from service,
        // version, scenario code and scenario version, then " ]".
        StringBuilder builder = new StringBuilder(64);
        builder.append(error.getMessage());
        builder.append(" [ ");
        builder.append(StringUtils.toBuildNote(service, version, scenariosCode, scenariosVesion));
        builder.append(" ]");
        return new RemotingException(error, builder.toString());
    }

    protected boolean hasConfigManager() {
        // True when a data manager was supplied, so subclasses can guard features that need the
        // configuration center.
        return dataManager != null;
    }

    @Override
    public Object getTarget() {
        // There is no target object at this level, so this returns null.
        return null;
    }

    @Override
    public void shutdownOutput() {
        // compareAndSet makes repeated calls harmless: only the first call changes the flag, and
        // nothing sets it back.
        output.compareAndSet(false, true);
    }

    @Override
    public void shutdownInput() {
        input.compareAndSet(false, true);
    }

    @Override
    public boolean isOutputShutdown() {
        return output.get();
    }

    @Override
    public boolean isInputShutdown() {
        return input.get();
    }
}
