/*
 * Parses array records from an HPROF heap buffer in two phases. During the scan, readRecord and
 * readContents read or skip the header, set dataOffset at the element count and compute an aligned
 * size estimate, and then either skip the elements or stream them to a visitor. Later readers seek
 * back from dataOffset to fetch elements on demand. The marked flag says whether element data
 * follows the header and gates every payload read.
 */
package com.zendeno.core.hprof.heap;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.AbstractHeapAnalysis.VisitMode;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.storage.buffer.AbstractBuffer;
import com.zendeno.core.engine.hprof.HeapSizes;
import com.zendeno.core.engine.hprof.types.HprofType;
import com.zendeno.core.heap2.ArrayElement;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.util.fileio.FileUtils;

import java.io.IOException;

public class ArrayDump extends ArrayElement {

	public ArrayDump() {
		super(null);
		// Arrays start marked, and only readRecord clears the flag.
		marked = true;
	}

	@Override
	public void readRecord(AbstractHeapAnalysis heapAnalysis, VisitMode scope, ObjectVisitor visitor,
			boolean collectPrimitiveArrays, ObjectDispatcher.TypeHeader details) throws IOException {
		AbstractBuffer buffer = heapAnalysis.getHeapReader();
		// this record type carries no element data
		if (details.typeCode == 195) {
			marked = false;
		}
		if (scope.includesIds()) {
			id = buffer.readPointer();
		} else {
			buffer.skipBytes(buffer.getPointerSize());
		}
		buffer.skipBytes(4); // stack trace
		readContents(buffer, heapAnalysis, scope, visitor);
	}

	private void readContents(AbstractBuffer buffer, AbstractHeapAnalysis heapAnalysis, VisitMode scope,
							  ObjectVisitor heapVisitor) throws IOException {
		loaded = false;
		// Later readers skip this 4-byte count plus the class pointer (object arrays) or the type
		// byte (primitive arrays) to reach element 0.
		dataOffset = buffer.getPosition();
		length = buffer.readInt();
		if (type == HeapItemType.OBJECT_ARRAY) {
			// With 8-byte pointers and length 3, the sum is 12 + 8 + 8 = 28 before alignment to 8.
			size = HeapSizes.align(4L * length + 8L + buffer.getPointerSize(), 8L);
			if (scope == VisitMode.FULL) {
				classId = buffer.readPointer();
			} else {
				buffer.skipBytes(buffer.getPointerSize());
			}
			if (heapVisitor == null) {
				buffer.advance((long) buffer.getPointerSize() * (long) length);
			} else {
				heapVisitor.writeCount(this, -1);
				for (long i = 0; i < length; ++i) {
					heapVisitor.writeValue(this, buffer.readPointer(), false, -1);
				}
			}
		} else {
			type = HprofType.fromCode(buffer.readUnsignedByte());
			classDesc = heapAnalysis.getClassDescFor(type);
			classId = classDesc.getClassId();
			// For example, 8-byte pointers, 4-byte elements and length 5 give 8 + 8 + 20 = 36
			// before alignment.
			size = HeapSizes.align(8L + (long) buffer.getPointerSize() + (long) getElementSize(buffer) * (long) length, 8L);
			if (heapVisitor != null) {
				heapVisitor.writeCount(this, 0);
				if (marked) {
					heapVisitor.writeTotalSize(this, buffer, length);
				}
			} else if (marked) {
				buffer.advance((long) getElementSize(buffer) * (long) length);
			}
		}
	}

	@Override
	public long writeElements(AbstractBuffer buffer, AgentDataOutput agentDataOutput, int elementIndex, long elementCount) throws IOException {
		if (marked) {
			// For example, 2-byte elements and elementIndex 3 seek to dataOffset + 4 + 1 + 6. With
			// length 10, index 8 and count 5, only 2 elements are copied. Unmarked arrays return
			// -1.
			buffer.setPosition(dataOffset + 4 + (type == HeapItemType.OBJECT_ARRAY ? buffer.getPointerSize() : 1) + (long) getElementSize(buffer) * elementIndex);
			long copyLength = Math.min(elementCount, length - elementIndex);
			FileUtils.copyStream(buffer, agentDataOutput, getElementSize(buffer) * copyLength);
			return copyLength;
		}
		return -1;
	}

	@Override
	public char[] readChars(AbstractBuffer buffer, int arrayOffset, int count) {
		// A count of -1 reads from arrayOffset to the end of the array.
		if (count == -1) {
			if (!marked) {
				return null;
			}
			count = length - arrayOffset;
		}
		char[] result = new char[count];
		buffer.setPosition(dataOffset + 4 + (type == HeapItemType.OBJECT_ARRAY ? buffer.getPointerSize() : 1)
				+ (long) getElementSize(buffer) * arrayOffset);
		for (int i = 0; i < result.length; i++) {
			result[i] = buffer.readChar();
		}
		return result;
	}

	@Override
	public byte[] readBytes(AbstractBuffer buffer, int count) {
		// Always starts at element 0. A count of -1 requests the whole payload, which is length
		// times the element size in bytes.
		if (count == -1) {
			if (!marked) {
				return null;
			}
			count = length * getElementSize(buffer);
		}
		byte[] result = new byte[count];
		buffer.setPosition(dataOffset + 4 + (type == HeapItemType.OBJECT_ARRAY ? buffer.getPointerSize() : 1));
		buffer.readFully(result);
		return result;
	}

	@Override
	protected void readContent(AbstractBuffer buffer, int valueType) throws IOException {
		length = buffer.readInt();
		if (type == HeapItemType.OBJECT_ARRAY) {
			classId = buffer.readPointer();
		} else {
			classId = 0;
			type = HprofType.fromCode(buffer.readUnsignedByte());
		}
		if (marked) {
			int values = readElements(buffer, this.values, type, length);
			if (length > values) {
				buffer.advance((long) getElementSize(buffer) * (length - values));
			}
		}
	}

	@Override
	public boolean isLarge() {
		return false;
	}

}
