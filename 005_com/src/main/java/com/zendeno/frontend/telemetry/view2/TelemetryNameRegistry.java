/*
 * Name check and name derivation used when telemetries or their lines are named.
 */
package com.zendeno.frontend.telemetry.view2;

public interface TelemetryNameRegistry {
	boolean isNameTaken(String name);

	String makeUniqueName(String name);
}
