/*
 * Callback that receives one SessionCommand per call.
 */
package com.zendeno.frontend.view;

import com.zendeno.core.comm.messages.SessionCommand;

public interface MessageListener {
	public void onMessage( SessionCommand command );
}
