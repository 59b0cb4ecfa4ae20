package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;

/**
 * A command payload of one flag; subclasses write their own fields after it.
 */
public class ValueArg implements Streamable {
	private boolean value;

	public ValueArg(boolean value) {
		this.value = value;
	}

	public void readFrom(DataReader in) throws IOException {
		value = in.readBoolean();
	}

	public void writeTo(DataWriter out) throws IOException {
		out.writeBoolean(value);
	}
}
