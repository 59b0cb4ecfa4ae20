/*
 * Runs an initializer through LazyValue and yields the target itself, throwing
 * IllegalStateException if the target already reports itself initialized.
 */
package com.welneria.framework.listener;

class LateInitTask extends LazyValue<LateInitializable> {
    LateInitTask(LateInitializable initializable, Runnable initializer) {
        super(() -> {
            if (initializable.isInitialized())
                throw new IllegalStateException();
            initializer.run();
            return initializable;
        });
    }

    @Override
    protected String describe() {
        return "late init of " + typeName();
    }
}
