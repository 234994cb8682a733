package cn.com.drabevia.asdk.retry.support;

import cn.com.drabevia.asdk.retry.RetryCallback;
import cn.com.drabevia.asdk.retry.RetryContext;
import cn.com.drabevia.asdk.retry.RetryException;
import cn.com.drabevia.asdk.retry.RetryPolicy;
import cn.com.drabevia.asdk.retry.backoff.BackOffPolicy;
import cn.com.drabevia.asdk.retry.backoff.NoBackOffPolicy;
import cn.com.drabevia.asdk.retry.context.RetryContextSupport;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs a callback again while its retry policy allows, backing off between attempts.
 * <p>
 * One template is shared by concurrent calls that set their own policies just before execute, so
 * the policies are kept per thread. An execution takes the policies of its thread when it starts.
 * In async mode the callback returns at once and the retry context carries a Retrier, through which
 * the thread that completes an attempt registers its failure and makes the next attempt.
 */
public class ThreadLocalRetryTemplete {
    private final ThreadLocal<BackOffPolicy> backOffPolicy = new ThreadLocal<BackOffPolicy>();
    private final ThreadLocal<RetryPolicy> retryPolicy = new ThreadLocal<RetryPolicy>();
    private final ThreadLocal<Boolean> throwLastExceptionOnExhausted = new ThreadLocal<Boolean>();

    public void setBackOffPolicy(BackOffPolicy backOffPolicy) {
        this.backOffPolicy.set(backOffPolicy);
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy.set(retryPolicy);
    }

    /**
     * When true, an exhausted execution throws the last attempt's exception; otherwise a
     * RetryException that wraps it.
     */
    public void setThrowLastExceptionOnExhausted(boolean throwLastExceptionOnExhausted) {
        this.throwLastExceptionOnExhausted.set(throwLastExceptionOnExhausted);
    }

    /**
     * Needs a retry policy set on this thread. Without a back off policy the attempts follow each
     * other at once.
     *
     * @param async
     *            when true, the policy stays open after an attempt returns, until the Retrier of the
     *            context is closed
     */
    public <T, E extends Throwable> T execute(RetryCallback<T, E> callback, boolean async) throws E {
        RetryPolicy policy = retryPolicy.get();
        if (policy == null) {
            throw new IllegalStateException("retry policy is not set");
        }
        BackOffPolicy backOff = backOffPolicy.get();
        Execution<T, E> execution = new Execution<T, E>(callback, policy,
                backOff == null ? new NoBackOffPolicy() : backOff,
                Boolean.TRUE.equals(throwLastExceptionOnExhausted.get()));
        if (async) {
            ((RetryContextSupport) execution.context).setRetrier(execution);
        }
        return execution.run(async);
    }

    private static class Execution<T, E extends Throwable> implements RetryContext.Retrier<T, E> {
        private final RetryCallback<T, E> callback;
        private final RetryPolicy policy;
        private final BackOffPolicy backOff;
        private final boolean throwLast;
        private final RetryContext context;
        private final AtomicBoolean closed = new AtomicBoolean();

        Execution(RetryCallback<T, E> callback, RetryPolicy policy, BackOffPolicy backOff, boolean throwLast) {
            this.callback = callback;
            this.policy = policy;
            this.backOff = backOff;
            this.throwLast = throwLast;
            this.context = policy.open(null);
        }

        /**
         * Attempts until one returns or the policy refuses. The policy is closed at the end, except
         * when an async attempt has returned: the Retrier is closed later.
         */
        T run(boolean async) throws E {
            boolean pending = false;
            try {
                while (canRetry()) {
                    try {
                        T result = callback.doWithRetry(context);
                        pending = async;
                        return result;
                    } catch (Throwable e) {
                        if (!registerThrowable(e)) {
                            break;
                        }
                    }
                }
                throw exhausted();
            } finally {
                if (!pending) {
                    close();
                }
            }
        }

        private boolean canRetry() {
            return !context.isExhaustedOnly() && policy.canRetry(context);
        }

        @SuppressWarnings("unchecked")
        private RuntimeException exhausted() throws E {
            Throwable last = context.getLastThrowable();
            if (!throwLast || last == null) {
                throw new RetryException("Retry exhausted after " + context.getRetryCount() + " attempts", last);
            }
            if (last instanceof RuntimeException) {
                throw (RuntimeException) last;
            }
            if (last instanceof Error) {
                throw (Error) last;
            }
            throw (E) last;
        }

        @Override
        public boolean registerThrowable(Throwable throwable) {
            policy.registerThrowable(context, throwable);
            boolean can = canRetry();
            if (can) {
                backOff.backOff(context);
            }
            return can;
        }

        @Override
        public T doRetry() throws E {
            return run(true);
        }

        @Override
        public void close() {
            if (closed.compareAndSet(false, true)) {
                policy.close(context);
            }
        }
    }
}
