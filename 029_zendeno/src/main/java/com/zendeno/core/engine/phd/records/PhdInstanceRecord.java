/*
 * Decodes an object instance record of a PHD heap dump in one of three layouts chosen by the tag
 * code. Two short forms are packed into the tag, and one long form uses an attribute byte. Each
 * layout yields the id (a delta applied to the snapshot's address cursor), the class id, a
 * reference count and the byte width of each reference. The references are then either skipped or
 * decoded and sent to the visitor. Size comes from the class's instance size, unless the long form
 * in version 6 and later stores it after the references.
 */
package com.zendeno.core.engine.phd.records;

import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.ObjectDispatcher;
import com.zendeno.core.engine.ObjectVisitor;
import com.zendeno.core.heap.phd.PhdHeapSnapshot;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.InstanceDump;
import com.zendeno.core.storage.buffer.AbstractBuffer;

import java.io.IOException;

public class PhdInstanceRecord extends InstanceDump {
    public PhdInstanceRecord () {
        super(null);
        this.marked = false;
    }
    
    @Override
    public void readRecord(AbstractHeapAnalysis analysis, AbstractHeapAnalysis.VisitMode type, ObjectVisitor fork, boolean isSnaphot, ObjectDispatcher.TypeHeader readerTag) throws IOException {
        PhdHeapSnapshot phdSnapshot = (PhdHeapSnapshot) analysis;
        AbstractBuffer heapReader = analysis.getHeapReader();

        int count;
        int attributes;
        int loopIndex;
        int valueIndex;
        boolean hasSize = false;
        
        // Tag bit 7: the class id comes from one of four remembered class pointers (bits 5-6),
        // with up to 3 references (bits 3-4), a one- or two-byte id delta (bit 2) and the
        // reference width in bits 0-1.
        if ((readerTag.typeCode & 0x80) > 0) {
            classId = phdSnapshot.getRecentValue((readerTag.typeCode & 0x60) >>> 5);
            count = (readerTag.typeCode & 0x18) >>> 3;
            valueIndex = (readerTag.typeCode & 0x4) >>> 2;
            loopIndex = readerTag.typeCode & 0x3;
            id = phdSnapshot.advanceAddress(valueIndex, true);
            phdSnapshot.skipIdPadding(false);
        } else if ((readerTag.typeCode & 0x40) > 0) {
            count = (readerTag.typeCode & 0x38) >>> 3;
            valueIndex = (readerTag.typeCode & 0x4) >>> 2;
            loopIndex = readerTag.typeCode & 0x3;
            id = phdSnapshot.advanceAddress(valueIndex, true);
            classId = phdSnapshot.readAndRememberValue();
            phdSnapshot.skipIdPadding(false);
        } else {
            // Long form: attribute byte with the id delta width in bits 6-7, reference width in
            // bits 4-5, a trailing size flag in bit 3 honoured only in version 6 and later, and
            // padding in bit 1; the count is a full int.
            attributes = heapReader.readUnsignedByte();

            int value = (attributes & 0xc0) >>> 6;
            loopIndex = (attributes & 0x30) >>> 4;
            hasSize = ((attributes & 0x8) > 0) && phdSnapshot.isVersion6OrLater();
            boolean padded = (attributes & 0x2) > 0;

            id = phdSnapshot.advanceAddress(value, true);
            classId = phdSnapshot.readAndRememberValue();
            phdSnapshot.skipIdPadding(padded);
            
            count = heapReader.readInt();
        }

        // When the class is not known, size is not set here.
        ClassRecord classDesc = getClassDesc();
        if (classDesc != null) {
            size = classDesc.getInstanceSize();
        }
        
        if (fork == null) {
            heapReader.skipBytes((1 << loopIndex) * count);
        } else {
            fork.writeCount(this, count);
            for (int j = 0; j < count; j++) {
                long referent = phdSnapshot.advanceAddress(loopIndex, false);
                fork.writeValue(this, referent, false, -1);
            }
        }
        
        // The trailing size is an unsigned count of 4-byte units and replaces the class-derived
        // size.
        if (hasSize) {
            size = heapReader.readUnsignedInt() * 4L;
        }
    }

    @Override
    protected void readContent(AbstractBuffer heapReader, int count) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void visitFields(ObjectVisitor fork, AbstractBuffer heapReader) throws IOException {
        throw new UnsupportedOperationException();
    }
}
