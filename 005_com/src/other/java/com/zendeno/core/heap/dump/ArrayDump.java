/*
 * Reads one array record from the heap segment and keeps just enough to re-read its elements
 * later. read takes the ID and skips the stack trace serial. readBody then notes where the element
 * count starts, derives the aligned byte size, and either streams the elements into a FieldWriter
 * or skips over them. readElement, readBytes and readChars later seek the shared reader back to
 * that start position. The complete flag, cleared by one header size, decides whether element data
 * is handled at all.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.agent.data.DataCursor;
import com.zendeno.core.engine.FieldWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.HeapAnalysis.ScanMode;
import com.zendeno.core.engine.HeapSegment.Header;
import com.zendeno.core.engine.hprof.HprofSizes;
import com.zendeno.core.engine.hprof.basic.BasicTypes;
import com.zendeno.core.io.dump.DumpReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.util.io.StreamCopier;

import java.io.IOException;

/**
 * Represents a record found in a Java heap dump which represents a Java array.
 *
 */
public class ArrayDump extends ArrayElement {

    /**
     * Creates a new {@link ArrayDump} which can be used to read the array from a dump file.
     */
    public ArrayDump() {
        super(null);
        this.complete = true;
    }

    @Override
    public void read(HeapAnalysis analysis, ScanMode mode, FieldWriter writer, boolean precise, Header header) throws IOException {
        this.reader = analysis.getHeapReader();

        // Only this size clears complete. After that, readBody leaves incomplete primitive data
        // unread, readElement returns -1, and open-ended readBytes or readChars return null.
        if (header.size == 195) {
            this.complete = false;
        }

        if (mode.isWithId()) {
            this.id = this.reader.readPointer();
        } else {
            this.reader.skipBytes(this.reader.getPointerSize());
        }

        // ignore stack trace serial number
        this.reader.skipBytes(4);

        readBody(mode, writer);
    }

    /**
     * Common assignment of bulk array values.
     * 
     * @param mode
     *            scan mode to use
     * @param writer
     *            optional field writer
     * @throws IOException
     *             on I/O errors
     */
    protected void readBody(ScanMode mode, FieldWriter writer) throws IOException {
        this.resolved = false;
        // startPosition points at the element count; the lazy readers add 4 for it, plus the class
        // ID or the type byte, to reach element zero.
        this.startPosition = this.reader.getPosition();
        this.elementCount = this.reader.readInt();

        // elementType must already be set for object arrays; every other record has its type read
        // from the byte that follows the count.
        if (this.elementType == HeapObjectType.OBJECT_ARRAY) {
            // instance size, aligned to 8 bytes
            this.byteSize = HprofSizes.align(4 * this.elementCount + 8L + this.reader.getPointerSize(), 8L);

            if (mode == ScanMode.FULL) {
                this.classId = this.reader.readPointer();
            } else {
                this.reader.skipBytes(this.reader.getPointerSize());
            }

            if (writer == null) {
                // Without a writer the element IDs are skipped, so the reader ends after the
                // record.
                this.reader.skipBytes(this.reader.getPointerSize() * this.elementCount);
            } else {
                // Object arrays announce count -1 to the writer and then pass each element ID one
                // by one.
                writer.writeCount(this, -1);

                for (int i = 0; i < this.elementCount; ++i) {
                    writer.writeValue(this, this.reader.readPointer(), false, -1);
                }
            }
        } else {
            this.classId = 0L;
            this.elementType = BasicTypes.toObjectType(this.reader.readUnsignedByte());

            // For 3 elements of size 2 and 8-byte pointers, this is 6 + 8 + 8 = 22 before
            // alignment to 8.
            this.byteSize = HprofSizes.align((long) getElementSize() * this.elementCount + 8L + this.reader.getPointerSize(), 8L);

            if (writer != null) {
                writer.writeCount(this, 0);

                // Incomplete arrays give the writer only the count and leave the element bytes
                // unread.
                if (this.complete) {
                    writer.writeArray(this, this.reader, this.elementCount);
                }
            } else if (this.complete) {
                this.reader.advance((long) getElementSize() * this.elementCount);
            }
        }
    }

    @Override
    public long readElement(DataCursor writer, int index, long count) throws IOException {
        if (this.complete) {
            // Offset of element index: for a primitive array with 4-byte elements, index 3 lands
            // at startPosition + 4 + 1 + 12 = startPosition + 17.
            this.reader.setPosition(this.startPosition + 4L + (this.elementType == HeapObjectType.OBJECT_ARRAY ? this.reader.getPointerSize()
                            : 1) + index * getElementSize());
            // Copies at most the elements left after index: asking for 100 from index 4 of a
            // 10-element array copies 6.
            long copied = Math.min(count, this.elementCount - index);
            StreamCopier.copy(this.reader, writer, getElementSize() * copied);

            return copied;
        }

        return -1L;
    }

    @Override
    public byte[] readBytes(int index, int length) {
        if (length == -1) {
            if (!this.complete) {
                return null;
            }

            // A length of -1 means up to the last element, which requires a complete array.
            length = this.elementCount - index;
        }

        byte[] copy = new byte[length];
        this.reader.setPosition(this.startPosition + 4L + (this.elementType == HeapObjectType.OBJECT_ARRAY ? this.reader.getPointerSize()
                        : 1) + index * getElementSize());
        this.reader.readFully(copy);

        return copy;
    }

    @Override
    public char[] readChars(int index, int length) {
        if (length == -1) {
            if (!this.complete) {
                return null;
            }

            length = this.elementCount - index;
        }

        char[] copy = new char[length];
        this.reader.setPosition(this.startPosition + 4L + (this.elementType == HeapObjectType.OBJECT_ARRAY ? this.reader.getPointerSize()
                        : 1) + index * getElementSize());

        // Chars are pulled one readChar call at a time, starting from the computed offset.
        for (int i = 0; i < copy.length; ++i) {
            copy[i] = this.reader.readChar();
        }

        return copy;
    }

    @Override
    public boolean isTruncated() {
        return false;
    }

    @Override
    protected void readValues(DumpReader reader, int size) throws IOException {
        // Parses the count and the class ID or type byte again, so the shared reader must sit at
        // the element count before this call.
        this.elementCount = this.reader.readInt();

        if (this.elementType == HeapObjectType.OBJECT_ARRAY) {
            this.classId = this.reader.readPointer();
        } else {
            this.classId = 0L;
            this.elementType = BasicTypes.toObjectType(this.reader.readUnsignedByte());
        }

        if (this.complete) {
            int available = readElements(reader, this.values, this.elementType, this.elementCount);

            // When fewer values were read than the count, the rest are skipped so the reader ends
            // after the record.
            if (this.elementCount > available) {
                this.reader.advance((long) getElementSize() * (this.elementCount - available));
            }
        }
    }

}
