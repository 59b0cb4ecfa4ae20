/*
 * Reads one class-object record from the heap index and either skips its body or hands its
 * references to a writer. writeFields decodes the fixed header and remembers where the body
 * starts. skipFields and readFields walk the same body layout: class loader id, marking, field
 * ids, flagged constants, marked flag, then field values. One discards the body, the other keeps
 * it. describeClass and readDeferredFields must use the same test, because together they decide
 * which value slots are present in the stream.
 */
package com.zendeno.core.engine.parser;

import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.ConstantRef;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.SimpleLongValue;

import java.io.IOException;

public class ObjectInstanceReader extends ClassObject {
	public ObjectInstanceReader() {
		super(null);
	}

	@Override
	public void writeFields(HeapAnalysis engine, HeapAnalysis.ScanMode mode, FieldWriter writer, boolean includeValue, AbstractObjectReader.Header header) throws IOException {
		this.reader = engine.getHeapReader();
		this.classAddress = engine.toPhysical(this.reader.readPointer());
		this.objectId = this.reader.readHeapId();
		// From getIdSize() 41 on, depth and refCount appear only when the engine stores them;
		// older layouts always carry both.
		if (engine.getIdSize() >= 41) {
			if ((engine.isStoreDepth())) {
				this.depth = engine.getOrCreateId(this.reader.readPointer());
			}
			this.size = this.reader.readInt();
			if ((engine.isStoreValues())) {
				this.refCount = this.reader.readInt();
			}
		} else {
			this.depth = engine.getOrCreateId(this.reader.readPointer());
			this.size = this.reader.readInt();
			this.refCount = this.reader.readInt();
		}
		// position marks the start of the body so it can be re-read later. loaded is reset because
		// only the header has been decoded.
		this.position = this.reader.getPosition();
		this.loaded = false;
		if (writer == null) {
			skipFields();
		} else {
			visitReferences(writer);
		}
	}

	private void skipFields() throws IOException {
		this.reader.skipBytes(this.reader.getIdSize());
		int marking = this.reader.readInt();
		// Only a positive marking is applied to the object; zero or a negative value leaves it
		// unchanged.
		if (marking > 0) {
			getObject().setMarking(marking);
		}
		int fieldCount = this.reader.readInt();
		// Each field entry is one id wide; for example, 3 fields with 8-byte ids skip 24 bytes.
		this.reader.skipBytes(fieldCount * this.reader.getIdSize());
		// Each constant is preceded by a true flag and holds an id plus a 4-byte value. A false
		// flag ends the list.
		while (this.reader.readBoolean()) {
			this.reader.skipBytes(this.reader.getIdSize() + 4);
		}
		this.marked = this.reader.readBoolean();
		readDeferredFields();
	}

	@Override
	protected void readFields(DumpReader in, int fieldCount) throws IOException {
		// All three lists are cleared first, so a record read twice does not accumulate entries.
		this.data.clear();
		this.constants.clear();
		this.fields.clear();

		this.classLoader.read(in);

		int marking = this.reader.readInt();
		if (marking > 0) {
			getObject().setMarking(marking);
		}
		fieldCount = this.reader.readInt();
		for (int i = 0; i < fieldCount; i++) {
			SimpleLongValue field = new SimpleLongValue();
			field.read(in);
			this.fields.add(field);
		}

		while (this.reader.readBoolean()) {
			ConstantRef constant = new ConstantRef();
			constant.read(in);
			this.constants.add(constant);
		}

		this.marked = this.reader.readBoolean();
		describeClass();
	}

	protected void describeClass() throws IOException {
		for (int i = 0; i < getObject().getFieldDescriptors().size(); i++) {
			FieldDescriptor field = (FieldDescriptor)getObject().getFieldDescriptors().get(i);
			// A value is present in the stream when the object is marked or the field is
			// object-typed. Primitive values are kept only when caching is enabled. Otherwise a
			// null is added so that data stays indexed by descriptor position.
			if ((this.marked) || (field.isObjectType())) {
				Object value = field.readValue(this.reader);
				if ((field.isObjectType()) || (this.reader.getContext().isCacheEnabled())) {
					this.data.add(value);
				} else {
					this.data.add(null);
				}
			} else {
				this.data.add(null);
			}
		}
	}

	protected void readDeferredFields() throws IOException {
		for (int i = 0; i < getObject().getFieldDescriptors().size(); i++) {
			FieldDescriptor field = (FieldDescriptor)getObject().getFieldDescriptors().get(i);
			// Uses the same presence test as describeClass, so the reader ends exactly after the
			// field values.
			if ((this.marked) || (field.isObjectType())) {
				field.skipValue(this.reader);
			}
		}
	}
}
