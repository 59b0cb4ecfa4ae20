/*
 * Lists the states a thread can have toward a monitor; they are used to group and describe lock
 * events.
 */
package com.zendeno.frontend.locking;

public enum MonitorState
{
  BLOCKED,  WAITING,  OWNING;
}
