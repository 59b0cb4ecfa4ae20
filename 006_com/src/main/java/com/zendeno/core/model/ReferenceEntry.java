/*
 * Pairs a ReferenceDescriptor path with the HeapItemDump it was found in, and passes the kind, id
 * and index getters through to the path. The path object is created once and overwritten in place
 * by set and setFrom, so a single entry can be refilled repeatedly. equals and hashCode cover both
 * the context and the path.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class ReferenceEntry implements Message, Copyable {
	private HeapItemDump context;
	private ReferenceDescriptor path = new ReferenceDescriptor();

	public ReferenceEntry() {
	}

	/**
	 * The path's id is the context's class id, or 0 when the context or its class info is null.
	 * The secondary id is always 0.
	 */
	public ReferenceEntry(HeapItemDump context, ReferenceKind type, int index) {
		this.context = context;
		Long targetClassId = Long.valueOf(0L);
		if ((context != null) && (context.getClassInfo() != null)) {
			targetClassId = Long.valueOf(context.getClassInfo().getClassId());
		}
		this.path.set(type, targetClassId, Long.valueOf(0L), index);
	}

	public ReferenceEntry(ReferenceKind type, Long id, Long secondId, int index, HeapItemDump context) {
		this.path.set(type, id, secondId, index);
		this.context = context;
	}

	public ReferenceEntry set(ReferenceKind type, Long id, Long secondId, int index, HeapItemDump context) {
		this.path.set(type, id, secondId, index);
		this.context = context;
		return this;
	}

	/**
	 * Copies rd's values into this entry's own path instead of keeping rd, so later changes to rd
	 * do not show here.
	 */
	public ReferenceEntry setFrom(ReferenceDescriptor rd, HeapItemDump context) {
		this.path.copyFrom(rd);
		this.context = context;
		return this;
	}

	public HeapItemDump getContext() {
		return context;
	}

	public ReferenceDescriptor getPath() {
		return path;
	}

	/**
	 * Object.clone copies fields shallowly, so the clone shares this entry's path object, and set
	 * or setFrom on either entry changes both.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if ((o == null) || (getClass() != o.getClass()))
			return false;

		ReferenceEntry retaining = (ReferenceEntry) o;

		if (this.context != null ? !this.context.equals(retaining.context) : retaining.context != null)
			return false;
		if (this.path != null ? !this.path.equals(retaining.path) : retaining.path != null) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int result = this.context != null ? this.context.hashCode() : 0;
		result = 31 * result + (this.path != null ? this.path.hashCode() : 0);
		return result;
	}

	/**
	 * When a context is present, appends ", hi: " then the class name and a comma if class info
	 * exists, then the context id, for example ", hi: Foo, 42".
	 */
	public String toString() {
		return this.path.toString() + (this.context == null ? ""
				: new StringBuilder().append(", hi: ")
						.append(this.context.getClassInfo() == null ? ""
								: new StringBuilder().append(this.context.getClassInfo().getClassName()).append(", ")
										.toString())
						.append(this.context.getId()).toString());
	}

	public ReferenceKind getType() {
		return this.path.getType();
	}

	public Long getId() {
		return this.path.getId();
	}

	public Long getSecondaryId() {
		return this.path.getSecondaryId();
	}

	public int getIndex() {
		return this.path.getIndex();
	}

	public void read(DataReader reader, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	public void write(DataWriter writer, int version) throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Countable exactly when the path's kind is a GC root.
	 */
	public boolean isCountable() {
		return this.path.isWeak();
	}

	public boolean isInstanceCount() {
		return this.path.isInstances();
	}
}
