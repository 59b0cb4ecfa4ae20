package com.zendeno.chart.options;

/**
 * Marker interface shared by the unit enums.
 */
public interface UnitFamily
{
}
