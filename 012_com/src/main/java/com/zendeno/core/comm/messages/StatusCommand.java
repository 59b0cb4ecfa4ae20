/*
 * Reads an active flag, an int limit and an optional TreeNode2 after the base payload. The tree is
 * built once in the constructor around a GcReference over the given class map, and reads fill it
 * in place.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.GcReference;
import com.zendeno.core.data.TreeNode2;

import java.io.IOException;
import java.util.Map;

public class StatusCommand extends MessagePayload {
	private TreeNode2 cache;
	private boolean active;
	private int limit;

	public StatusCommand(final Map<Long, ClassInfo> map) {
		this.cache = new TreeNode2(new GcReference(map));
	}

	public void readFrom(DataReader reader) throws IOException {
		super.readFrom(reader);
		this.active = reader.readBoolean();
		this.limit = reader.readInt();
		// When the byte is not 1, the tree stays as constructed or as filled by an earlier read;
		// it is never null.
		if (reader.readByte() == 1) {
			this.cache.readFrom(reader);
		}
	}

	public boolean isActive() {
		return this.active;
	}

	public int getLimit() {
		return this.limit;
	}

	public TreeNode2 getCache() {
		return this.cache;
	}

	public boolean isFinal() {
		return true;
	}

	public boolean isPending() {
		return true;
	}
}
