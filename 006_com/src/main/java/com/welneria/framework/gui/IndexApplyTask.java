/*
 * Runnable that, when run, passes its stored index to the owning dialog's progress object through
 * setIndex.
 */
package com.welneria.framework.gui;

class IndexApplyTask implements Runnable {
    final int value;
    final ProgressDialog parent;

    IndexApplyTask(final ProgressDialog parent, final int value) {
        this.parent = parent;
        this.value = value;
    }

    public void run() {
        parent.progress.setIndex(value);
    }

}
