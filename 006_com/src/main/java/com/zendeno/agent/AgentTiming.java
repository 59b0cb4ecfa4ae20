package com.zendeno.agent;

import java.lang.reflect.AccessibleObject;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Supplier;

/**
 * What the agent does differently from one Java version to the next: thread locals, privileged actions,
 * reflective access, stack inspection and virtual threads. This base class serves Java 8;
 * {@link ThreadSupportProvider} picks a subclass for later versions.
 */
public class AgentTiming {

    public interface InitialValueSupplier<T> {
        T initialValue();
    }

    public <T> ThreadLocal<T> createThreadLocal(final InitialValueSupplier<T> supplier) {
        return new ThreadLocal<T>() {
            @Override
            protected T initialValue() {
                return supplier.initialValue();
            }
        };
    }

    @SuppressWarnings("removal")
    public <T> T doPrivileged(final Supplier<T> action) {
        return AccessController.doPrivileged(new PrivilegedAction<T>() {
            @Override
            public T run() {
                return action.get();
            }
        });
    }

    public void setAccessible(AccessibleObject accessibleObject, boolean flag) {
        accessibleObject.setAccessible(flag);
    }

    /**
     * Java 8 has no modules, so every package is open already.
     */
    public void exportPackage(Class moduleMember, String packageName) {
    }

    public boolean hasFrame(String className, String methodName) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getClassName().equals(className) && element.getMethodName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the current stack from the top and returns the index i of the first frame that is
     * classNames[i].methodNames[i], or -1 if no frame is.
     */
    public int indexOfFrame(String[] classNames, String[] methodNames) {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            for (int i = 0; i < classNames.length; i++) {
                if (element.getClassName().equals(classNames[i]) && element.getMethodName().equals(methodNames[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean isVirtualSupported() {
        return false;
    }

    public boolean isCurrentVirtual() {
        return false;
    }

    public boolean isVirtual(Thread t) {
        return false;
    }

    @SuppressWarnings("deprecation")
    public long getThreadId(Thread t) {
        return t.getId();
    }

    /**
     * 0: no native thread can be created here.
     */
    public long createThreadPointer(String threadName, boolean daemon) {
        return 0;
    }

    /**
     * Only virtual threads are pinned to their carrier; there are none before Java 21.
     */
    public void pin() {
    }

    public void unpin() {
    }
}
