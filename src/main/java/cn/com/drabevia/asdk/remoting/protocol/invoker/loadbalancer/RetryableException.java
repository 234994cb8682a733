/*
 * Decides whether a failed remote call may be retried on another server ("next"), retried on the
 * same server ("same"), or is a failure that only counts once retries run out. The static checks
 * canNext, canSame and isExhaustedOnly first pass the throwable through reCatch, which strips
 * wrapper exceptions. They then test, in this order: exact-class membership in NEXT or SAME, the
 * flags of a RetryableException, the error-code sets for a RemotingException, and finally any
 * per-class ExceptionResolver added through setResolver. The class sets, code sets and resolver
 * map are static and shared by every caller; an instance only carries its own two flags.
 */
package cn.com.drabevia.asdk.remoting.protocol.invoker.loadbalancer;

import cn.com.drabevia.asdk.common.exception.RemotingException;
import cn.com.drabevia.asdk.common.exception.SDKErrorCode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

public class RetryableException extends RemotingException {
    private static final long serialVersionUID = 4835085052674376523L;
    /**
     * Matched by exact class through getClass(), so a subclass of a listed type (for example a
     * subclass of IOException) is not found here and falls through to the later checks.
     */
    public final static Set<Class<?>> NEXT = new HashSet<Class<?>>();
    /**
     * Starts empty in this class, so canSame relies on the later checks unless other code fills
     * it.
     */
    public final static Set<Class<?>> SAME = new HashSet<Class<?>>();
    
    /**
     * RemotingException error codes that allow a retry on another server; it holds SDK2100 and
     * SDK2103, which the same-server set below does not.
     */
    private static final Set<SDKErrorCode> CANEXTCODES = new HashSet<SDKErrorCode>();
    private static final Set<SDKErrorCode> CANSAMEODES = new HashSet<SDKErrorCode>();
    private static final Set<SDKErrorCode> EXHAUSTEDONLY = new HashSet<SDKErrorCode>();
    /**
     * Keyed by exact throwable class and consulted last; a concurrent map so registration and
     * lookups may run on different threads.
     */
    private static final ConcurrentMap<Class<?>, ExceptionResolver> resolvers = new ConcurrentHashMap<Class<?>, ExceptionResolver>(
            3);
    static {
        CANSAMEODES.add(SDKErrorCode.SDK1551);
        CANSAMEODES.add(SDKErrorCode.SDK1552);
        CANSAMEODES.add(SDKErrorCode.SDK1553);
        CANSAMEODES.add(SDKErrorCode.SDK1554);
        CANSAMEODES.add(SDKErrorCode.SDK1555);
        CANSAMEODES.add(SDKErrorCode.SDK1556);
        CANSAMEODES.add(SDKErrorCode.SDK1557);
        CANSAMEODES.add(SDKErrorCode.SDK1558);
        CANSAMEODES.add(SDKErrorCode.SDK1559);
        CANSAMEODES.add(SDKErrorCode.SDK2102);

        CANEXTCODES.add(SDKErrorCode.SDK1551);
        CANEXTCODES.add(SDKErrorCode.SDK1552);
        CANEXTCODES.add(SDKErrorCode.SDK1553);
        CANEXTCODES.add(SDKErrorCode.SDK1554);
        CANEXTCODES.add(SDKErrorCode.SDK1555);
        CANEXTCODES.add(SDKErrorCode.SDK1556);
        CANEXTCODES.add(SDKErrorCode.SDK1557);
        CANEXTCODES.add(SDKErrorCode.SDK1558);
        CANEXTCODES.add(SDKErrorCode.SDK1559);
        CANEXTCODES.add(SDKErrorCode.SDK2100);
        CANEXTCODES.add(SDKErrorCode.SDK2102);
        CANEXTCODES.add(SDKErrorCode.SDK2103);
        EXHAUSTEDONLY.add(SDKErrorCode.SDK1541);

        // Exact classes only, as with every NEXT lookup.
        NEXT.add(IOException.class);
        NEXT.add(RejectedExecutionException.class);
    }

    private boolean canNext;
    private boolean canSame;

    public RetryableException(boolean canNext, boolean canSame, Throwable e,
            String message) {
        // The error code follows canSame: SDK2102 when a same-server retry is allowed, else
        // SDK2103. The static checks still read the flags first, because RetryableException is
        // tested before the code sets.
        super(canSame ? SDKErrorCode.SDK2102 : SDKErrorCode.SDK2103, message, e);
        this.canNext = canNext;
        this.canSame = canSame;
    }

