/*
 * Lets callers register a token and park until a notifier moves a shared state field to NOTIFYING;
 * after that the notifier can iterate the tokens and read its message. An adder moves the state
 * from IDLE to ADDING with a compare-and-swap, adds its token, and sets the state back to IDLE.
 * startNotify moves the state from IDLE to NOTIFYING, and no method here moves it back to IDLE.
 */
package cn.com.drabevia.asdk.registry.consul.model;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.locks.LockSupport;

import sun.misc.Unsafe;

// 同一时刻仅有一个线程可入队，并且是阻塞入队
public final class WaiterContain<T, M> {
    private HashSet<T> set;

    private volatile M message;

    private static final int IDLE       = 0;
    private static final int ADDING     = 1;
    private static final int NOTIFYING  = 2;

    private volatile int     state;


    private long             stateFieldOffset;

    private Unsafe           unsafe;

    /**
     * Reads sun.misc.Unsafe from its private theUnsafe field by reflection, then records the
     * memory offset of the state field so compareAndSwapInt can update that field atomically.
     */
    public WaiterContain(int initialCapacity) {
        Class<Unsafe> clazz = Unsafe.class;
        try {
            Field field = clazz.getDeclaredField("theUnsafe");
            field.setAccessible(true);

            unsafe = (Unsafe) field.get(null);

            Class<WaiterContain> waitContainerClass = WaiterContain.class;
            Field stateField = waitContainerClass.getDeclaredField("state");
            stateField.setAccessible(true);
            this.stateFieldOffset = unsafe.objectFieldOffset(stateField);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        this.set = new HashSet<T>(initialCapacity);
    }

    public boolean addAndWait(T t) {
        // Spins until this thread swaps the state from IDLE to ADDING, so only one adder touches
        // the set at a time; if the state is already NOTIFYING, the token is not added and false
        // is returned.
        while (!unsafe.compareAndSwapInt(this, stateFieldOffset, IDLE, ADDING)) {
            if (this.state == NOTIFYING) {
                return false;
            }
        }

        this.set.add(t);
        // Setting the state back to IDLE before parking lets the next adder, or startNotify, claim
        // the state.
        this.state = IDLE;

        // Loops around park because park can return spuriously; the method returns only once it
        // reads NOTIFYING.
        while (this.state != NOTIFYING) {
            LockSupport.park();
        }

        return true;
    }

    public void startNotify(M message) {
        // Writes the message before claiming the state, so a thread that reads NOTIFYING through
        // the volatile state field also sees this message. The loop spins for as long as an adder
        // holds ADDING.
        this.message = message;
        while (!unsafe.compareAndSwapInt(this, stateFieldOffset, IDLE, NOTIFYING));
    }

    // 仅在NOTIFING状态可执行
    public Iterator<T> iterator() throws IllegalStateException {
        // Iteration is refused until startNotify has set NOTIFYING, which keeps the notifier from
        // iterating while an adder may still be inserting.
        if (this.state != NOTIFYING) {
            throw new IllegalStateException("only iterable when the state of waiter contain is NOTIFYING.");
        }

        return this.set.iterator();
    }

    public M getMessage() {
        return message;
    }
}
