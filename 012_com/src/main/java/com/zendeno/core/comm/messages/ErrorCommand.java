/*
 * Reads a boolean flag and a UTF string after the base payload. The flag starts true, so getFlag
 * reports true before any read, while the text stays null until then.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;

import java.io.IOException;

public class ErrorCommand extends MessagePayload {
	private boolean flag = true;
	private String text;

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		this.flag = reader.readBoolean();
		this.text = reader.readUTF();
	}

	public boolean getFlag() {
		return this.flag;
	}

	public String getText() {
		return this.text;
	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
