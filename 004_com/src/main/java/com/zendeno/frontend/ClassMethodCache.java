/*
 * Keeps method lists that a connected profiling session returns, keyed by class name, so that a
 * class with a valid answer is not requested again. getMethods returns a cached entry at once.
 * Otherwise, while the session is connected and not opening a snapshot, it sends
 * GET_METHODS_OF_CLASS under a progress dialog on the Swing event thread. The map is synchronized
 * because reads happen on the calling thread and writes on the event thread.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialog2;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.request.ClassNameArgument;
import com.zendeno.core.config.response.ClassMethods;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * Cache for method lists per class.
 */
public class ClassMethodCache {
    private final Map<String, ClassMethods> cache = Collections.synchronizedMap(new HashMap<String, ClassMethods>());

    /**
     * Get methods of the given class.
     * @param session current agent session
     * @param className name of the class
     * @return methods
     */
    public ClassMethods getMethods(final ProfilingSession session, final String className) {
        ClassMethods methods = cache.get(className);
        // A cached entry wins. With no entry and no live session (snapshot opening or
        // disconnected), the method returns null without making a request.
        if (methods != null || session.isSnapshotOpening() || !session.isConnected())
            return methods;

        class MethodFetcher implements Runnable {
            ClassMethods result;
            public void run() {
                // The class name is sent in internal form, e.g. com.a.B becomes com/a/B.
                result = ProgressDialog2.runWithProgress(
                        () -> session.sendCommand(CommandType.GET_METHODS_OF_CLASS, new ClassNameArgument(className.replace('.', '/')), ClassMethods.class),
                        FrontendMessages.getMessage("fetching.methods.label"), BaseFrame.getActiveWindow());
                if (result != null && result.isValid()) {
                    // only valid results are cached
                    cache.put(className, result);
                }
            }
        }

        MethodFetcher fetcher = new MethodFetcher();
        runOnEventThread(fetcher);
        // An invalid result is still returned to the caller but is not cached, so the next call
        // asks again. If invokeAndWait throws, result stays null.
        return fetcher.result;
    }

    private static void runOnEventThread(Runnable runnable) {
        // invokeAndWait cannot be called from the event thread itself, so the fetcher runs
        // directly there. Elsewhere invokeAndWait blocks until run finishes, which makes
        // fetcher.result readable afterwards.
        if (SwingUtilities.isEventDispatchThread())
            runnable.run();
        else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
