/*
 * Represents one garbage-collection root record made of a kind, an object id and an index, written
 * and read in that order as a byte, an id and an int. Descriptions are built lazily from the class
 * and thread indexes by buildDescription. It fills both the joined text and its three parts at
 * once, so calling either getter also fills the other cache. The parts name the root kind, the
 * field for field kinds, and then a thread, class or owner name.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class GcRoot
    implements Streamable
{
    protected HeapObjectType type;
    /**
     * For stack and thread kinds this is a thread id, where zero means none; for class and field
     * kinds it is a class id.
     */
    protected Long objectId;
    protected int index;
    /**
     * Both caches are set together by buildDescription; once set, later calls ignore the maps they
     * are given.
     */
    private String[] descriptionParts;
    private String description;

    public HeapObjectType getType()
    {
        return type;
    }

    public Long getObjectId()
    {
        return objectId;
    }

    public int getIndex()
    {
        return index;
    }

    public String getDescription(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        if(description == null)
            buildDescription(classIndex, threadIndex);
        return description;
    }

    public String[] getDescriptionParts(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        if(descriptionParts == null)
            buildDescription(classIndex, threadIndex);
        return descriptionParts;
    }

    public void write(DataWriter w)
        throws IOException
    {
        w.writeByte(type.getId());
        w.writeId(objectId);
        w.writeInt(index);
    }

    /**
     * Writes a record with the same byte, id and int layout as write, all zero, so a reader sees
     * kind id 0.
     */
    public static void writeNull(DataWriter w)
        throws IOException
    {
        w.writeByte(0);
        w.writeId(0L);
        w.writeInt(0);
    }

    /**
     * Consumes the fields in the same order that write produces them.
     */
    public void read(DataReader dis)
        throws IOException
    {
        type = HeapObjectType.fromId(dis.readByte());
        objectId = _Long.valueOf(dis.readId());
        index = dis.readInt();
    }

    /**
     * Parts are joined with no separator, so each part carries its own spacing, e.g. {"constant of
     * ", "", "Foo"} gives "constant of Foo".
     */
    private void buildDescription(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        String parts[] = buildParts(classIndex, threadIndex);
        StringBuffer sb = new StringBuffer();
        for(String s : parts)
            sb.append(s);

        description = sb.toString();
        descriptionParts = parts;
    }

    /**
     * Returns a label, a field name that is empty except for field kinds, and a trailing name; any
     * kind not listed falls through to "other gc root ".
     */
    private String[] buildParts(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        switch(getType())
        {
        case JNI_GLOBAL:
        {
            return (new String[] {
                "JNI global reference ", "", ""
            });
        }

        case JNI_LOCAL:
        {
            // "of thread " appears only for a non-zero id, which is also the only case where
            // threadNameOf returns a name.
            String objDesc = new StringBuffer().append("JNI local reference ").append(objectId.longValue() != 0L ? "of thread " : "").toString();
            return (new String[] {
                objDesc, "", threadNameOf(objectId, threadIndex)
            });
        }

        case JAVA_STACK:
        {
            String objDesc1 = new StringBuffer().append("java stack ").append(objectId.longValue() != 0L ? "of thread " : "").toString();
            return (new String[] {
                objDesc1, "", threadNameOf(objectId, threadIndex)
            });
        }

        case NATIVE_STACK:
        {
            String objDesc2 = new StringBuffer().append("native stack ").append(objectId.longValue() != 0L ? "of thread " : "").toString();
            return (new String[] {
                objDesc2, "", threadNameOf(objectId, threadIndex)
            });
        }

        case STICKY_CLASS:
        {
            return (new String[] {
                "sticky class ", "", ""
            });
        }

        case THREAD_BLOCK:
        {
            String objDesc3 = new StringBuffer().append("thread block ").append(objectId.longValue() != 0L ? "of " : "").toString();
            return (new String[] {
                objDesc3, "", threadNameOf(objectId, threadIndex)
            });
        }

        case MONITOR_USED:
        {
            return (new String[] {
                "monitor used ", "", ""
            });
        }

        case CONSTANT:
        {
            return (new String[] {
                "constant of ", "", classNameOf(objectId, classIndex)
            });
        }

        case STATIC_FIELD:
        {
            String fieldInfo[] = fieldInfoOf(objectId, index, true, classIndex);
            // The added leading space separates the field name from its owner, so count in Foo
            // gives "static field count of Foo ".
            return (new String[] {
                "static field ", fieldInfo[0], new StringBuffer().append(" ").append(fieldInfo[1]).toString()
            });
        }

        case INSTANCE_FIELD:
        {
            String fieldInfo1[] = fieldInfoOf(objectId, index, false, classIndex);
            return (new String[] {
                "field ", fieldInfo1[0], new StringBuffer().append(" ").append(fieldInfo1[1]).toString()
            });
        }

        case CLASS_ARRAY_CONTENT:
        {
            return (new String[] {
                "class array content ", "", ""
            });
        }

        case INSTANCES:
        {
            // No class name is appended for this kind, unlike the class-loader and interface
            // kinds.
            return (new String[] {
                "live instances of classes in set", "", ""
            });
        }

        case CLASS_LOADER:
        {
            return (new String[] {
                "classloader of ", "", classNameOf(objectId, classIndex)
            });
        }

        case INTERFACES:
        {
            return (new String[] {
                "implemented interface of ", "", classNameOf(objectId, classIndex)
            });
        }
        }
        return (new String[] {
            "other gc root ", "", ""
        });
    }

    private String classNameOf(Long id, Map<Long, ClassInfo> classIndex)
    {
        ClassInfo info = classIndex.get(id);
        String className = "<unknown class>";
        if(info != null)
            className = info.getName();
        return className;
    }

    /**
     * Static kinds index getFields and instance kinds getAllFields; a missing class or an
     * out-of-range index gives placeholder text instead of throwing.
     */
    private String[] fieldInfoOf(Long id, int index, boolean stat, Map<Long, ClassInfo> classIndex)
    {
        ClassInfo cl = classIndex.get(id);
        if(cl == null)
            return (new String[] {
                "<unknown class> ", ""
            });
        List fields = stat ? cl.getFields() : cl.getAllFields();
        if(index < 0 || index >= fields.size())
            return (new String[] {
                "<unknown field> ", (new StringBuffer()).append(" of ").append(cl.getName()).append(" ").toString()
            });
        FieldInfo f = (FieldInfo)fields.get(index);
        String fieldName = f.getName();
        String owner = (new StringBuffer()).append("of ").append(cl.getName()).toString();
        ClassInfo fieldOwner = f.getOwner();
        // Names the declaring class when it differs from the one looked up, e.g. "of Sub (defined
        // by Base) ".
        if(!id.equals(fieldOwner.getId()))
            owner = (new StringBuffer()).append(owner).append(" (defined by ").append(fieldOwner.getName()).append(")").toString();
        String rest = (new StringBuffer()).append(owner).append(" ").toString();
        return (new String[] {
            fieldName, rest
        });
    }

    private String threadNameOf(Long id, Map<Long, ThreadRecord> threadIndex)
    {
        // Zero gives an empty name, and a non-zero id missing from the index shows as "<system
        // thread>".
        if(id.longValue() == 0L)
            return "";
        ThreadRecord thread = threadIndex.get(id);
        String threadName = "<system thread>";
        if(thread != null)
            threadName = thread.getThreadName();
        return threadName;
    }

    public boolean isObjectReference()
    {
        // True only for the seven listed kinds; the JNI, stack, sticky-class, thread-block and
        // monitor kinds, and any other kind, give false.
        return type == HeapObjectType.INSTANCE_FIELD || type == HeapObjectType.CLASS_ARRAY_CONTENT || type == HeapObjectType.CONSTANT || type == HeapObjectType.STATIC_FIELD || type == HeapObjectType.INSTANCES || type == HeapObjectType.CLASS_LOADER || type == HeapObjectType.INTERFACES;
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof GcRoot))
            return false;
        GcRoot gcRoot = (GcRoot)o;
        // Equality uses kind, index and id only and ignores the cached descriptions.
        return index == gcRoot.index && type == gcRoot.type && (objectId == null ? gcRoot.objectId == null : objectId.equals(gcRoot.objectId));
    }

    public int hashCode()
    {
        // Combines the same three fields as equals using multiplier 29; a null id adds 0.
        int result = type.hashCode();
        result = 29 * result + (objectId == null ? 0 : objectId.hashCode());
        result = 29 * result + index;
        return result;
    }
}
