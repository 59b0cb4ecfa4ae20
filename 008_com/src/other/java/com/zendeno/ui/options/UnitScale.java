package com.zendeno.ui.options;

// Marker for option enums that select a display unit.
public interface UnitScale {
}
