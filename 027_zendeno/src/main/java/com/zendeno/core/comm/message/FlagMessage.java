/*
 * Message that carries one boolean: writeTo writes whatever Message.writeTo writes, then the flag,
 * and isFlag returns it.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class FlagMessage extends Message {
	private boolean flag;

	public FlagMessage(int messageId, boolean flag) {
	    super(messageId);
		this.flag = flag;
	}

	@Override
	public void writeTo(DataWriter out) throws IOException {
		super.writeTo(out);
		out.writeBoolean(flag);
	}

    public boolean isFlag() {
        return flag;
    }
}
