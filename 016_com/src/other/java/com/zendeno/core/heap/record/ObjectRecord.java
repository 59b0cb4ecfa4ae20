/*
 * Reads and writes the compact header that precedes each heap record in the dump cache. write
 * emits it, read parses the same layout back into this reusable object, and headerSize gives its
 * byte length. The layout is an optional 4-byte identifier, an optional serial number, a class id
 * for object arrays, instances and classes, and an encoded size for any kind other than instance.
 * An instance takes its size from its class descriptor instead.
 */
package com.zendeno.core.heap.record;

import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.HeapItemDump;
import com.zendeno.core.dump.HeapItemKind;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.HeapEntry;
import com.zendeno.core.heap.cache.DumpCache;
import com.zendeno.core.heap.codec.ReferenceCodec;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A heap record with its kind, class descriptor, identifier, serial number and size.
 */
public class ObjectRecord implements HeapEntry
{
    private HeapItemKind type;
    private ClassDesc classDesc;
    private int identifier;
    private int serialNumber;

    private long size;
    private int address;
    private boolean compressed;
    
    private DumpCache reader;

    public ObjectRecord(HeapItemKind type)
    {
        this.type = type;
    }

    /**
     * Stores compressed and reader even for address -1, then returns null without reading, so
     * fields from an earlier record remain.
     */
    HeapEntry read(DumpWriter dump, DumpCache reader, int address,
            boolean compressed) throws IOException
    {
        this.compressed = compressed;
        this.reader = reader;

        if (address == -1) return null;

        this.address = address;

        // With compact ids the identifier is an int in the cache; otherwise the dump supplies it,
        // which matches write emitting it only in the compact case.
        if (dump.hasCompactIds())
        {
            identifier = reader.readInt();
        } else
        {
            identifier = dump.readIdentifier();
        }

        if (dump.hasSerialNumbers())
        {
            serialNumber = reader.readInt();
        }

        int classIdentifier = 0;
        if (type == HeapItemKind.OBJECT_ARRAY || type == HeapItemKind.INSTANCE || type == HeapItemKind.CLASS)
        {
            // in that case the classDesc is also stored
            classIdentifier = reader.readInt();
            classDesc = dump.findClassById(classIdentifier);
        } else
        {
            // the descriptor is looked up by kind
            classDesc = dump.findByType(type);
        }

        // Only non-instances have a stored size, decoded the same way write encodes it. An
        // instance with an unknown class gets a fallback size of 24 and a message on stderr.
        if (type != HeapItemKind.INSTANCE)
        {
            // the size is stored
            size = ReferenceCodec.decode(reader.readInt(), DumpWriter.REFERENCE_MODE);
        } else if (classDesc != null)
        {
            // Instance
            size = classDesc.getInstanceSize();
        } else
        {
            System.err.println("ERROR: no class desc for id " + (classIdentifier));
            size = 24;
        }

        return this;
    }

    static void write(HeapItemDump item, DataOutput out, DumpWriter dump) throws IOException
    {
        if (dump.hasCompactIds())
        {
            out.writeInt(item.getIdentifier());
        }

        if (dump.hasSerialNumbers())
        {
            out.writeInt(item.getSerialNumber());
        }

        HeapItemKind type = item.getKind();
        if (type == HeapItemKind.OBJECT_ARRAY || type == HeapItemKind.INSTANCE || type == HeapItemKind.CLASS)
        {
            out.writeInt(dump.classId(item.getClassDesc()));
        }

        if (type != HeapItemKind.INSTANCE)
        {
            int encodedSize = ReferenceCodec.encode(item.getSize(), DumpWriter.REFERENCE_MODE);
            out.writeInt(encodedSize);
        }
    }

    public static int headerSize(DumpWriter dump, HeapItemKind type)
    {
        // For example, with compact ids and serial numbers an INSTANCE header is 12 bytes and an
        // OBJECT_ARRAY header is 16. Without either, an INSTANCE header is 4 bytes (the class id
        // only) and any kind outside the three listed is 4 (the size only).
        int result = (dump.hasCompactIds() ? 4 : 0) + (dump.hasSerialNumbers() ? 4 : 0);
        if (type == HeapItemKind.OBJECT_ARRAY || type == HeapItemKind.INSTANCE || type == HeapItemKind.CLASS)
        {
            result += 4;
        }
        if (type != HeapItemKind.INSTANCE)
        {
            result += 4;
        }
        return result;
    }

    @Override
    public HeapItemKind getKind()
    {
        return type;
    }

    @Override
    public ClassDesc getClassDesc()
    {
        return classDesc;
    }

    @Override
    public int getIdentifier()
    {
        return identifier;
    }

    @Override
    public int getSerialNumber()
    {
        return serialNumber;
    }
    
    @Override
    public long getSize()
    {
        return size;
    }

    @Override
    public long getAddress()
    {
        return address;
    }
    
    public int getIndex()
    {
        // Uses the reader set by read, so read must have been called before this.
        return reader.getHeap().indexOf(address);
    }
    
    public int getRawAddress()
    {
        // The address as stored, an int; getAddress returns the same value widened to long.
        return address;
    }

    @Override
    public boolean isCompressed()
    {
        return compressed;
    }
}
