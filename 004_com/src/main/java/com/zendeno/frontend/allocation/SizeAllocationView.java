/*
 * View for allocated sizes that passes the SIZE value kind and the given scale to its base and
 * marks itself non-cumulative. It uses allocation statistics both as its statistics and as its
 * display model.
 */
package com.zendeno.frontend.allocation;

import com.zendeno.backend.units.scales.SizeScale;
import com.zendeno.frontend.display.base.DisplayModel;
import com.zendeno.frontend.display.base.measure.ValueKind;
import com.zendeno.frontend.views.toolbar.statistics.StatisticsBase;
import com.zendeno.frontend.views.toolbar.statistics.ViewBase;
import com.zendeno.frontend.views.toolbar.statistics.ViewHost;
import com.zendeno.frontend.views.toolbar.statistics.ViewSettings;

public class SizeAllocationView extends ViewBase {

    public SizeAllocationView(ViewHost host, ViewSettings settings, SizeScale scaleCaption) {
        super(host, settings, ValueKind.SIZE, scaleCaption);
    }

    @Override
    public StatisticsBase createStatistics() {
        return new AllocationSubtreeStatistics();
    }

    @Override
    protected boolean isCumulative() {
        return false;
    }

    @Override
    public DisplayModel getModel() {
        // Returns a new statistics object on every call rather than keeping one.
        return createStatistics();
    }
}
