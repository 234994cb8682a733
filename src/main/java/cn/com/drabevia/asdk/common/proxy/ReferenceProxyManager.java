package cn.com.drabevia.asdk.common.proxy;

import cn.com.drabevia.asdk.common.spring.util.ReflectionUtils;
import cn.com.drabevia.logger.Logger;
import cn.com.drabevia.logger.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 抽象的对象引用 代理管理者
 * 
 * <pre>
 * 共享一个延迟创建的实际对象，对外返回JDK动态代理；
 * 按引用计数，最后一个引用调用release方法时才真正释放并销毁实际对象。
 * </pre>
 * 
 * @param <T>
 */
public abstract class ReferenceProxyManager<T> {

    /***
	 * 绑定日志输出
	 */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /***
	 * 真实的对象，采用延迟初始化
	 */
    private volatile T target;

    /**
	 * 引用计数器
	 */
    private AtomicInteger referCounter = new AtomicInteger();

    /***
	 * 对象回归时触发
	 */
    private final Method release;

    /**
	 * 创建对象时，对实际引用的对象进行建立，并需要绑定release方法回调，为触发可能存在的计数器提供保证
	 * 
	 * @param release 与对象绑定的实际关闭方法，需要在创建对象时指定，此方法被回调时会减少计数器相应的数值，并且当计数器为 零时，进行销毁
	 */
    public ReferenceProxyManager(Method release) {
        this.release = release;
    }

    /***
	 * 外部对象采用委托代理实现，在代理类内部进行对象管理
	 * 
	 * @param parmeters
	 *            实际实现类需要的参数
	 * @return
	 * @throws NoSuchMethodException
	 *             由release方法不存在引起
	 */
    public T getProxy(Object... parmeters) throws NoSuchMethodException {
        // Locking on this: instantiate runs once per live target,
        // and after the last release a new target is created.
        T proxy;
        synchronized (this) {
            if (target == null) {
                target = instantiate(parmeters);
                if (logger.isDebugEnabled())
                    logger.debug("创建共享对象[" + target.getClass().getName());
                // Validation runs only when a target is created.
                validate(target, release);
            }
            // The count rises once per proxy handed out, inside the lock.
            proxy = createProxy();
            referCounter.incrementAndGet();
            if (logger.isDebugEnabled())
                logger.debug("获取共享对象代理[" + target.getClass().getName() + "]，当前共享数：" + referCounter.get());
        }
        return proxy;
    }

    @SuppressWarnings("unchecked")
    private T createProxy() {
        // Only interfaces declared directly on the target class are proxied, so T must be one of
        // them or the unchecked cast fails at the caller.
        Object object = Proxy.newProxyInstance(target.getClass().getClassLoader(), target
                .getClass().getInterfaces(), new InnerInvocationHandler());
        return (T) object;
    }

    /***
	 * 委托代理类
	 * 
	 */
    private class InnerInvocationHandler implements InvocationHandler {
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(target, args);
            if ("toString".equals(methodName) && parameterTypes.length == 0)
                return target.toString();
            if ("hashCode".equals(methodName) && parameterTypes.length == 0)
                return target.hashCode();
            if ("equals".equals(methodName) && parameterTypes.length == 1)
                return target.equals(args[0]);
            // The count is shared, not per proxy: each release call counts once, and only the call
            // reaching zero runs the real release, clears target and calls destroy; earlier calls
            // return null.
            if (method.equals(release)) {
                synchronized (ReferenceProxyManager.this) {
                    // 引用计数归零时才真正调用release，并销毁实际对象
                    T obj = target;
                    Object result = null;
                    if (referCounter.decrementAndGet() == 0) {
                        // If release throws, target is not cleared and destroy is skipped.
                        result = release.invoke(target, args);
                        target = null;
                        destroy(obj);
                    }
                    if (logger.isDebugEnabled())
                        logger.debug("销毁共享对象[" + obj.getClass().getName() + "]，当前共享数："
                                + referCounter.get());
                    return result;
                }
            }
            // Subclasses can override doInvoke; a target exception arrives wrapped in
            // InvocationTargetException and is unwrapped here.
            try {
                return doInvoke(target, method, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    /***
	 * 回调实际处理外部方法实现调用
	 * 
	 * @param target
	 *            外部对象最终指向的实际类实例
	 * @param method
	 *            将被触发的方法
	 * @param args
	 *            将被触发的方法参数
	 * 
	 * @return 方法返回值
	 * 
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
    protected Object doInvoke(T target, Method method, Object[] args) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
        return method.invoke(target, args);
    }

    /**
	 * 实例化实际对象
	 * 
	 * @param parmeters
	 *            实例化需要的参数，在实际类中使用
	 * @return 实例化对象的引用
	 */
    protected abstract T instantiate(Object[] parmeters);

    /**
	 * 对象销毁时触发
	 * 
	 * @param obj
	 *            销毁的对象
	 */
    protected void destroy(T obj) {

    }

    /***
	 * 确保实际类声明了此方法，并使此方法可以访问
	 * 
	 * @param obj
	 * @param method
	 * @throws NoSuchMethodException
	 */
    private static void validate(Object obj, Method method) throws NoSuchMethodException {
        // getDeclaredMethod ignores superclasses, so release must be declared on the concrete
        // class itself or NoSuchMethodException is thrown.
        obj.getClass().getDeclaredMethod(method.getName(), method.getParameterTypes());
        ReflectionUtils.makeAccessible(method);
    }
}
