/*
 * Wraps another invoker and forwards every call to it except invoke, which counts the call per
 * context target in Recorder and then runs action. action throws a RemotingException with code
 * SDK1553. Async contexts therefore get an AsyncResult that carries this exception. Sync contexts
 * get the exception thrown to the caller. Lifecycle, URI, data-manager, protocol and shutdown
 * calls all go straight to the wrapped invoker.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.consumer;

import cn.com.drabevia.asdk.common.URI;
import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;
import cn.com.drabevia.asdk.core.IDataManager;
import cn.com.drabevia.asdk.core.remoting.Invocation;
import cn.com.drabevia.asdk.core.remoting.Invoker;
import cn.com.drabevia.asdk.core.remoting.MessageFactory;
import cn.com.drabevia.asdk.core.remoting.Protocol;
import cn.com.drabevia.asdk.core.remoting.Result;
import cn.com.drabevia.asdk.core.remoting.result.AsyncResult;
import cn.com.drabevia.asdk.remoting.protocol.invoker.DefaultContext;

/**
 * Mask Invoker
 * <p>
 */

public class MaskInvoker<T, CONTEXT extends DefaultContext> implements Invoker<T, CONTEXT> {

    /**
     * The wrapped invoker; all members except invoke delegate to it.
     */
    private Invoker<T, CONTEXT>                    invoker;

    public MaskInvoker(Invoker<T, CONTEXT> invoker) {
        this.invoker = invoker;
    }

    @Override
    public Class<T> getInterface() {
        return invoker.getInterface();
    }

    @Override
    public Class<T>[] getInterfaces() {
        return invoker.getInterfaces();
    }

    @Override
    public Object getTarget() {
        return invoker.getTarget();
    }

    @Override
    public Result invoke(Invocation invocation, CONTEXT ctx) throws RemotingException {
        // Counts this call against ctx.getTarget() before any outcome is known, so failed calls
        // are counted too.
        Recorder.record(ctx.getTarget());
        // For async contexts the failure is stored in the AsyncResult, keyed by the context UUID
        // and bounded by its timeout, instead of being thrown.
        if (ctx.isAsync()) {
            AsyncResult result = new AsyncResult(ctx.getUUID(), ctx.getTimeout());
            try {
                action(invocation,ctx);
                result.setValue("mask result");
            } catch (Exception e) {
                result.setException(e);
            }
            return result;
        }
        // In the synchronous path the RemotingException from action leaves invoke directly.
        action(invocation,ctx);
        return MessageFactory.Helper.createSuccess(invocation.getGlobalSequence(), "mask result");
    }

    /**
     * Throws a RemotingException with code SDK1553 regardless of its arguments.
     */
    private void action(Invocation invocation,CONTEXT ctx) throws RemotingException {
        throw new RemotingException(SDKErrorCode.SDK1553, "重试测试");
    }

    @Override
    public URI getURI() {
        return invoker.getURI();
    }

    @Override
    public boolean isAvailable() {
        return invoker.isAvailable();
    }

    @Override
    public void destroy() {
        invoker.destroy();
    }

    @Override
    public IDataManager getDataManager() {
        return invoker.getDataManager();
    }

    @Override
    public Protocol<CONTEXT> protocol() {
        return invoker.protocol();
    }

    @Override
    public void shutdownInput() {
        invoker.shutdownInput();
    }

    @Override
    public void shutdownOutput() {
        invoker.shutdownOutput();
    }

    @Override
    public boolean isInputShutdown() {
        return invoker.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return invoker.isOutputShutdown();
    }
}
