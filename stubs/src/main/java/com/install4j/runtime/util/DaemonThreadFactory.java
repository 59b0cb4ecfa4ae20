// Stand-in for the installer runtime's com.install4j.runtime.util.DaemonThreadFactory (not the real product): only the members this project calls.
package com.install4j.runtime.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named by the prefix and a running number.
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final String namePrefix;
    private final AtomicInteger counter = new AtomicInteger(1);

    public DaemonThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, namePrefix + counter.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
