package com.zendeno.view.config.option;

/**
 * Common interface for the units of time and size scales.
 */
public interface UnitScale
{
}
