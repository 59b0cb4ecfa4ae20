/*
 * Decodes instance field data stored as a list of entries. Each entry is a size byte, a short
 * field index and the value, and a size byte of zero or below ends the list. readData walks the
 * entries to report object references to a visitor, and readBody stores each value into references
 * at its field index. When the context limit is 20 or more, entries with a wrong size or an
 * out-of-range index are skipped by their recorded size; below that, a bad index throws.
 */
package com.zendeno.core.readers;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.InstanceDump;
import com.zendeno.core.data2.AbstractHeapReader;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ClassItemReader extends InstanceDump
{
    public ClassItemReader()
    {
        super(null, null);
    }

    protected void readData(ItemVisitor visitor) throws IOException
    {
        // Marks the references as not loaded and keeps the offset where the field entries begin.
        refsLoaded = false;
        key = reader.getPosition();

        ArrayList fields = resolveClassDesc().getInstanceFields();
        byte valueSize = reader.readByte();
        // valueSize is a signed byte, so zero or any negative value ends the loop.
        while(valueSize > 0)
        {
            short index = reader.readShort();
            try
            {
                FieldInfo field = (FieldInfo)fields.get(index);
                // A recorded size that differs from the field's size under the current word size
                // means the value can't be decoded as that field, so it is skipped. Otherwise
                // object fields are passed to the visitor as sized ids, and every other value is
                // skipped through the field.
                if(reader.getContext().getLimit() >= 20 &&
                        field.getValueSize(reader.getWordSize()) != valueSize)
                {
                    if(AbstractHeapReader.debugHeapDump)
                    {
                        System.err.println("error reading item 3: class: " +
                                resolveClassDesc().getName() + ", index: " +
                                index + ", count: " + fields.size() + ", size: " + valueSize +
                                ", position: " + reader.getPosition());
                        System.err.println(field);
                    }
                    // Skipping exactly the recorded size puts the reader at the next entry's size
                    // byte.
                    reader.skipBytes(valueSize);
                } else if(visitor != null && field.isObjectType())
                    visitor.visitItem(this, reader.readSizedValue(), field.isReferent());
                else
                    field.skipValue(reader);
            }
            catch(IndexOutOfBoundsException e)
            {
                // Below limit 20 a field index outside the field list is treated as fatal.
                if(reader.getContext().getLimit() < 20)
                    throw e;
                if(AbstractHeapReader.debugHeapDump)
                    System.err.println("error reading item: class: " +
                            resolveClassDesc().getName() + ", index: " +
                            index + ", count: " + fields.size() + ", size: " + valueSize +
                            ", position: " + reader.getPosition());
                reader.skipBytes(valueSize);
            }
            catch(RuntimeException e)
            {
                // Any other runtime failure is logged with the class and field index and then
                // rethrown.
                System.err.println("class: " + resolveClassDesc().getName() + " index: " + index);
                throw e;
            }
            valueSize = reader.readByte();
        }
    }

    protected void readBody(DataReader input) throws IOException
    {
        ArrayList list = resolveClassDesc().getInstanceFields();
        byte valueSize;
        while((valueSize = reader.readByte()) > 0)
        {
            short index = reader.readShort();
            try
            {
                FieldInfo field = (FieldInfo)list.get(index);
                if(reader.getContext().getLimit() >= 20 &&
                        field.getValueSize(reader.getWordSize()) != valueSize)
                {
                    if(AbstractHeapReader.debugHeapDump)
                    {
                        System.err.println("error reading item 4: class: " +
                                resolveClassDesc().getName() + ", index: " +
                                index + ", count: " + list.size() + ", size: " + valueSize +
                                ", position: " + reader.getPosition());
                        System.err.println(field);
                    }
                    reader.skipBytes(valueSize);
                    continue;
                }
                // Pads references with zeros up to the index so that set can address it; with size
                // 2 and index 4, slots 2, 3 and 4 are added.
                for(int i = references.size(); i < index + 1; i++)
                    references.add(_Long.valueOf(0L));
                references.set(index, field.readValue(input));
            }
            catch(IndexOutOfBoundsException e)
            {
                if(reader.getContext().getLimit() >= 20)
                {
                    if(AbstractHeapReader.debugHeapDump)
                        System.err.println("error reading item 2: class: " +
                                    resolveClassDesc().getName() + ", index: " +
                                    index + ", count: " + list.size());
                    reader.skipBytes(valueSize);
                    continue;
                }
                throw e;
            }
        }
        // Pads the list to the class's instance field count, so fields with no entry read as zero.
        for(int i = references.size(); i < resolveClassDesc().getInstanceFields().size(); i++)
            references.add(_Long.valueOf(0L));
    }
}
