package com.zendeno.core.objectarray;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.model.ReferenceNode;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads items laid out as a value flag, a byte size, then each instance field in order.
 */
public class ObjectArrayItems extends ReferenceNode
{
    public ObjectArrayItems()
    {
        super(null, null);
    }

    @Override
    protected void readBody(ObjectSink sink) throws IOException {

        resolved = false;
        dumpOffset = stream.getPosition();

        hasValues = stream.readBoolean();

        int size = stream.readInt();

        // With no sink, the size is used to skip the body without decoding fields.
        if(sink == null)
            stream.skipBytes(size);
        else {

            // The reference count of the class is passed up front, before any ids are reported.
            sink.onReference(this, getClassInfo().getReferenceCount());

            for(FieldInfo fd : (ArrayList<FieldInfo>) getClassInfo().getAllInstanceFields()) {

                if(fd.isObjectType())
                    sink.onObject(this, stream.readId(), fd.isWeakReferent(getClassInfo()), -1);
                else {
                    // Primitive values are present only when hasValues is set; otherwise only
                    // object ids are stored.
                    if(hasValues)
                        fd.skipValue(stream);
                }
            }
        }
    }

    @Override
    protected void readValues(DataReader reader, int count) throws IOException {

        hasValues = stream.readBoolean();

        // The size is read only to advance the stream.
        stream.readInt();

        for(FieldInfo fd : (ArrayList<FieldInfo>) getClassInfo().getAllInstanceFields()) {

            if(hasValues || fd.isObjectType())
                values.add(fd.readValue(reader));
            else
                values.add(null);
        }
    }
}
