/*
 * Keys the two tabs of the monitor history dialog: recording and time line.
 */
package com.zendeno.frontend.viewsettings;

public enum HistoryKind {
	RECORDING, TIMELINE
}
