/*
 * Card view model for one probe telemetry view; it always reports itself refreshable.
 */
package com.zendeno.frontend.probes.telemetry;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.window.components.cardviews.CardViewModel;

public class ProbeTelemetryViewModel extends CardViewModel<MainWindow>
{
    public ProbeTelemetryViewModel(ProbeTelemetryView view)
    {
        super(view);
    }

    @Override
    protected boolean isRefreshable()
    {
        return true;
    }

    @Override
    public int getOffset()
    {
        // The offset comes from the view's timeline, so the model keeps no offset of its own.
        return getView().getTimeline().getOffset();
    }
}
