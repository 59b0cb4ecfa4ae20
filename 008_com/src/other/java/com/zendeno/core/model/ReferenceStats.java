/*
 * Extends a reference path with an occurrence count and a byte total, which are either read after
 * the path's own fields or built up locally through accumulate. describeInto exports the kind, an
 * optional name and both totals into a string map, and equality is by identity.
 */
package com.zendeno.core.model;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.util.collections.maps.IdNameMap;
import com.zendeno.core.util.collections.sets.AllocationIdList;
import com.zendeno.core.util.factory.ClassIdSetFactory;
import com.zendeno.core.heap.CallRecorder;
import com.zendeno.core.comm.CommMessage;

import java.io.IOException;
import java.util.Map;

public class ReferenceStats extends ReferencePath {
	private int count;
	private long sizeBytes;
	private AllocationIdList filter;

	public ReferenceStats(RefType kind, Long id, int flags) {
		super(kind, id, flags);
	}

	public ReferenceStats(RefType kind, int flags) {
		super(kind, flags);
	}

	public ReferenceStats() {
	}

	public int getCount() {
		return count;
	}

	public long getSizeBytes() {
		return sizeBytes;
	}

	/**
	 * A reachable, non-null instance is counted only the first time its id, cut to an int, enters
	 * the lazily created filter; other calls always count, and a null instance adds no bytes.
	 */
	public void accumulate(boolean reachable, CallRecorder instance) {
		if (reachable && instance != null) {
			if (filter == null) {
				filter = ClassIdSetFactory.create(4);
			}
			int id = (int)instance.getObjectId();
			if (!filter.add(id)) return;
		}
		count++;
		sizeBytes += instance == null ? 0 : (long)instance.getShallowSize();
	}

	/**
	 * Dropping the filter lets the next pass count the same instances again.
	 */
	public void resetFilter() {
		filter = null;
	}

	@Override
	public void writeTo(CommMessage sdo) throws IOException {
		super.writeTo(sdo);
	}

	@Override
	public void readFrom(ProfilerDataInput sdi) throws IOException {
		super.readFrom(sdi);
		this.count = sdi.readInt();
		this.sizeBytes = sdi.readLong();
	}

	@Override
	public int hashCode() {
		int hash = 29 * super.hashCode();
		hash += count;
		hash = 29 * hash + (int)(sizeBytes ^ sizeBytes >>> 32);
		return hash;
    }

    @Override
    public boolean equals(Object obj) {
	    return obj == this;
    }

	public void describeInto(Map<String, String> purpose, IdNameMap<ClassDesc> snapshotIndex, Map<Long, ClassInfo> classMap) {
		RefType kind = getKind();
		String kindString = kind.toString();
		purpose.put("referenceType", kindString);
		String referenceName = describe(snapshotIndex, classMap).getText();
		// The name is stored only when it differs from the kind's text or the kind is named.
		if (!referenceName.equals(kindString) || kind.isNamed()) {
			purpose.put("referenceName", referenceName);
		}
		purpose.put("count", String.valueOf(count));
		purpose.put("sizeBytes", String.valueOf(sizeBytes));
	}
}
