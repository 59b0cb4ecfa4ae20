/*
 * Collects class descriptions streamed from the connection and later resolves them against an
 * object graph's index. readFrom adds each received class to a map keyed by its id and to a list
 * of classes still waiting to be resolved. applyTo then resolves either the waiting classes or,
 * when the graph reports replaced ids, every class in the map, and empties the waiting list.
 * Sending is not supported, so instances are only ever read.
 */
package com.zendeno.core.comm.response;

import com.zendeno.core.comm.CommInputStream;
import com.zendeno.core.comm.CommObject;
import com.zendeno.core.comm.CommOutputStream;
import com.zendeno.core.data.ClassEntry;
import com.zendeno.core.data.ClassInfo;
import com.zendeno.core.util.collection.index.Index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassInfoResponse implements CommObject, ClassInfoView {
	private Map<Long, ClassInfo> classesById;
	private List<ClassInfo> classList = new ArrayList<ClassInfo>();

	public ClassInfoResponse() {
		this.classesById = new HashMap<Long, ClassInfo>();
	}

	public Map<Long, ClassInfo> getClassesById() {
		return this.classesById;
	}

	@Override
	public void readFrom(CommInputStream in) throws IOException {
		// Each class record follows a marker byte, and any value other than 1 ends the list. A
		// later class with an id already seen replaces the map entry, but both copies stay in the
		// waiting list.
		while (in.readByte() == 1) {
			ClassInfo klass = new ClassInfo();
			klass.readFrom(in);
			this.classesById.put(klass.getId(), klass);
			classList.add(klass);
		}
	}

	@Override
	public void send(CommOutputStream out) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void applyTo(ObjectGraphResponse objectGraph) {
		Index<ClassEntry> objectIndex = objectGraph.getObjectIndex();

		Collection<Long> duplicateIds = objectGraph.getDuplicateIds();
		if (duplicateIds.size() == 0) {
			// only the classes received since the last call need resolving
			for (ClassInfo classDesc : classList) {
				classDesc.resolve(objectIndex);
			}
		} else {
			// entries in the index were replaced, so every known class is resolved again
			for (ClassInfo classDesc : this.classesById.values()) {
				classDesc.resolve(objectIndex);
			}
			// Clearing the graph's set here means the next call resolves only newly received
			// classes, unless the graph records new replacements in the meantime.
			duplicateIds.clear();
		}
		classList.clear();
	}
}