    public RetryableException(boolean canNext, boolean canSame, Throwable e) {
        // Falls back to the message "Retry" when there is no cause.
        this(canNext, canSame, e, e == null ? "Retry" : e.getMessage());
    }

    public RetryableException(boolean canNext, boolean canSame) {
        this(canNext, canSame, null, "Retry");
    }

    public boolean canNext() {
        return canNext;
    }

    public boolean canSame() {
        return canSame;
    }

    /**
     * Example: an InvocationTargetException whose cause is an IOException is unwrapped to the
     * IOException, which is in NEXT, so the result is true.
     */
    public static boolean canNext(Throwable throwable) {
        throwable = reCatch(throwable);
        if (throwable == null)
            return false;
        return (NEXT.contains(throwable.getClass()) || _canNext(throwable));
    }

    /**
     * Follows getCause() while the current throwable is a wrapper. If the chain ends in null, for
     * example an UndeclaredThrowableException with no cause, the original throwable is returned
     * rather than null.
     */
    private static Throwable reCatch(Throwable throwable) {
        if (throwable == null)
            return null;

        Throwable ret = throwable;
        while (isWrapperException(ret)) {
            ret = ret.getCause();
        }

        return ret == null ? throwable : ret;
    }

    /**
     * Uses exact class comparison, so subclasses of these types are not unwrapped. A
     * RemotingException counts as a wrapper only when its code is SDK0000.
     */
    private static boolean isWrapperException(Throwable e) {
        if (e == null)
            return false;
        if (e.getClass() == UndeclaredThrowableException.class)
            return true;
        if (e.getClass() == InvocationTargetException.class)
            return true;
        if (e.getClass() == RemotingException.class
                && ((RemotingException) e).getErrorCode() == SDKErrorCode.SDK0000)
            return true;
        return false;
    }

    private static boolean _canNext(Throwable throwable) {
        // A TimeoutException or subclass never goes to another server by this path, even when a
        // resolver is registered; only an exact-class entry in NEXT, checked earlier, can allow
        // it.
        if (throwable instanceof TimeoutException) {
            return false;
        }

        if (throwable instanceof RetryableException)
            return ((RetryableException) throwable).canNext();

        if (throwable instanceof RemotingException) {
            RemotingException rException = (RemotingException) throwable;
            if (CANEXTCODES.contains(rException.getErrorCode()))
                return true;
        }

        // The resolver is found by exact class and can only turn a refusal into an approval, never
        // the reverse.
        ExceptionResolver resolver = resolvers.get(throwable.getClass());
        if (resolver != null && resolver.canNext(throwable))
            return true;
        return false;
    }

    public static boolean canSame(Throwable throwable) {
        throwable = reCatch(throwable);
        if (throwable == null)
            return false;
        return (SAME.contains(throwable.getClass()) || _canSame(throwable));
    }

    /**
     * Unlike _canNext, there is no TimeoutException exclusion here.
     */
    private static boolean _canSame(Throwable throwable) {
        if (throwable instanceof RetryableException)
            return ((RetryableException) throwable).canSame();

        if (throwable instanceof RemotingException) {
            RemotingException rException = (RemotingException) throwable;
            if (CANSAMEODES.contains(rException.getErrorCode()))
                return true;
        }

        ExceptionResolver resolver = resolvers.get(throwable.getClass());
        if (resolver != null && resolver.canSame(throwable))
            return true;
        return false;
    }

    /**
     * The result depends only on the unwrapped throwable being a RemotingException whose code is
     * in EXHAUSTEDONLY; any other throwable, and null, gives false.
     */
    public static boolean isExhaustedOnly(Throwable e, boolean sameServer) {
        e = reCatch(e);
        if (e == null)
            return false;
        if (!(e instanceof RemotingException))
            return false;
        RemotingException remotingException = (RemotingException) e;
        return EXHAUSTEDONLY.contains(remotingException.getErrorCode());
    }
    
    /**
     * putIfAbsent makes registration atomic and first-wins. A second registration for the same
     * class throws IllegalArgumentException naming the existing resolver's class and leaves the
     * map unchanged.
     */
    public static <T extends Throwable> void setResolver(Class<T> cls,
            ExceptionResolver resolver) {
        ExceptionResolver old = resolvers.putIfAbsent(cls, resolver);
        if (old != null) {
            throw new IllegalArgumentException("Conflicting Resolver.class="
                    + old.getClass().getName());
        }
    }
}
