/*
 * Reads the field values or array elements of one heap object, using the class lookup given at
 * construction to find the class layout. The object's kind decides the path. Class and instance
 * kinds walk the class's static or instance field descriptors; any other kind reads a length and
 * decodes that many array elements.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.ArrayElement;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.HeapFieldDescriptor;
import com.zendeno.core.model.HeapItemType;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

public class ObjectListMessage extends ProfilingData {
    private ArrayList values;
    private ClassLookup resolver;

    public ObjectListMessage(ClassLookup resolver) {
        this.resolver = resolver;
    }

    @Override
    public void read(DataReader dataReader, int i)
            throws IOException
    {
        super.read(dataReader, i);


        // Read only to keep the stream position in step; the value is discarded.
        dataReader.readLongValue();
        HeapItemType type = HeapItemType.fromCode(dataReader.readInt());
        // The class id is resolved through the lookup, and the result is cast to HeapClassData
        // before the kind is checked.
        HeapClassData classData = (HeapClassData)resolver.get(dataReader.readLongValue());
        // A false flag leaves values null, so getValues then returns null rather than an empty
        // list.
        if(dataReader.readBoolean()) {
            values = new ArrayList();
            // CONCRETE_CLASS reads the static fields, and INSTANCE_OF_CLASS reads all instance
            // fields.
            if(type == HeapItemType.CONCRETE_CLASS || type == HeapItemType.INSTANCE_OF_CLASS) {
                ArrayList fields;
                if(type == HeapItemType.CONCRETE_CLASS) {
                    fields = classData.getStaticFields();
                } else {
                    fields = classData.getAllInstanceFields();
                }
                for(HeapFieldDescriptor field : (ArrayList<HeapFieldDescriptor>)fields) {
                    // Only fields that are not object-typed get a value read here. values
                    // therefore holds them in descriptor order and may be shorter than the field
                    // list.
                    if(!field.isObjectType()) {
                        values.add(field.readValue(dataReader));
                    }
                }
            } else {
                int len = dataReader.readInt();
                ArrayElement.readElements(dataReader, values, type, len);
            }
        }
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    public ArrayList getValues() {
        return values;
    }
}
