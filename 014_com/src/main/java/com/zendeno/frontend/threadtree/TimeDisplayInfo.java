/*
 * Gives the event-count label and the thread status that a time view currently shows.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.core.comm.message.ThreadStatus2;

public interface TimeDisplayInfo {
	String getEventLabel();

	ThreadStatus2 getDisplayStatus();
}
