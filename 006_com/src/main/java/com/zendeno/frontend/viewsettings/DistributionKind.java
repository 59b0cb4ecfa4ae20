/*
 * Keys the tabs of the method statistics dialog, where GRAPH is the only constant.
 */
package com.zendeno.frontend.viewsettings;

public enum DistributionKind {
	GRAPH
}
