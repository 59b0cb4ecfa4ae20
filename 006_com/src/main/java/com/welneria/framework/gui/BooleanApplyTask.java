/*
 * Runnable that, when run, passes its stored boolean to the owning dialog's progress object
 * through setFlag.
 */
package com.welneria.framework.gui;

class BooleanApplyTask implements Runnable {
    final boolean value;
    final ProgressDialog parent;

    BooleanApplyTask(final ProgressDialog parent, final boolean value) {
        this.parent = parent;
        this.value = value;
    }

    public void run() {
        parent.progress.setFlag(value);
    }
}
