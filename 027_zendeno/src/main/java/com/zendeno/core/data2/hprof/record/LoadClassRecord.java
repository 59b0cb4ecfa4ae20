/*
 * Builds class metadata from a load class record. It reads the class id and name id, looks the
 * name up in the reader's string table, converts it to dotted form and creates the ClassHeapStats
 * store. Field lists arrive later through setFieldLists, which ClassDumpRecord calls.
 */
package com.zendeno.core.data2.hprof.record;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.ClassHeapStats;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.fileaccess.FileAccess;
import com.zendeno.core.hprof.HprofReader;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class LoadClassRecord extends ClassData
{
    public LoadClassRecord(HprofReader f,
            HeapIndex<ClassData> classes) throws IOException
    {
        super(classes);
        FileAccess r = f.getStorage();

        r.skipBytes(4);

        // read id
        classId = r.readSizedValue();

        // trace
        r.skipBytes(4);

        // For example, "java/lang/String" becomes "java.lang.String". Only string records earlier
        // in the file are in the table, and a missing name becomes "unknown".
        name = f.lookupName(r.readSizedValue()).replace('/', '.');

        // remove trailing semicolon
        if (name.endsWith(";"))
            name = name.substring(0, name.length() - 1);

        javaLangClass = name.equals("java.lang.Class");

        valueStore = new ClassHeapStats(getType(), _Long.valueOf(classId));
    }

    public void setFieldLists(ArrayList<FieldInfo> staticFields,
        ArrayList<FieldInfo> fields)
    {
        this.staticFields = staticFields;
        instanceFields = fields;
        detailed = true;
    }
}
