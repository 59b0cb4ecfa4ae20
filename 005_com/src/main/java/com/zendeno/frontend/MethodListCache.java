/*
 * Caches method lists of classes by class name and fetches them on a miss over the event bus
 * connection. The fetch runs on the Swing event thread behind a wait dialog, and the caller blocks
 * until it finishes, so getMethods returns the fetched list directly. A list that is not fully
 * loaded is returned but not stored, so the next call fetches it again.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.protocol.request.ClassNameRequest;
import com.zendeno.core.protocol.response.MethodList;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class MethodListCache {
    private final Map<String, MethodList> cache = Collections.synchronizedMap(new HashMap());

    public MethodList getMethods(EventBus eventBus, String className) {
        MethodList methodList = this.cache.get(className);
        // Fetches only when the bus is connected and not disconnected; otherwise a miss returns
        // null.
        if (methodList == null && !eventBus.isDisconnected() && eventBus.isConnected()) {
            // A local class is used so the fetched value can be handed back through a field, which
            // a lambda could not assign to a local variable.
            class Task implements Runnable {
                MethodList result;

                @Override
                public void run() {
                    this.result = WaitDialogs.runWaitingQuietly(() -> {
                        // The request uses the slash form of the name, e.g. "a.b.C" becomes
                        // "a/b/C", while the cache key keeps the dotted form.
                        return (MethodList) eventBus.getConnection().executeSync(CommandType.GET_METHODS_OF_CLASS, new ClassNameRequest(className.replace('.', '/')), MethodList.class);
                    }, FrontendMessages.getMessage("fetching.methods.label"), BaseFrame.getActiveWindow());
                    // only completely loaded method lists are cached
                    if (this.result != null && this.result.isLoaded()) {
                        MethodListCache.this.cache.put(className, this.result);
                    }
                }
            }
            Task job = new Task();
            runOnEventThread(job);
            // Holds null if the wait dialog produced nothing or invokeAndWait failed.
            return job.result;
        }
        return methodList;
    }

    /**
     * Runs the job directly when already on the event thread, since invokeAndWait would throw
     * there. Otherwise it blocks until the job is done, and any failure is only printed.
     */
    private static void runOnEventThread(Runnable job) {
        if (SwingUtilities.isEventDispatchThread()) {
            job.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(job);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
