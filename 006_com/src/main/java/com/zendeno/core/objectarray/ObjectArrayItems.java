/*
 * Parses records laid out as a marked flag, an int byte size, then the class's instance field
 * values in order. The sink variant skips the body by size or reports each object id; the
 * DataReader variant builds one references entry per field.
 */
package com.zendeno.core.objectarray;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.ReferenceNode;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectArrayItems extends ReferenceNode
{
    public ObjectArrayItems()
    {
        super(null, null);
    }

    @Override
    protected void readBody(ObjectSink sink) throws IOException {

        loaded = false;
        dumpOffset = stream.getPosition();

        marked = stream.readBoolean();

        int size = stream.readInt();

        // With no sink the size int lets the whole body be skipped in one step.
        if(sink == null)
            stream.skipBytes(size);
        else {

            // Object ids go to the sink with index -1, after onReference receives the class's
            // reference count.
            sink.onReference(this, getClassInfo().getReferenceCount());

            for(HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) getClassInfo().getAllInstanceFields()) {

                if(fd.isObjectType())
                    sink.onObject(this, stream.readId(), fd.isWeakReferent(getClassInfo()), -1);
                else {
                    // Primitive values are present only when marked is set; otherwise only
                    // object ids are stored.
                    if(marked)
                        fd.skipValue(stream);
                }
            }
        }
    }

    @Override
    protected void readBody(DataReader reader, int count) throws IOException {

        marked = stream.readBoolean();

        // The size is read and dropped, since every field is parsed in turn.
        stream.readInt();

        for(HeapFieldDescriptor fd : (ArrayList<HeapFieldDescriptor>) getClassInfo().getAllInstanceFields()) {

            // Unmarked primitive slots get null so references stays aligned with the field list.
            if(marked || fd.isObjectType())
                references.add(fd.readValue(reader));
            else
                references.add(null);
        }
    }
}
