/*
 * Carries no data beyond the base payload and reports true from both isFinal and isPending.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.MessagePayload;

public class DumpCommand extends MessagePayload {
	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}
}
