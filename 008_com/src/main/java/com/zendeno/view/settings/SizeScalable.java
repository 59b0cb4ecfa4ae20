package com.zendeno.view.settings;

import com.zendeno.chart.options.UnitFamily;

/**
 * A settings object that has a size scale.
 */
public interface SizeScalable {

    /**
     * Returns the size scale for the receiver.
     */
    UnitFamily getSizeScale();
}
