/*
 * Parses instance records stored as a run of field entries, each a size byte, a short index into
 * the class's instance fields and the value, ended by a size byte of zero or less, read signed.
 * The sink variant records dumpOffset and reports object fields to an ObjectSink with their field
 * index; the DataReader variant stores each value in references by field index. From version 20
 * both skip entries whose size disagrees with the descriptor or whose index is out of range,
 * keeping the stream aligned.
 */
package com.zendeno.core.heapdump;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.ReferenceNode;

import java.io.IOException;
import java.util.ArrayList;

public class ThreadItemReader extends ReferenceNode
{
    public ThreadItemReader() {
        super(null, null);
    }

    @Override
    protected void readBody(ObjectSink sink) throws IOException {

        loaded = false;
        dumpOffset = stream.getPosition();

        ArrayList<HeapFieldDescriptor> fields = getClassInfo().getAllInstanceFields();

        if(sink != null)
            sink.onReference(this, -2);

        int fieldSize;

        while((fieldSize = stream.readByte()) > 0) {

            short index = stream.readShort();

            try {

                HeapFieldDescriptor fd = fields.get(index);

                // From version 20 the size byte is checked against the descriptor; on mismatch
                // exactly fieldSize bytes are skipped instead of parsing the value.
                if(stream.getAnalysis().getVersion() >= 20 && fd.sizeOf(stream.getIdSize()) != fieldSize) {

                    if(HeapAnalysis.debugHeapDump) {

                        System.err.println("error reading item 3: class: " + getClassInfo().getClassName() + ", index: " +
                                index + ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + stream.getPosition());

                        System.err.println(fd);
                    }

                    stream.skipBytes(fieldSize);
                }
                else if(sink != null && fd.isObjectType())
                    sink.onObject(this, stream.readId(), fd.isWeakReferent(getClassInfo()), index);
                else
                    fd.skipValue(stream);

            } catch(IndexOutOfBoundsException e) {

                // Index beyond the field list: from version 20 the entry is dropped by skipping
                // fieldSize bytes and reading continues; earlier versions stop with the exception.
                if(stream.getAnalysis().getVersion() >= 20) {

                    if(HeapAnalysis.debugHeapDump)
                        System.err.println("error reading item: class: " + getClassInfo().getClassName() + ", index: " +
                                index + ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + stream.getPosition());

                    stream.skipBytes(fieldSize);
                }
                else
                    throw e;
            } catch(RuntimeException ex) {

                // Any other runtime failure is always printed with class and index before being
                // rethrown, unlike the debug-only messages above.
                System.err.println("class: " + getClassInfo().getClassName() + " index: " + index);
                throw ex;
            }
        }
    }

    @Override
    protected void readBody(DataReader inputStream, int index) throws IOException {

        ArrayList<HeapFieldDescriptor> fields = getClassInfo().getAllInstanceFields();
        int fieldSize;

        while((fieldSize = stream.readByte()) > 0) {

            short fieldIndex = stream.readShort();

            try {

                HeapFieldDescriptor fd = (HeapFieldDescriptor) fields.get(fieldIndex);

                if(stream.getAnalysis().getVersion() >= 20 && fd.sizeOf(stream.getIdSize()) != fieldSize) {

                    if(HeapAnalysis.debugHeapDump) {

                        System.err.println("error reading item 4: class: " + getClassInfo().getClassName() + ", index: " +
                                fieldIndex + ", count: " + fields.size() + ", size: " + fieldSize + ", position: " + stream.getPosition());

                        System.err.println(fd);
                    }

                    stream.skipBytes(fieldSize);
                }
                else {

                    // Pads references with 0L up to fieldIndex so set can address it even when
                    // earlier indexes were absent or skipped.
                    for(int i = references.size(); i < fieldIndex + 1; i++)
                        references.add(0L);

                    references.set(fieldIndex, fd.readValue(inputStream));
                }
            } catch(IndexOutOfBoundsException e) {

                if(stream.getAnalysis().getVersion() >= 20) {

                    if(HeapAnalysis.debugHeapDump)
                        System.err.println("error reading item 2: class: " + getClassInfo().getClassName() + ", index: " +
                                fieldIndex + ", count: " + fields.size());

                    stream.skipBytes(fieldSize);
                }
                else
                    throw e;
            }
        }

        // Pads the tail so references ends with one slot per instance field; five fields and a
        // single entry at index 3 give 0, 0, 0, value, 0.
        for(int i = references.size(); i < getClassInfo().getAllInstanceFields().size(); i++)
            references.add(0L);
    }
}
