/*
 * Provides the ScaleOption of a settings object; SizeScaleSettings returns its size scale.
 */
package com.zendeno.view.settings;

import com.zendeno.display.units.ScaleOption;

public interface ScaleProvider {
    ScaleOption getScale();
}
