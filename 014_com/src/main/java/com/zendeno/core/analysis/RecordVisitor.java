package com.zendeno.core.analysis;

import com.zendeno.core.analysis.io.DataReader;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.FieldDescriptor;

import java.io.IOException;

/**
 * Receives callbacks while a record is read. Subclasses decide which kinds they accept and handle
 * indexed and sized entries. By default, field values and array spans are skipped in the stream.
 */
public abstract class RecordVisitor {

	public abstract void visitIndexed(BaseTreeModel model, int offset) throws IOException;

	public void writeDefault(BaseTreeModel model, DataReader in, FieldDescriptor field, int offset) throws IOException {
		field.skipValue(in);
	}

	public abstract void visitSized(BaseTreeModel model, long address, boolean containsReference, int level) throws IOException;

	public void writeSpan(ArrayElement model, DataReader in, int offset) throws IOException {
		// Skips elementSize × offset bytes. For example, 8-byte elements with offset 3 skip 24
		// bytes. The cast to long keeps the product from overflowing int.
		in.skipBytes((long) model.getElementSize() * offset);
	}

	public abstract boolean acceptsKind(HeapObjectType kind);
}
