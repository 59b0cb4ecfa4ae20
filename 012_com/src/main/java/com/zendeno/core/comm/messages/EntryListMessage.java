/*
 * Message reading a tree followed by a count-prefixed list of IdFlags items, and reporting itself
 * as both pending and final.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.model.IdFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EntryListMessage extends TreeMessage {
	private List<IdFlags> items;

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);

		// A count of zero or less leaves items null rather than empty, so callers of getItems must
		// handle null.
		int count = reader.readInt();
		if (count > 0) {
			this.items = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				IdFlags nodeId = new IdFlags();
				nodeId.readFrom(reader);
				this.items.add(nodeId);
			}
		}
	}

	public List<IdFlags> getItems() {
		return this.items;
	}
}
