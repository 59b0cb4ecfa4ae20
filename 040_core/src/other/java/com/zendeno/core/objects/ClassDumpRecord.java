/*
 * Parses class-dump sub-records of a heap segment. traverse reads the header ids, notes in
 * dataOffset where the field tables start, and then either builds field metadata on the shared
 * ClassDefinition or reports references to a visitor. loadData later walks the same tables: it
 * gathers object-typed constant pool entries, reads static values through the ClassDefinition's
 * static field list, and passes over instance field descriptors. It indexes that list by position,
 * so the list must already hold at least as many static fields as the record declares.
 */
package com.zendeno.core.objects;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.hprof.HprofUtil;
import com.zendeno.core.analysis.hprof.types.ObjectType;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldEntry;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.LongValue;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassDumpRecord extends ClassDump
{
  public ClassDumpRecord(ClassLookup<ClassInfo> classLookup)
  {
    super(classLookup);
  }

  /**
   * Builds one with a null class lookup; HprofDumpReader uses this as its prototype.
   */
  public ClassDumpRecord()
  {
    this(null);
  }

    public void traverse(HeapAnalysis aAnalysis, DumpVisitor visitor, boolean allocatedHere)
      throws IOException
  {
    reader = aAnalysis.getObjectStore();

    // The class id goes through mapAddress; the same value also becomes this record's id.
    classId = aAnalysis.mapAddress(reader.readId());
    id = classId;
    reader.skipBytes(4);

    // getClassRecord casts the base class's descriptor, so it must be a ClassDefinition or a
    // ClassCastException follows.
    getClassRecord().setSuperId(_Long.valueOf(reader.readId()));
    classLoaderRef = new LongValue();
    classLoaderRef.read(reader);

    // Four more ids and a 4-byte int follow the loader reference and are not kept; afterwards the
    // reader sits on the constant pool count.
    reader.skipBytes(reader.getIdSize() * 4);

    reader.readInt();

    dataOffset = reader.getPosition();
    dataLoaded = false;

    if (visitor == null)
      readClassFields((HprofSnapshot) aAnalysis);
    else
      visitReferences(visitor);

    // Fixed 320 for every class record, whatever its fields.
    instanceCount = 320;
  }

  public ClassDefinition getClassRecord()
  {
    return (ClassDefinition) super.getClassDesc();
  }

  /**
   * Reads a 2-byte count, then for each entry skips aSize leading bytes and a value whose width
   * comes from its type byte; called with 2 for the constant pool and with the id size for static
   * fields.
   */
  private void skipFields(int aSize)
      throws IOException
  {
      int count = reader.readUnsignedShort();
      for(int i = 0; i < count; i++)
      {
          reader.skipBytes(aSize);
          int type = reader.readUnsignedByte();
          reader.skipBytes(HprofUtil.idSize(type, reader));
      }
  }

  private void readClassFields(HprofSnapshot snapshot)
      throws IOException
  {
      // constant pool
      skipFields(2);

      // static fields
      ClassDefinition classRecord = getClassRecord();

      // A class whose fields are already known only advances the reader past the static and
      // instance tables.
      if (classRecord.hasFields())
      {
        skipFields(reader.getIdSize());

        int count = reader.readUnsignedShort();
        // Each instance field is a name id plus a type byte: 3 fields with 8-byte ids span 27
        // bytes.
        reader.skipBytes(count * (reader.getIdSize() + 1));
      }
      else
      {
        int count = reader.readUnsignedShort();
        ArrayList staticFields = new ArrayList(count);
        for(int i = 0; i < count; i++)
        {
          String name = snapshot.lookupName(reader.readId());
          int type = reader.readUnsignedByte();
          FieldInfo field = new FieldInfo(classRecord, name, type);

          // readStaticValue consumes the value bytes, keeping the reader aligned on the next
          // entry.
          field.readStaticValue(reader);
          staticFields.add(field);
        }

        // instance fields
        int count2 = reader.readUnsignedShort();
        ArrayList instanceFields = new ArrayList(count2);
        for(int i = 0; i < count2; i++)
        {
          String name = snapshot.lookupName(reader.readId());
          int type = reader.readUnsignedByte();
          instanceFields.add(new FieldInfo(classRecord, name, type));
        }
        classRecord.setFields(staticFields, instanceFields);
      }
  }

  /**
   * Expects the reader at the constant pool count. The staticFields list here collects object ids
   * from constant pool entries; the class's static values go into data.
   */
  protected void loadData(CommandReader aReader) throws IOException
  {
    data.clear();
    staticFields.clear();

    // constant pool
    int count = reader.readUnsignedShort();
    for(int i = 0; i < count; i++)
    {
      reader.skipBytes(2);
      int type = reader.readUnsignedByte();
      if (type == ObjectType.TAG_OBJECT) {
        FieldEntry entry = new FieldEntry(reader.readId());
        staticFields.add(entry);
      }
      else
        reader.skipBytes(HprofUtil.idSize(type, reader));
    }

    // static fields
    ClassDefinition classRecord = getClassRecord();

    int count1 = reader.readUnsignedShort();
    for(int i = 0; i < count1; i++)
    {
      // Skips each entry's name id and type byte; the i-th static FieldInfo then reads the value,
      // which requires count1 not to exceed that list's size.
      reader.skipBytes(reader.getIdSize() + 1);

      FieldInfo field = (FieldInfo) classRecord.getStaticFields().get(i);
      data.add(field.readValue(reader));
    }

    // instance fields
    int count2 = reader.readUnsignedShort();
    reader.skipBytes(count2 * (reader.getIdSize() + 1));
  }

  public ClassInfo getClassDesc()
  {
    return getClassRecord();
  }
}
