/*
 * Supplies the time and count deltas that bars and labels read.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.frontend.view.model.Delta;

public interface DeltaProvider {
    Delta getTimeDelta();

    Delta getCountDelta();
}
