/*
 * Reads an int level followed by a byte-flagged list of IntPair children, where each leading 1
 * means another pair follows.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.data.IntPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChronoUpdate extends MessagePayload {
	private List<IntPair> children = new ArrayList<IntPair>();
	private int level;

	public List<IntPair> getChildren() {
		return this.children;
	}

	public int getLevel() {
		return this.level;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		this.level = reader.readInt();

		while (reader.readByte() == 1) {
			final IntPair child = new IntPair();
			child.readFrom(reader);
			// Pairs are appended to the list created with the object, so a second readFrom call
			// adds to the earlier children instead of replacing them.
			this.children.add(child);
		}

	}

	public boolean isFinal() {
		return false;
	}

	public boolean isPending() {
		return false;
	}
}
