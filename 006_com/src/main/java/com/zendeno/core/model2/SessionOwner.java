/*
 * Gives access to an AgentInterface; ProfileData passes owners to feeds and ClassTrackers.
 */
package com.zendeno.core.model2;

import com.zendeno.core.comm.AgentInterface;

public interface SessionOwner {

	AgentInterface getConnection();

}
