/*
 * Empty marker type shared by SizeUnit and TimeUnit, declaring no methods.
 */
package com.zendeno.frontend.chart.options;

public interface Unit {
}
