/*
 * Parses class dump records. dumpTo maps and stores the class id, passes the superclass id to the
 * matching LoadClassRecord and reads one header value into classRef. It then skips the rest of the
 * header and either builds field lists or visits references. Field lists are built once per class:
 * after setFieldLists marks the class detailed, later dumps only skip the field descriptors.
 * readBody reparses the constant pool and static fields, using the static field list built earlier
 * to read each value.
 */
package com.zendeno.core.data2.hprof.record;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.LongRecord;
import com.zendeno.core.data.ValueHolder;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.hprof.HprofReader;
import com.zendeno.core.hprof.HprofUtils;
import com.zendeno.core.hprof.type.HprofObjectTypes;
import com.zendeno.core.util.collections.index.HeapIndex;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassDumpRecord extends ClassDump
{
    public ClassDumpRecord(HeapIndex<ClassData> classes)
    {
        super(classes, null);
    }

    public ClassDumpRecord()
    {
        this(null);
    }

    public void dumpTo(AbstractHeapReader r, ItemVisitor v, boolean loadMethods)
        throws IOException
    {
        reader = r.getStorage();

        // Unlike the array record, the class id is passed through mapId, and the mapped value also
        // becomes objectId.
        id = r.mapId(reader.readSizedValue());

        objectId = id;

        // trace
        reader.skipBytes(4);

        // super class object id
        Long superClassId = _Long.valueOf(reader.readSizedValue());

        ((LoadClassRecord) getClassInfo()).setSuperclassId(superClassId);

        classRef = new ValueHolder();
        classRef.readFrom(reader);

        // skip header
        reader.skipBytes(reader.getWordSize() * 4);

        // instance size
        reader.readInt();

        // key marks the start of the constant pool, which is where readBody begins parsing.
        key = reader.getPosition();

        refsLoaded = false;

        if (v == null)
        {
            readFieldLists((HprofReader) r);
        }
        else
        {
            visitReferences(v);
        }

        shallowSize = 320;
    }

    public LoadClassRecord getClassInfo()
    {
        return (LoadClassRecord) super.resolveClassDesc();
    }

    /**
     * Skips a counted list of entries, each a sizeOfId-byte index, a type byte and a value sized
     * by typeSize. For example, with sizeOfId 2, an int entry takes 2 + 1 + 4 = 7 bytes. It is
     * called with 2 for the constant pool and with the word size for static fields.
     */
    private void skipEntries(int sizeOfId) throws IOException
    {
        int numEntries = reader.readUnsignedShort();
        for (int i = 0; i < numEntries; i++)
        {
            // skip indices
            reader.skipBytes(sizeOfId);
            int type = reader.readUnsignedByte();

            // skip value
            reader.skipBytes(HprofUtils.typeSize(type, reader));
        }
    }

    private void readFieldLists(HprofReader hprof) throws IOException
    {
        // Constant pool entries carry 2-byte indices and are not kept here.
        skipEntries(2);

        LoadClassRecord ci = getClassInfo();

        // The class already has field lists, so the statics and the instance field descriptors are
        // skipped. Each descriptor is a name id plus a type byte.
        if (ci.isDetailed())
        {
            skipEntries(reader.getWordSize());

            int numFields = reader.readUnsignedShort();
            reader.skipBytes(numFields * (reader.getWordSize() + 1));
            return;
        }

        int numStaticFields = reader.readUnsignedShort();
        ArrayList<FieldInfo> staticFields = new ArrayList<FieldInfo>(
            numStaticFields);

        // Each static field's value follows its name id and type byte, and skipValue moves past it
        // so the next descriptor lines up.
        for (int i = 0; i < numStaticFields; i++)
        {
            String fieldName = hprof.lookupName(reader.readSizedValue());
            int signature = reader.readUnsignedByte();
            FieldInfo info = new FieldInfo(ci, fieldName, signature);
            info.skipValue(reader);
            staticFields.add(info);
        }

        int numFields = reader.readUnsignedShort();
        ArrayList<FieldInfo> fields = new ArrayList<FieldInfo>(numFields);

        for (int i = 0; i < numFields; i++)
        {
            String fieldName = hprof.lookupName(reader.readSizedValue());
            int signature = reader.readUnsignedByte();
            // Instance field descriptors have no value in the class dump, only a name id and a
            // type byte.
            fields.add(new FieldInfo(ci, fieldName, signature));
        }

        // setFieldLists also sets detailed, so later dumps of this class take the skip branch
        // above.
        ci.setFieldLists(staticFields, fields);
    }

    protected void readBody(DataReader in) throws IOException
    {
        references.clear();
        methods.clear();

        int methodRefs = reader.readUnsignedShort();
        for (int i = 0; i < methodRefs; i++)
        {
            // constant pool index
            reader.skipBytes(2);

            int type = reader.readUnsignedByte();
            // Only object-typed constant pool values are kept in methods; all other values are
            // skipped by their size.
            if (type == HprofObjectTypes.TYPE_OBJECT)
            {
                LongRecord val = new LongRecord(reader.readSizedValue());
                methods.add(val);
            }
            else
                reader.skipBytes(HprofUtils.typeSize(type, reader));
        }

        LoadClassRecord ci = getClassInfo();

        // static fields
        int lastId = reader.readUnsignedShort();
        for (int i = 0; i < lastId; i++)
        {
            // index
            reader.skipBytes(reader.getWordSize() + 1);
            // Static field i is read with the FieldInfo at the same index, so the list from
            // readFieldLists must match these entries in order and count.
            FieldInfo info = (FieldInfo) ci.getStaticFields().get(i);
            references.add(info.readValue(reader));
        }

        // instance fields
        lastId = reader.readUnsignedShort();
        // Instance field descriptors carry no values here and are skipped as a name id plus a type
        // byte each.
        reader.skipBytes(lastId * (reader.getWordSize() + 1));
    }

    public ClassData resolveClassDesc()
    {
        return getClassInfo();
    }

}
