/*
 * ClassInfo built from one of three sources: a class record read through the snapshot, a copy of
 * another ClassInfo, or the cached form that writeTo writes. Names from the dump have slashes
 * turned into dots, a trailing ';' dropped, and array names turned into descriptors. Field lists
 * arrive later through setFields or from the cache; hasFields marks them present.
 */
package com.zendeno.core.objects;

import com.zendeno.core.hprof.HprofSnapshot;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapValueRecord;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassDefinition
  extends ClassInfo
{
  /**
   * Consumes 4 skipped bytes, the class id, 4 more bytes and the name id, e.g. "java/lang/String;"
   * ends as "java.lang.String".
   */
  public ClassDefinition(HprofSnapshot snapshot, ClassLookup<ClassInfo> map) throws IOException
  {
    super(map);

    HeapDataReader reader = snapshot.getObjectStore();
    reader.skipBytes(4);

    classId = reader.readId();
    reader.skipBytes(4);

    className = snapshot.lookupName(reader.readId()).replace('/', '.');
    if (className.endsWith(";"))
        className = className.substring(0, className.length() - 1);

    // Only names ending in "[]" are rewritten; other names keep their dotted form.
    if (className.endsWith("[]"))
        className = toDescriptor(className);

    initFlags();
  }

  /**
   * Strips each "[]" and counts them, maps primitive names to one letter, otherwise prefixes "L"
   * with no trailing ';', then adds one '[' per dimension: "int[][]" gives "[[I" and
   * "java.lang.String[]" gives "[Ljava.lang.String".
   */
  private static String toDescriptor(String name)
  {
    int dim = 0;
    while(name.endsWith("[]"))
    {
        name = name.substring(0, name.length() - 2);
        dim++;
    }

    String result;
    if (name.equals("byte"))
        result = "B";
    else if (name.equals("char"))
        result = "C";
    else if (name.equals("double"))
        result = "D";
    else if (name.equals("float"))
        result = "F";
    else if (name.equals("int"))
        result = "I";
    else if (name.equals("long"))
        result = "J";
    else if (name.equals("short"))
        result = "S";
    else if (name.equals("boolean"))
        result = "Z";
    else
        result = "L" + name;

    for(int i = 0; i < dim; i++)
    {
        result = "[" + result;
    }

    return result;
  }

  public ClassDefinition(ClassInfo classInfo)
  {
    super(classInfo);
  }

  /**
   * Sets isJavaLangClass by exact name match and builds layout from getType() and the class id.
   */
  private void initFlags() {
    isJavaLangClass = className.equals("java.lang.Class");
    layout = new HeapValueRecord(getType(), _Long.valueOf(classId));
  }

  /**
   * Reads in writeTo's order: id, name, static fields, instance fields, super id. hasFields
   * becomes true even when both counts are 0, and a stored super id of 0 is kept as 0.
   */
  public ClassDefinition(DataInput input, ClassLookup<ClassInfo> map) throws IOException
  {
    super(map);

    classId = input.readLong();
    className = input.readUTF();

    int length = input.readInt();
    staticFields = new ArrayList<FieldInfo>(length);
    for (int i = 0; i < length; i++)
    {
      staticFields.add(new FieldInfo(this, input));
    }

    int length2 = input.readInt();
    instanceFields = new ArrayList<FieldInfo>(length2);
    for(int i = 0; i < length2; i++)
    {
      instanceFields.add(new FieldInfo(this, input));
    }

    setSuperId(_Long.valueOf(input.readLong()));

    hasFields = true;
  }

  /**
   * Replaces both lists and sets hasFields, so a later readClassFields for this class passes over
   * the field tables.
   */
  public void setFields(ArrayList<FieldInfo> staticFields, ArrayList<FieldInfo> instanceFields)
  {
    this.staticFields = staticFields;
    this.instanceFields = instanceFields;
    hasFields = true;
  }

  /**
   * Null field lists are written as count 0 and a null super id as 0, so reading back yields empty
   * lists and super id 0.
   */
  public void writeTo(DataOutput out) throws IOException
  {
    out.writeLong(classId);
    out.writeUTF(className);
    if (staticFields == null)
      out.writeInt(0);
    else
    {
      out.writeInt(staticFields.size());
      for (Iterator<FieldInfo> iterator = staticFields.iterator(); iterator.hasNext();)
      {
        FieldInfo fieldInfo = iterator.next();
        fieldInfo.writeTo(out);
      }
    }
    if (instanceFields == null)
      out.writeInt(0);
    else
    {
      out.writeInt(instanceFields.size());
      for (Iterator<FieldInfo> iterator = instanceFields.iterator(); iterator.hasNext();)
      {
        FieldInfo fieldInfo = iterator.next();
        fieldInfo.writeTo(out);
      }
    }
    Long superId = getSuperId();
    if (superId == null)
      out.writeLong(0);
    else
      out.writeLong(superId);
  }
}
