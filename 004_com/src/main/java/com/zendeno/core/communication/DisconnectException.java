/*
 * Checked IOException with a fixed message, marking an ordinary, intended disconnect.
 */
package com.zendeno.core.communication;

import java.io.IOException;

public class DisconnectException extends IOException {

	public DisconnectException() {
		super("regular disconnect");
	}

}
