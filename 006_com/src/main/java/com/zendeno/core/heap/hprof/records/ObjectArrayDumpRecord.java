/*
 * Reads both object and primitive array records: loadValues reads the id and hands off to
 * readElements, which sizes the array and either skips the elements or reports object references
 * to a sink. The marked flag tells whether element bytes follow in the stream. The no-data
 * primitive tag clears it, and then no element bytes are skipped, copied or read. readValue and
 * toChars later seek back to dumpOffset to fetch elements on demand.
 */
package com.zendeno.core.heap.hprof.records;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectHeader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.heap.hprof.constants.ElementTypes;
import com.zendeno.core.heap.tag.HprofTags;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapItemType;

import java.io.IOException;

/**
 * Reads object and primitive array dump records.
 */
public class ObjectArrayDumpRecord extends ArrayElement {
	public ObjectArrayDumpRecord() {
		super(null, null);
		marked = true;
	}

	@Override
    public void loadValues(HeapAnalysis ma, ObjectSink ps, boolean l, ObjectHeader oh) throws IOException {
		stream = ma.getObjectStore();
		if (oh.kindCode == HprofTags.primitiveArrayNoData) {
			marked = false;
		}
		id = stream.readId();
		stream.skipBytes(4);
		readElements(ps);
	}

	protected void readElements(ObjectSink ps) throws IOException {
		setDataMissing(false);
		loaded = false;
		dumpOffset = stream.getPosition();
		totalCount = stream.readInt();
		// The branch follows the type set before this call; any other type reads a code byte and
		// replaces type with the primitive kind.
		if (type == HeapItemType.OBJECT_ARRAY) {
			// Counts four bytes per element whatever the id size, so 10 elements with 8-byte ids
			// give 40+8+8=56 before word alignment.
			shallowSize = HeapClassData.alignToWord((int) (4 * totalCount + 8L + stream.idSize()));
			classId = stream.readId();

			if (ps == null) {
				stream.skipBytes(stream.idSize() * totalCount);
			} else {
				ps.onReference(this, -1);
				for (int i = 0; i < totalCount; ++i) {
					long refId = stream.readId();
					ps.onObject(this, refId, false, -1);
				}
			}
		} else {
			classId = 0;
			type = ElementTypes.fromCode(stream.readUnsignedByte());
			shallowSize = HeapClassData.alignToWord((int) (getElementSize() * (long) totalCount + 8 + stream.idSize()));
			if (ps != null) {
				ps.onReference(this, 0);
			}
			if (marked) {
				stream.skipBytesLong(getElementSize() * (long) totalCount);
			}
		}
	}

	@Override
    public long readValue(DataWriter out, int offset, long len) throws IOException {
		if (marked) {
			// Element data starts after the 4-byte count and either the class id or the one-byte
			// type code. For example, an object array with 8-byte ids, element size 8 and offset 3
			// starts 4+8+24=36 bytes past dumpOffset.
			stream.seek(dumpOffset + 4L + (type == HeapItemType.OBJECT_ARRAY ? stream.idSize() : 1)
					+ offset * getElementSize());
			// An offset at or past the end leaves nothing to copy, and that clamped len is
			// returned.
			len = Math.min(len, totalCount - offset);
			long remaining = getElementSize() * len;
			byte[] buffer = new byte[(int) Math.min(Math.max(remaining, 0L), 8192)];
			while (remaining > 0) {
				int chunk = (int) Math.min(remaining, buffer.length);
				stream.readFully(buffer, 0, chunk);
				out.write(buffer, 0, chunk);
				remaining -= chunk;
			}
			return len;
		}
		// Minus one tells the caller no data is available for a non-marked record.
		return -1;
	}

	@Override
    public char[] toChars(int offset, int len) {
		final char[] chars = new char[len];
		stream.seek(dumpOffset + 4L + (type == HeapItemType.OBJECT_ARRAY ? stream.idSize() : 1)
				+ offset * getElementSize());
		for (int i = 0; i < chars.length; ++i) {
			chars[i] = stream.readChar();
		}
		return chars;
	}

	@Override
    protected void readBody(DataReader bais, int size) throws IOException {
		totalCount = stream.readInt();
		if (type == HeapItemType.OBJECT_ARRAY) {
			classId = stream.readId();
		} else {
			classId = 0;
			type = ElementTypes.fromCode(stream.readUnsignedByte());
		}
		if (marked) {
			final int read = readElements(bais, references, type, totalCount);
			// Any elements not consumed by readElements are skipped so the stream ends at the
			// record boundary.
			if (totalCount > read) {
				stream.skipBytesLong(getElementSize() * (long) (totalCount - read));
			}
		}
	}

	@Override
    public boolean isTruncated() {
		return false;
	}
}
