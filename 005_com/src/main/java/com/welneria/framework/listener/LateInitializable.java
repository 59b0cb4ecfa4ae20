package com.welneria.framework.listener;

public interface LateInitializable {

    boolean isInitialized();

    /**
     * Triggers the late initialization of the target object.
     *
     * @param initializer
     *            to perform the initialization
     * @throws IllegalStateException
     *             if the trigger is called on an already initialized object
     */
    default void lateInit(Runnable initializer) {
        // A fresh task is made on every call, so it does not guard against repeats; the check
        // inside the task does.
        new LateInitTask(this, initializer).getOrCreate();
    }
}
