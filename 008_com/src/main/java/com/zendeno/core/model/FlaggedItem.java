package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;

import java.io.IOException;

/**
 * An identified object plus an int of flags. Flags follow the inherited fields on the wire in both
 * directions.
 */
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
	public void readFrom(ProfilerDataInput sdi) throws IOException {
		super.readFrom(sdi);
		flags = sdi.readInt();
	}

	@Override
	public void writeTo(CommMessage sdo) throws IOException {
		super.writeTo(sdo);
		sdo.writeInt(flags);
	}
}
