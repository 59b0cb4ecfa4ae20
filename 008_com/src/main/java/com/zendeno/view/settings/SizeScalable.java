package com.zendeno.view.settings;

import com.zendeno.ui.options.UnitScale;

/**
 * A settings object that has a size scale.
 */
public interface SizeScalable {

    /**
     * Returns the size scale for the receiver.
     */
    UnitScale getSizeScale();
}
