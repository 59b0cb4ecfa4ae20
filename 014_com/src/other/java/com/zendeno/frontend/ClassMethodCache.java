/*
 * Fetches and caches the method set of a class by its dotted name, asking the connected agent only
 * when no snapshot is open and nothing is cached. The request runs on the EDT behind a progress
 * dialog and blocks the caller until it finishes; incomplete results are returned but not cached,
 * so the next call asks again.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ProgressDialogs;
import com.zendeno.core.protocol.AgentCommand;
import com.zendeno.core.snapshot.MethodSet;
import com.zendeno.core.protocol.requests.ClassNameRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class ClassMethodCache {

    private final Map<String, MethodSet> cache = Collections.synchronizedMap(new HashMap<>());

    public MethodSet getClassMethods(final ProfilingController controller, final String className) {
        MethodSet methodSet = cache.get(className);
        if (methodSet == null && !controller.isSnapshotOpen() && controller.isConnected()) {
            class Fetcher implements Runnable {
                MethodSet set;

                @Override
                public void run() {
                    set = ProgressDialogs.runWithProgress(() -> controller.request(AgentCommand.GET_METHODS_OF_CLASS,
                            new ClassNameRequest(className.replace('.', '/')),
                            MethodSet.class),
                            "Fetching methods ...",
                            CascadingFrame.getActiveWindow());
                    if (set != null && set.isComplete()) {
                        cache.put(className, set);
                    }
                }
            }
            Fetcher fetcher = new Fetcher();
            runOnEdt(fetcher);
            return fetcher.set;
        }
        return methodSet;
    }

    /**
     * Runs inline on the EDT, otherwise waits for completion; an exception is printed and leaves
     * the fetcher's set null.
     */
    private static void runOnEdt(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
