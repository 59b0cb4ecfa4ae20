package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.SizeUnit;

/**
 * Percentage settings with a size scale.
 */
public abstract class CumulativeSettingsBase extends PercentageSettings<SizeUnit>
{
}
