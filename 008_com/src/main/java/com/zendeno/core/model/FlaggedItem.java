/*
 * Adds an int flags word to an identified object and serializes it right after the superclass
 * fields, so reading and writing keep one order: parent fields first, then flags.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;

import java.io.IOException;

public class FlaggedItem extends IdentifiedObject {
	private int flags;

	public FlaggedItem(long id) {
		this.id = id;
	}

	public FlaggedItem() {
	}

	public int getFlags() {
		return flags;
    }

	@Override
	public void read(ProfilerDataInput sdi) throws IOException {
		super.read(sdi);
		flags = sdi.readInt();
	}

	@Override
	public void write(CommMessage sdo) throws IOException {
		super.write(sdo);
		sdo.writeInt(flags);
	}
}
