/*
 * Invoked once per root by RetainedSizeCalculator.computeSize.
 */
package com.zendeno.core.backref.path;

public interface WalkCallback {
    public void onStep();
}
