/*
 * Abstract base for one heap object read from a dump file, with state that loads on demand. The
 * class descriptor is fetched from the class table on first use and cached until resetClassTable
 * is called. The outgoing references are read from the file only when first requested, by seeking
 * the reader to key and letting the subclass's readBody fill the list. Equality and hashing use
 * key alone, and hasOutgoingReferences checks the loaded references for any non-zero object id.
 */
package com.zendeno.core.data;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.ItemVisitor;
import com.zendeno.core.fileaccess.FileAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HeapItemDump extends HeapObjectRef
    implements Cloneable
{
    protected long     objectId;
    protected int             shallowSize;
    protected int             retainedSize;
    protected long            offset;
        /**
         * Filled by readBody; for class instances its entries line up by index with the class's
         * instance fields, and object-typed entries are Long ids where hasOutgoingReferences
         * treats 0 as no reference.
         */
        protected ArrayList<Object> references;
    protected boolean         selected;
    protected HeapIndex<ClassData> classTable;
    private ClassData         classDesc;
    private String            displayValue;
    protected long            sequence;
    /**
     * Serves both as the file position where the body starts and as the identity used by equals
     * and hashCode.
     */
    protected long            key;
    /**
     * Not set by the constructor; it must be assigned before getReferences is called.
     */
    protected FileAccess      reader;
    protected boolean         refsLoaded;


    protected abstract void readBody(DataReader in)
        throws IOException;


    public abstract void dumpTo(AbstractHeapReader heapReader, ItemVisitor visitor, boolean flag)
        throws IOException;


    public abstract void collectRefs(long l, List<ExtendedHeapRef> list);


    public abstract String describeFor(HeapRef ref);


    public abstract String formatValue(HeapRef ref, boolean flag);


    public abstract String formatReference(HeapRef ref, boolean flag, boolean flag2);


    public abstract String formatKind(boolean flag);


    public ClassData getClassDescFor(HeapRef heapRef)
    {
        return classDesc;
    }


    public HeapItemDump(HeapIndex<ClassData> classTable, HeapObjectRef baseRef)
    {
        super(baseRef);
        references = new ArrayList<Object>();
        refsLoaded = false;
        this.classTable = classTable;
    }


    public void resetClassTable(HeapIndex<ClassData> classTable)
    {
        this.classTable = classTable;
        classDesc = null;
        offset = 0L;
    }


    public long getObjectId()
    {
        return objectId;
    }


    public ClassData resolveClassDesc()
    {
        // Cached after the first lookup; resetClassTable clears it so the next call uses the new
        // table.
        if(classDesc == null)
            classDesc = classTable.lookup(getId());
        return classDesc;
    }


    public ArrayList<Object> getReferences()
    {
        if(!refsLoaded)
        {
            // Marked loaded before reading, so after an IOException later calls do not retry and
            // return whatever the new list held.
            refsLoaded = true;
            try
            {
                reader.setPosition(key);
                references = new ArrayList<Object>();
                readBody(reader);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        return references;
    }


    public long getOffset()
    {
        return offset;
    }


    public int getShallowSize()
    {
        return shallowSize;
    }


    public int getRetainedSize()
    {
        return retainedSize;
    }


    public boolean isSelected()
    {
        return selected;
    }


    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }


    public String getDescription()
    {
        return getName(classTable);
    }


    public Object clone()
        throws CloneNotSupportedException
    {
        HeapItemDump copy = (HeapItemDump)super.clone();
        // The list is copied so adding to the copy leaves the original alone, while the elements
        // themselves are shared.
        copy.references = new ArrayList<Object>(references);
        return copy;
    }


    public String getDisplayValue()
    {
        return displayValue;
    }


    public void setDisplayValue(String displayValue)
    {
        if(displayValue == null)
        {
            this.displayValue = "";
        } else
        {
            // A 40-character string becomes its first 30 characters plus "..." and is then quoted,
            // giving 35 characters; null becomes an empty string without quotes.
            if(displayValue.length() > 30)
                displayValue = new StringBuffer().append(displayValue.substring(0, 30)).append("...").toString();
            this.displayValue = new StringBuffer().append("\"").append(displayValue).append("\"").toString();
        }
    }


    public boolean isExpandable()
    {
        return false;
    }


    public boolean isStringValue()
    {
        return getKind() == TypeTag.INSTANCE_OF_CLASS && resolveClassDesc().getName().equals("java.lang.String");
    }


    public long getSequence()
    {
        return sequence;
    }


    public boolean equals(Object obj)
    {
        if(obj instanceof HeapItemDump)
            return ((HeapItemDump)obj).key == key;
        else
            return false;
    }


    public int hashCode()
    {
        // Folds the high 32 bits of key into the low 32 bits, as Long.hashCode does.
        return (int)(key ^ key >>> 32);
    }


    public void setOffset(long offset)
    {
        this.offset = offset;
    }


    public boolean hasOutgoingReferences()
    {
        try
        {
            // Pairs each loaded entry with the instance field at the same index; only object-typed
            // fields are cast to Long, so entries for primitive fields are skipped.
            if(kind == TypeTag.INSTANCE_OF_CLASS)
            {
                List fieldInfos = resolveClassDesc().getAllInstanceFields();
                ArrayList refs = getReferences();
                for(int i = 0; i < refs.size(); i++)
                    if(((FieldInfo)fieldInfos.get(i)).isObjectType() && ((Long)refs.get(i)).longValue() != 0L)
                        return true;

                return false;
            }
            if(kind == TypeTag.OBJECT_ARRAY)
            {
                Iterator iterator = getReferences().iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    Long id = (Long)iterator.next();
                    if(id.longValue() != 0L)
                        return true;
                } while(true);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
            // Reached when there are more loaded entries than declared fields; the method then
            // logs and reports no references.
            System.err.println(new StringBuffer().append("HeapItemDump.hasOutgiongReferences: ").append(e).toString());
        }
        // Also reached by object arrays whose ids are all 0 and by every other kind.
        return false;
    }


    public String toString()
    {
        return new StringBuffer().append("HeapItemDump{type=").append(kind).append(", classDesc=").append(classDesc).append(", id=").append(objectId).append('}').toString();
    }

}
