/*
 * Decodes a class record of a PHD heap dump and registers the class with the snapshot. It advances
 * the snapshot's address cursor to get the class id, then reads the instance size, super class
 * pointer, name and the class's outgoing references. With a visitor the references are stored in
 * values, reported one by one, and the record is marked loaded; without one they are skipped.
 */
package com.zendeno.core.engine.phd.records;

import com.zendeno.core.data.ClassLookup;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.heap.phd.PhdHeapSnapshot;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;

public class PhdClassRecord extends ClassDump {
    public PhdClassRecord(ClassLookup context) {
        super(context);
    }

    public PhdClassRecord() {
        this(null);
    }

    @Override
    public void readRecord(AbstractHeapAnalysis analysis, AbstractHeapAnalysis.VisitMode type, ObjectVisitor fork, boolean isSnaphot, ObjectDispatcher.TypeHeader readerTag) throws IOException {
        // Every class object gets a fixed size of 40 * 8 = 320 bytes.
        size = 40 * 8;
        
        PhdHeapSnapshot phdSnapshot = (PhdHeapSnapshot) analysis;
        AbstractBuffer heapReader = analysis.getHeapReader();

        // Attribute byte: bits 6-7 id delta width, bits 4-5 reference width, bit 3 padding flag.
        int attributes = heapReader.readUnsignedByte();
        int valueIndex = (attributes & 0xc0) >>> 6;
        int loopIndex = (attributes & 0x30) >>> 4;
        boolean padded = (attributes & 0x8) > 0;
        id = phdSnapshot.advanceAddress(valueIndex, true);
        classId = id;

        int instanceSize = heapReader.readInt();
        // Padding sits after the instance size field and before the super class pointer, so this
        // skip must stay between those two reads.
        phdSnapshot.skipIdPadding(padded);
        long superId = heapReader.readPointer();
        String className = heapReader.readUTF();
        
        int count = heapReader.readInt();
        if (fork == null) {
            this.loaded = false;
            heapReader.skipBytes((1 << loopIndex) * count);
        } else {
            this.loaded = true;
            this.values.clear();
            
            fork.writeCount(this, count);
            for (int j = 0; j < count; j++) {
                long referent = phdSnapshot.advanceAddress(loopIndex, false);
                this.values.add(Long.valueOf(referent));
                fork.writeValue(this, referent, false, -1);
            }
        }
        
        // Registration runs on both paths; the snapshot keeps the first record seen for an id.
        phdSnapshot.registerClassRecord(id, className, instanceSize, superId);
    }
}
