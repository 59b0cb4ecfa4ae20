package com.zendeno.view.settings;

import com.zendeno.chart.options.MemoryUnit;

/**
 * The settings for all who use a size scale (memory unit).
 */
public abstract class SizeScaledViewSettings extends ProfileSettings<MemoryUnit> {

}
