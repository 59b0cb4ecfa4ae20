/*
 * Reads array records from the heap index and later serves slices of their elements directly from
 * it. writeFields and readArrayBody decode the header and body and record the body offset in
 * position. readBytes, readChars and readElement later seek back to that offset through
 * elementOffset. A body holds a marked byte (absent for object arrays, which count as marked), a
 * 4-byte element count, then element data when marked. Primitive arrays keep at most 10000
 * elements in the body, and availableCount applies the same cap.
 */
package com.zendeno.core.engine.parser;

import com.zendeno.agent.data.DataCursor;
import com.zendeno.core.engine.AbstractObjectReader;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.io.StreamUtil;

import java.io.IOException;

public class PrimitiveArrayReader extends ArrayElement {
	protected PrimitiveArrayReader() {
		super(null);
	}

	@Override
	public void writeFields(HeapAnalysis engine, HeapAnalysis.ScanMode mode, FieldWriter writer, boolean includeValue, AbstractObjectReader.Header header) throws IOException {
		setType(header.type);

		this.reader = engine.getHeapReader();
		this.classAddress = engine.toPhysical(this.reader.readPointer());
		this.objectId = this.reader.readHeapId();

		if (engine.getIdSize() >= 41) {
			if ((engine.isStoreDepth())) {
				this.depth = engine.getOrCreateId(this.reader.readPointer());
			}
			// In this layout size is stored in 4-byte units, so a stored 6 becomes 24.
			this.size = ((long) this.reader.readInt() << 2);
			if ((engine.isStoreValues())) {
				this.refCount = this.reader.readInt();
			}
		} else {
			this.depth = engine.getOrCreateId(this.reader.readPointer());
			this.size = this.reader.readInt();
			this.refCount = this.reader.readInt();
		}
		readArrayBody(engine, writer, includeValue);
	}

	@Override
	protected void readFields(DumpReader in, int fieldCount) throws IOException {
		HeapObjectType type = getType();
		this.marked = true;
		// Object arrays carry no marked byte, so they are always marked.
		if (type != HeapObjectType.OBJECT_ARRAY) {
			this.marked = in.readBoolean();
		}
		readCountAndElements(in, type);
	}

	protected void readCountAndElements(DumpReader in, HeapObjectType type) throws IOException {
		this.elementCount = in.readInt();
		if (this.marked) {
			readElements(in, this.data, type, this.elementCount);
		}
	}

	@Override
	public long readElement(DataCursor dos, int startIndex, long length) throws IOException {
		// A return of -1 means no element data was stored for this array.
		if (this.marked) {
			this.reader.setPosition(elementOffset(startIndex));
			long toRead = availableCount(startIndex, length);
			StreamUtil.copy(this.reader, dos, toRead * getElementSize());
			return toRead;
		}
		return -1L;
	}

	public long availableCount(int startIndex, long length) {
		int count = this.elementCount;
		if ((count > 10000) && (this.type != HeapObjectType.OBJECT_ARRAY)) {
			count = 10000;
		}
		// The result is clamped to the range 0 to length. For example, an int array of 20000
		// elements is capped to 10000; with start 9990 and length 50, this returns 10.
		return Math.max(0L, Math.min(length, count - startIndex));
	}

	@Override
	public byte[] readBytes(int startIndex, int size) {
		if (!this.marked) {
			return null;
		}

		// Here size counts bytes, and -1 means all available. The cap is the available element
		// count times the element size.
		int availableCount = (int)availableCount(startIndex, 9223372036854775807L) * getElementSize();
		if ((size == -1) || (size > availableCount)) {
			size = availableCount;
		}

		byte[] bytes = new byte[size];
		this.reader.setPosition(elementOffset(startIndex));
		this.reader.readFully(bytes);
		return bytes;
	}

	protected long elementOffset(int startIndex) {
		// The 4 skips the element count and the extra 1 skips the marked byte. For a primitive
		// array with element size 4 and start index 3, the offset is position + 17.
		return this.position + 4L + (this.type == HeapObjectType.OBJECT_ARRAY ? 0 : 1) + (long) startIndex * getElementSize();
	}

	@Override
	public char[] readChars(int startIndex, int size) {
		if (!this.marked) {
			return null;
		}
		int availableCount = (int)availableCount(startIndex, 9223372036854775807L);
		// Here size counts chars rather than bytes.
		if ((size == -1) || (size > availableCount)) {
			size = availableCount;
		}
		char[] chars = new char[size];
		this.reader.setPosition(elementOffset(startIndex));
		for (int i = 0; i < chars.length; i++) {
			chars[i] = this.reader.readChar();
		}
		return chars;
	}

	protected void readArrayBody(HeapAnalysis engine, FieldWriter writer, boolean includeValue) throws IOException {
		this.loaded = false;
		// position is taken before the marked byte, and elementOffset relies on that.
		this.position = this.reader.getPosition();
		HeapObjectType type = getType();
		this.marked = true;
		if (type != HeapObjectType.OBJECT_ARRAY) {
			this.marked = this.reader.readBoolean();
		}
		this.elementCount = this.reader.readInt();
		if (this.marked) {
			int readCount = this.elementCount;
			if ((readCount > 10000) && (type != HeapObjectType.OBJECT_ARRAY)) {
				readCount = 10000;
			}
			// Object arrays report each referenced heap id to the writer. Primitive arrays report
			// a count of 0 and pass their raw bytes through writeArray. Without a writer, the
			// element bytes are skipped so the reader ends at the next record.
			if ((writer != null) && (type == HeapObjectType.OBJECT_ARRAY)) {
				writer.writeCount(this, readCount);
				for (int i = 0; i < readCount; i++) {
					writer.writeValue(this, this.reader.readHeapId(), false, -1);
				}
			} else if (writer != null) {
				writer.writeCount(this, 0);
				writer.writeArray(this, this.reader, readCount);
			} else {
				this.reader.skipBytes(readCount * getElementSize());
			}
		} else if (writer != null) {
			writer.writeCount(this, 0);
		}
	}
}
