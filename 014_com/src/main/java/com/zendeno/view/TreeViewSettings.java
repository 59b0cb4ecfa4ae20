package com.zendeno.view;

import com.zendeno.view.config.option.SizeUnit;

/**
 * Tree view settings whose scale is always a SizeUnit.
 */
public abstract class TreeViewSettings extends PercentageBarSettings<SizeUnit>
{
    // fixes the scale type to SizeUnit
}
