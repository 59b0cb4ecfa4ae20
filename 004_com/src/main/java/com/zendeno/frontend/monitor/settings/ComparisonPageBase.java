/*
 * Adds nothing to GridLinesSettingsPage, except that it stays abstract and passes the frame to the
 * parent.
 */
package com.zendeno.frontend.monitor.settings;

import com.zendeno.frontend.windows.FrameSession;

public abstract class ComparisonPageBase<F extends FrameSession> extends GridLinesSettingsPage<F> {
    protected ComparisonPageBase(F frame) {
        super(frame);
    }
}
