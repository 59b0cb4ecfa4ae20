/*
 * Models one reference to a heap object that is read from a DataReader stream and turned into
 * readable text. readFrom reads a kind, an id and an index in that order. Depending on the kind,
 * it then reads a Node using the class map given at construction. getDescriptionParts builds three
 * text parts from the class and thread indexes on first use and caches them. getDescription joins
 * those parts with spaces and one line break. Writing throws, so instances can only be read.
 */
package com.zendeno.core.model;

import com.zendeno.core.data.ReferenceKind;
import com.zendeno.core.heap2.Copyable;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class GcReference implements Streamable, Copyable
{
    private ReferenceKind type;
    /**
     * For thread and stack kinds this is a thread id, where zero means no thread; for class and
     * field kinds it is a class id.
     */
    private Long objectId;
    /**
     * Position in the class's field list; it is used only by the two field kinds.
     */
    private int index;
    /**
     * readFrom sets this only when hasObjectId() is false or the kind is INSTANCES; otherwise it
     * is null.
     */
    private Node reference;
    /**
     * Filled on the first getDescriptionParts call; later calls return it even when they are given
     * different maps.
     */
    private String descriptionParts[];
    /**
     * Passed to Node.read in readFrom; it stays null when the three-argument constructor is used.
     */
    private Map<Long, ClassInfo> classMap;

    public GcReference(Map<Long, ClassInfo> classMap)
    {
        this.classMap = classMap;
    }

    public GcReference(Node reference, int index, ReferenceKind type) {
        this.reference = reference;
        this.index = index;
        this.type = type;
    }

    public ReferenceKind getType()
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

    /**
     * The maps are used only the first time; after that the cached array is returned unchanged.
     */
    public String[] getDescriptionParts(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        if(descriptionParts == null)
            descriptionParts = buildParts(classIndex, threadIndex);
        return descriptionParts;
    }

    public void readFrom(DataReader dis)
        throws IOException
    {
        // The kind must be read first, because hasObjectId and isPinnedRoot below depend on it.
        type = ReferenceKind.fromId(dis.readByte());
        objectId = _Long.valueOf(dis.readId());
        index = dis.readInt();
        // A node follows in the stream only for kinds that fail hasObjectId, or for INSTANCES; for
        // any other kind nothing more is consumed.
        if(!hasObjectId() || isPinnedRoot())
            reference = Node.read(dis, classMap);
        else
            reference = null;
    }

    public void writeTo(DataWriter w)
        throws IOException
    {
        // Any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Joins the cached parts in order, adds a space where one is needed and a single line break,
     * then drops a trailing break.
     */
    public String getDescription(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        String parts[] = getDescriptionParts(classIndex, threadIndex);
        String desc = "";
        for(int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            // A space is added only when neither side already has one: the text so far must not
            // end in a space or newline, and the next part must be non-empty and not start with a
            // space.
            if(desc.length() > 0 && desc.charAt(desc.length() - 1) != ' ' && desc.charAt(desc.length() - 1) != '\n' && part.length() > 0 && part.charAt(0) != ' ')
                desc = (new StringBuffer()).append(desc).append(" ").toString();
            desc = (new StringBuffer()).append(desc).append(part).toString();
            // Field kinds break the line after the field name (part 1), and all other kinds break
            // after the label (part 0); e.g. {"java stack of thread ", "", "main"} gives "java
            // stack of thread \nmain".
            if(type == ReferenceKind.STATIC_FIELD || type == ReferenceKind.INSTANCE_FIELD)
            {
                if(i == 1)
                    desc = (new StringBuffer()).append(desc).append("\n").toString();
            } else
            if(i == 0)
                desc = (new StringBuffer()).append(desc).append("\n").toString();
        }

        // Removes the break left behind when the later parts are empty, e.g. "JNI global reference
        // \n" becomes "JNI global reference ".
        if(desc.endsWith("\n"))
            desc = desc.substring(0, desc.length() - 1);
        return desc;
    }

    /**
     * Returns a label, a middle part that only field kinds fill, and a trailing name (thread,
     * class or owner); kinds not listed fall through to "other gc root ".
     */
    private String[] buildParts(Map<Long, ClassInfo> classIndex, Map<Long, ThreadRecord> threadIndex)
    {
        switch(getType())
        {
        case JNI_GLOBAL:
            return (new String[] {
                "JNI global reference ", "", ""
            });

        case JNI_LOCAL:
        {
            // "of thread " is added only for a non-zero id, which matches threadNameOf returning
            // an empty name for zero.
            String objDesc = (new StringBuffer()).append("JNI local reference ").append(objectId.longValue() != 0L ? "of thread " : "").toString();
            return (new String[] {
                objDesc, "", threadNameOf(objectId, threadIndex)
            });
        }

        case JAVA_FRAME:
        {
            String objDesc1 = (new StringBuffer()).append("java stack ").append(objectId.longValue() != 0L ? "of thread " : "").toString();
            return (new String[] {
                objDesc1, "", threadNameOf(objectId, threadIndex)
            });
        }

        case NATIVE_STACK:
        {
            String objDesc2 = (new StringBuffer()).append("native stack ").append(objectId.longValue() != 0L ? "of thread " : "").toString();
            return (new String[] {
                objDesc2, "", threadNameOf(objectId, threadIndex)
            });
        }

        case STICKY_CLASS:
            return (new String[] {
                "sticky class ", "", ""
            });

        case THREAD_BLOCK:
        {
            String objDesc3 = (new StringBuffer()).append("thread block ").append(objectId.longValue() != 0L ? "of " : "").toString();
            return (new String[] {
                objDesc3, "", threadNameOf(objectId, threadIndex)
            });
        }

        case MONITOR_USED:
            return (new String[] {
                "monitor used ", "", ""
            });

        case CONSTANT:
            return (new String[] {
                "constant of ", "", classNameOf(objectId, classIndex)
            });

        case CLASS_LOADER:
            return (new String[] {
                "classloader of ", "", classNameOf(objectId, classIndex)
            });

        case INTERFACES:
            return (new String[] {
                "implemented interface of ", "", classNameOf(objectId, classIndex)
            });

        case STATIC_FIELD:
        {
            // For field count of class Foo, fieldInfoOf gives {"count", "of Foo "}, and
            // getDescription then shows "static field count\nof Foo ".
            String fieldInfo[] = fieldInfoOf(objectId, index, true, classIndex);
            return (new String[] {
                "static field ", fieldInfo[0], fieldInfo[1]
            });
        }

        case INSTANCE_FIELD:
        {
            String fieldInfo1[] = fieldInfoOf(objectId, index, false, classIndex);
            return (new String[] {
                "field ", fieldInfo1[0], fieldInfo1[1]
            });
        }

        case CLASS_ARRAY_CONTENT:
            return (new String[] {
                "class array content ", "", ""
            });

        case INSTANCES:
            return (new String[] {
                "live instances ", "", ""
            });
        }
        return (new String[] {
            "other gc root ", "", ""
        });
    }

    /**
     * An id missing from the index yields "<unknown class>" rather than null.
     */
    private String classNameOf(Long id, Map<Long, ClassInfo> classIndex)
    {
        ClassInfo info = classIndex.get(id);
        String className = "<unknown class>";
        if(info != null)
            className = info.getName();
        return className;
    }

    /**
     * Static kinds index into getFields and instance kinds into getAllFields; an unknown class or
     * an out-of-range index yields placeholder text instead of throwing.
     */
    private String[] fieldInfoOf(Long id, int index, boolean stat, Map classIndex)
    {
        ClassInfo cl = (ClassInfo)classIndex.get(id);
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
        // If the field is declared elsewhere, e.g. x of Sub declared in Base, the owner text
        // becomes "of Sub (defined by Base) ".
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

    public Node getReference()
    {
        return reference;
    }

    /**
     * True exactly when the kind reports itself as a root type; readFrom uses this to decide
     * whether a node follows.
     */
    public boolean hasObjectId()
    {
        return getType().isRootType();
    }

    public boolean isPinnedRoot()
    {
        return getType() == ReferenceKind.INSTANCES;
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies fields shallowly, so the copy shares the node, the class map and any
        // cached description array.
        return (GcReference)super.clone();
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!(o instanceof GcReference))
            return false;
        GcReference gcReference = (GcReference)o;
        // Compares kind, index, node and id, but not the cached description or the class map.
        return index == gcReference.index && type == gcReference.type && (reference != null ? reference.equals(gcReference.reference) : gcReference.reference == null) && (objectId != null ? objectId.equals(gcReference.objectId) : gcReference.objectId == null);
    }

    public int hashCode()
    {
        // Mixes the same four fields as equals using multiplier 29, so equal references hash
        // alike; a null id or node adds 0.
        int result = type.hashCode();
        result = 29 * result + (objectId == null ? 0 : objectId.hashCode());
        result = 29 * result + index;
        result = 29 * result + (reference == null ? 0 : reference.hashCode());
        return result;
    }
}
