// Stand-in for the IDE's application, which only the IntelliJ IDEA host supplies.
package com.intellij.openapi.application;

import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBus;

import javax.swing.SwingUtilities;

public class Application {
    private final MessageBus messageBus = new MessageBus();

    public MessageBus getMessageBus() {
        return messageBus;
    }

    public synchronized <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public void invokeLater(Runnable runnable, ModalityState state) {
        SwingUtilities.invokeLater(runnable);
    }

    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    public void invokeAndWait(Runnable runnable, ModalityState state) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    public java.util.concurrent.Future<?> executeOnPooledThread(Runnable runnable) {
        return POOL.submit(runnable);
    }

    public <T> java.util.concurrent.Future<T> executeOnPooledThread(java.util.concurrent.Callable<T> callable) {
        return POOL.submit(callable);
    }

    private static final java.util.concurrent.ExecutorService POOL = java.util.concurrent.Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "pooled");
        t.setDaemon(true);
        return t;
    });
}
