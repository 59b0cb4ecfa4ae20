/*
 * Writes whatever ValueArg.writeTo writes for the boolean passed to it, then the list size as an
 * int and each name with writeUTF, in list order.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.List;

public class StringListMessage extends ValueArg {
	private List<String> names;

	public StringListMessage(boolean left, List<String> names) {
		super(left);
		this.names = names;
	}

	@Override
	public void writeTo(DataWriter out) throws IOException {
		super.writeTo(out);
		out.writeInt(names.size());
		for (String name : names) {
			out.writeUTF(name);
		}
	}
}
