/*
 * Runs an object's initialize step on demand, only when isInitialized reports false, through a
 * LateInitTask so the run can be timed and its stack printed.
 */
package com.welneria.framework.f;

public interface LateInit {
    boolean isInitialized();
    void initialize();

    default void lateInit() {
        lateInit(false, false);
    }

    default void lateInit(boolean timing, boolean dumpStack) {
        if (!isInitialized()) {
            LazyInstance<?> task = new LateInitTask(this, this::initialize);
            if (timing) {
                task.enableTiming();
            }
            if (dumpStack) {
                task.enableTimingAndDumpStack();
            }
            task.getOrCreate();
        }
    }
}
