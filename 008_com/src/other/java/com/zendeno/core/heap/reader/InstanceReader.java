/*
 * Reads an instance record from a heap dump stream. dumpTo reads the common record header and the
 * start of the contents, then either skips the rest of the record or hands it to a visitor.
 * readData parses the same layout into interfaces, flagged items and field values. skipValues
 * follows readValues field by field, so both leave the stream at the same place.
 */
package com.zendeno.core.heap.reader;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FieldInfo;
import com.zendeno.core.model.FlaggedItem;
import com.zendeno.core.model.InterfaceRef;

import java.io.IOException;

public class InstanceReader extends ClassInfo {
    public InstanceReader() {
        super(null);
    }

    /**
     * Reads an instance record from the associated dump. With a visitor, the record contents are passed to it,
     * without a visitor they are skipped.
     * @param dump the accessor to the dump we're reading from
     * @param visitor supplies methods that are invoked while reading this instance. may be {@code null}.
     * @param backRefs unused here
     */
    @Override
    public void dumpTo(HeapAccess dump, HeapVisitor visitor, boolean backRefs) throws IOException {
        stream = dump.openStream();
        id = dump.resolveId(stream.readId());
        classId = stream.readId();
        totalSize = stream.readId();
        shallowSize = stream.readInt();
        stackSerial = stream.readInt();
        dataOffset = stream.position();
        partial = false;
        if(visitor == null) skipRecord();
        else visitContents(visitor);
    }

    /**
     * Skips the remaining contents of a record.
     */
    private void skipRecord() throws IOException {
        // Skips the id-sized value at the start of the contents.
        stream.skipBytes(stream.idSize());

        int fieldCount = stream.readInt();
        if (fieldCount > 0) {
            // A positive field count is still reserved on the class descriptor, even when the
            // record is being skipped.
            getClassDesc().reserve(fieldCount);
        }

        // skip interfaces
        int interfaceCount = stream.readInt();
        // Each interface takes one id. After the interfaces, every flagged item is a true marker
        // followed by one id and four bytes, and a false marker ends the list.
        stream.skipBytes(interfaceCount * stream.idSize());

        // skip flagged items
        while (stream.readBoolean())
            stream.skipBytes(stream.idSize() + 4);

        hasData = stream.readBoolean();
        skipValues();
    }

    @Override
    protected void readData(ProfilerDataInput g) throws IOException {
        // The lists are cleared so that a reused reader keeps no values from an earlier record.
        values.clear();
        flaggedItems.clear();
        interfaces.clear();
        header.readFrom(g);
        int fieldCount = stream.readInt();
        if (fieldCount > 0) {
            getClassDesc().reserve(fieldCount);
        }

        int interfaceCount = stream.readInt();
        for (int i = 0; i < interfaceCount; i++) {
            InterfaceRef interfaceRef = new InterfaceRef();
            interfaceRef.readFrom(g);
            interfaces.add(interfaceRef);
        }

        while (stream.readBoolean()) {
            FlaggedItem flaggedItem = new FlaggedItem();
            flaggedItem.read(g);
            flaggedItems.add(flaggedItem);
        }

        hasData = stream.readBoolean();
        readValues();
    }

    protected void readValues() throws IOException {

        for (int i = 0; i < getClassDesc().getValueFields().size(); i++) {
            FieldInfo field = getClassDesc().getValueFields().get(i);
            // Without instance data only stored fields were written, so every other field gets a
            // null without any read from the stream.
            if (!hasData && !field.isStored()) values.add(null);
            else {
                Object value = field.readValue(stream);
                // A value that was read is kept when the field is stored or the dump has primitive
                // data; otherwise a null is added in its place, so values stays aligned by index
                // with the value fields.
                if (field.isStored() || stream.dumpInfo().hasPrimitiveData())
                    values.add(value);
                else values.add(null);
            }
        }
    }

    protected void skipValues() throws IOException {
        for (int i = 0; i < getClassDesc().getValueFields().size(); i++) {
            FieldInfo field = getClassDesc().getValueFields().get(i);
            // Skips exactly the fields that readValues would read, so a skipped record ends where
            // a read one does.
            if (!hasData && !field.isStored()) continue;
            field.skipValue(stream);
        }
    }
}
