/*
 * Runs registered tasks when the process gets the TERM signal, through the sun.misc signal API.
 * The static initializer creates the task set for TERM and installs a SignalTask handler for each
 * key in the map. addTermHook adds runnables to that set, which the handler runs in turn.
 */
package cn.com.drabevia.asdk.common;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class SignalHook {

    private static ConcurrentHashMap<String, Set<Runnable>> signalTasks = new ConcurrentHashMap<>(3);
    static {
        signalTasks.put("TERM", ConcurrentHashMap.newKeySet(10));

        for (String signalName : signalTasks.keySet()) {
            try {
                // A failure to install the handler, for example on a platform without this signal,
                // is printed and the class still loads.
                Signal.handle(new Signal(signalName), new SignalTask(signalName));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * null is ignored, and the set stores an identical runnable only once.
     */
    public static void addTermHook(Runnable runnable){
        if(runnable == null){
            return;
        }
        Set<Runnable> tasks = signalTasks.get("TERM");
        tasks.add(runnable);
    }

    private static class SignalTask implements SignalHandler {

        private final String signal;

        private SignalTask(String signal) {
            this.signal = signal;
        }

        public void handle(Signal signal) {
            if (signal.getName().equals(this.signal)) {
                Set<Runnable> tasks = signalTasks.get(this.signal);
                // Each task runs in turn on the signal-handling thread; a task that throws is
                // reported and the rest still run.
                for (Runnable runnable : tasks) {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        System.err.println("A signal task caused an exception."+e.getMessage());
                    }
                }
            }
        }
    }
}
