/*
 * Lazy value whose factory runs a late-init step and returns the object, throwing
 * IllegalStateException if it already reports initialized.
 */
package com.welneria.framework.f;

class LateInitTask extends LazyInstance<LateInit> {
    LateInitTask(LateInit task, Runnable runnable) {
        super(() -> {
            if (task.isInitialized()) {
                throw new IllegalStateException();
            }
            runnable.run();
            return task;
        });
    }

    @Override
    protected String describe() {
        return "late init of " + getTypeName();
    }
}
