/*
 * Outcomes of the service check: already running, just started, access denied, or elevated launch
 * failed.
 */
package com.zendeno.frontend.elevation;

enum ElevationStatus {
  ALREADY_RUNNING, STARTED, ACCESS_DENIED, NO_ELEVATION;
}
