/*
 * Reads one heap record at a time. It takes a single tag byte, maps it to a HeapObjectType, and
 * passes the rest of the read to one of three tree models supplied at construction: classes,
 * instances, or everything else. The same model objects and the same Header are reused on every
 * call, so a returned model reflects only the most recent record.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.analysis.io.DataReader;
import com.zendeno.core.calltree.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.CallTreeTableModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.util.iteration.lookup.ClassLookup;

import java.io.IOException;

public abstract class RecordReader {

	public static class Header {
		public int tag;
		public HeapObjectType kind;
	}

	private Header header = new Header();

	private ClassRecord classReader;

	private CallTreeTableModel instanceReader;

	private ArrayElement otherReader;

	protected RecordReader(ClassRecord classReader, CallTreeTableModel instanceReader, ArrayElement otherReader) {
		this.classReader = classReader;
		this.instanceReader = instanceReader;
		this.otherReader = otherReader;
	}

	public BaseTreeModel readRecord(HeapAnalysis analysis, ClassLookup<ClassData> classLookup, HeapAnalysis.ReadMode mode, boolean showReferrers, RecordVisitor visitor, boolean usePredefinedData) throws IOException {
		readHeader(analysis.getLoader(), header);

		// A tag that HeapObjectType.fromCode cannot map yields a null kind, and the method then
		// returns null without choosing a reader.
		if (header.kind == null) {
			return null;
		}

		BaseTreeModel base;

		switch (header.kind) {
			case CLASS:
				base = classReader;
				break;
			case INSTANCE:
				base = instanceReader;
				break;
			default:
				// The shared fallback reader serves several kinds, so it is told which kind the
				// current record is.
				base = otherReader;
				otherReader.setKind(header.kind);
				break;
		}

		base.setLookup(classLookup);

		base.setShowInstances(analysis.isShowInstances());

		base.setCollapse(showReferrers);

		// A visitor that does not accept this kind is dropped, so the model reads the record
		// without callbacks.
		if (visitor != null && !visitor.acceptsKind(header.kind)) {
			visitor = null;
		}

		base.read(analysis, mode, visitor, usePredefinedData, header);

		return base;
	}

	protected void readHeader(DataReader in, Header header) throws IOException {
		header.tag = readTag(in);
		header.kind = HeapObjectType.fromCode(header.tag);
	}

	/**
	 * Reads one unsigned byte, so tags range from 0 to 255.
	 */
	protected short readTag(DataReader in) throws IOException {
		return (short) in.readUnsignedByte();
	}
}
