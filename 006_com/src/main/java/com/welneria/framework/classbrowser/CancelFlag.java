/*
 * Holds a cancel request that one thread sets and another polls; volatile makes a set value
 * visible to the polling thread.
 */
package com.welneria.framework.classbrowser;

import com.welneria.framework.classsource.CancelCheck;

/** Basic implementation of {@link CancelCheck}. */
public class CancelFlag implements CancelCheck {
    private volatile boolean cancelled = false;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
