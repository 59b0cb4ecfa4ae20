/*
 * Opens an HPROF file and builds the snapshot in two passes. readHeader walks the top-level
 * records once: it stores name strings, creates LoadClassRecord entries and, for each heap dump
 * record, saves its offset and length while collecting GC roots and every object id. After class
 * sizes are computed, readObjects walks the saved segments again and registers each object with a
 * filter built from those ids. Finally each root id is linked as a reference. visit and lookupName
 * work from the same saved segments and string table.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.util.collections.index.DefaultHeapIndex;
import com.zendeno.core.collections.api.store.StoreBase;
import com.zendeno.core.util.collections.index.HeapIndex;

import com.zendeno.core.util.primitive.sets.LongSetView;
import com.zendeno.core.cache.StoreFactory;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.Streamable;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.reply.EventResponse;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.HeapItemDump;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.AbstractHeapReader.RecordVisitor;
import com.zendeno.core.data2.AbstractHeapReader.ReferenceFilter;
import com.zendeno.core.data2.ReferenceSet;
import com.zendeno.core.data2.SnapshotListener;
import com.zendeno.core.data2.records.EntryRecord;
import com.zendeno.core.data2.hprof.record.GcRootRecord;
import com.zendeno.core.data2.hprof.record.LoadClassRecord;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class HprofReader extends AbstractHeapReader
{
    public static boolean strictSegments = true;
    
    /**
     * Maps name ids to strings from string records. It is filled in file order, so a lookup only
     * finds names from earlier records.
     */
    private HeapIndex<String> stringNames;
    /**
     * Parallel stores: entry i of each gives the start offset and byte length of the i-th heap
     * dump segment.
     */
    private StoreBase segmentStarts, segmentLengths;
    /**
     * Offset of the first heap dump body, used as the base for scan progress; it stays -1 when
     * there is none.
     */
    private long firstHeapDumpPos = -1;

    public HprofReader(File f, AgentCommunication agent, boolean caching,
        boolean indexAllInstanceFields) throws IOException
    {
        super(f, agent, new SnapshotListener()
        {
            public long map(long time)
            {
                return time;
            }
        }, 0, new HprofFormatReader(), caching, indexAllInstanceFields);

    }

    protected void readHeader() throws IOException
    {
        // skipHeader validates the header and sets the word size, which every id read below
        // depends on.
        long pos = HprofUtils.skipHeader(storage);
        resultsCached = true;

        storage.setPosition(pos);

        boolean hashesComputed = false;

        stringNames = new DefaultHeapIndex<String>();
        segmentStarts = StoreFactory.createStore(getIdSize());
        segmentLengths = StoreFactory.createStore(getIdSize());

        HeapIndex<ClassData> classes = getClasses();

        LongSetView ids = StoreFactory.create(getIdSize(), 4000000, 4000000);

        long size = storage.getLength();

        while (storage.getPosition() < size)
        {
            // Each top-level record is a tag byte, a 4-byte time, a 4-byte length and then the
            // body.
            int recordType = storage.readByte();

            // skip time
            storage.skipBytes(4);

            // The length is unsigned 32 bits, so the mask turns a read of -1 into 4294967295
            // rather than a negative skip.
            long bodyLength = storage.readInt() & 0xffffffffL;

            switch (recordType)
            {
            case 0x01:
            {
                // string in utf8
                long id = storage.readSizedValue();
                // The body is the id followed by the string bytes; e.g. a body of 20 with 8-byte
                // ids leaves 12 bytes. A negative length, one above int range or one past the end
                // of the file throws IOException.
                long stringLength = bodyLength - storage.getWordSize();
                if (stringLength < 0 || stringLength > Integer.MAX_VALUE
                    || stringLength > size - storage.getPosition())
                    throw new IOException("Invalid string record length "
                        + bodyLength);
                stringNames.put(id, readUtf8((int) stringLength));
                break;
            }
            case 0x02:
            {
                // load class
                LoadClassRecord cls = new LoadClassRecord(this, classes);
                classes.put(cls.getClassId(), cls);
                break;
            }
            case 0x0c:
            case 0x1c:
            {
                // heap dump segment
                if (firstHeapDumpPos == -1)
                    firstHeapDumpPos = storage.getPosition();

                // buildKindMap runs once, before the first segment is scanned.
                if (!hashesComputed)
                {
                    buildKindMap();
                    hashesComputed = true;
                }

                readHeapSegment(bodyLength, ids);
                break;
            }
            default:
                // Record types not handled above are skipped by their length.
                storage.skip(bodyLength);
            }
        }

        // Sizes are computed only after the whole file has been read, so every class record is
        // present.
        for (ClassData data : getClasses().values())
        {
            data.computeSizes(getIdSize());
        }

        ProgressState progressState = init();

        ReferenceSet firstLevelObjects = addSnapshot(false);

        long instances = 0;

        // Second pass over the saved segments. instances carries over between segments, so
        // progress covers the whole dump.
        for (int i = 0; i < segmentStarts.size(); i++)
        {
            long start = segmentStarts.get(i);
            long length = segmentLengths.get(i);
            instances = readObjects(start, length, firstLevelObjects, ids,
                instances, progressState);
        }

        // Each root collected in the first pass is added as a reference from id 1.
        for (EntryRecord eRec : records)
        {
            reader.addReference(1L, eRec.getId(), false);
        }

    }

    /**
     * Reads exactly bodyLength bytes and decodes them as UTF-8; the caller has already checked
     * that the length fits in the file.
     */
    private String readUtf8(int bodyLength)
    {
        byte[] data = new byte[bodyLength];
        storage.readFully(data);
        try
        {
            return new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * Replays every saved segment through the visitor without progress reporting, so readHeader
     * must have run first.
     */
    public void visit(RecordVisitor visitor) throws IOException
    {
        for (int i = 0; i < segmentStarts.size(); i++)
        {
            long start = segmentStarts.get(i);
            long length = segmentLengths.get(i);
            readRecords(start, length, false, visitor);
        }
    }

    /**
     * First-pass scan of one segment. It saves the segment's bounds, keeps every root record, adds
     * every object id to ids and counts objects in size, which later serves as the progress
     * denominator.
     */
    private void readHeapSegment(long bodyLength, final LongSetView ids)
        throws IOException
    {

        long start = storage.getPosition();

        segmentStarts.add(start);
        segmentLengths.add(bodyLength);

        readRecords(start, bodyLength, true, new RecordVisitor()
        {

            public void visitRecord(EntryRecord rec)
            {
                HprofReader.this.records.add(rec);
            }

            public void visitObject(HeapItemDump item)
            {
                HprofReader.this.size++;
                try
                {
                    ids.add(item.getObjectId());
                }
                catch (OutOfMemoryError ome)
                {
                    // On running out of memory, prints how many ids were held and then rethrows.
                    System.err.println("id size is " + ids.size());
                    throw ome;
                }
            }

        });
    }

    /**
     * Second-pass scan of one segment. Each object is read through the id filter, registered,
     * processed, added to firstLevelObjects and given its file offset. The updated count is
     * returned for the next segment.
     */
    private long readObjects(long start, long length,
        ReferenceSet firstLevelObjects, LongSetView ids, long visitCount,
        ProgressState progressState) throws IOException
    {
        ReferenceFilter filter = new ReferenceFilter(ids);

        storage.setPosition(start);

        GcRootRecord root = new GcRootRecord();

        while (storage.getPosition() - start < length)
        {
            // Peeks the tag and steps back one byte so the sub-record reader sees its own tag.
            // Tags below 0x20 are roots, and because the byte is signed, 0xff reads as -1 and
            // takes that branch too.
            byte type = storage.readByte();
            storage.setPosition(storage.getPosition() - 1);
            if (type < 0x20)
            {
                // Roots were already collected in the first pass, so one reused record just moves
                // past them.
                root.read(this);
                continue;
            }

            visitCount++;

            // Percent of objects done, e.g. 500 of 2000 gives 25.
            reportProgress(progressState, visitCount * 100 / size);

            long pos = storage.getPosition();

            HeapItemDump item = readNextWith(filter);

            register(item, true, false);

            processObject(item, true);

            firstLevelObjects.add(item);

            // Records the item's file offset with its entry.
            getEntry(item.getObjectId()).addReference(pos);

        }

        return visitCount;
    }

    private void readRecords(long start, long length, boolean show,
        RecordVisitor v) throws IOException
    {
        storage.setPosition(start);
        GcRootRecord root = null;

        while (storage.getPosition() - start < length)
        {
            // Progress is the share of the file past firstHeapDumpPos.
            if (show)
                reportProgress(ProgressState.SCANNING_HEAP_DUMP, (storage
                    .getPosition() - firstHeapDumpPos)
                    * 100 / storage.getLength());

            byte type = storage.readByte();
            storage.setPosition(storage.getPosition() - 1);
            if (type < 0x20)
            {
                // A fresh record is made for each root because the visitor may keep it, as
                // readHeapSegment's visitor does.
                root = new GcRootRecord();
                root.read(this);
                v.visitRecord(root);
                continue;
            }
            else
                v.visitObject(readNext());
        }
    }

    public Response handleRequest(CommandType type, Streamable request)
        throws IOException
    {
        // The base class gets the first chance; only THREAD_DESCRIPTIONS is answered here, and
        // anything else gives null.
        Response r = super.handleRequest(type, request);
        if (r != null)
            return r;
        switch (type)
        {
        case THREAD_DESCRIPTIONS:
            return new EventResponse(true);

        default:
            return null;
        }
    }

    protected void disposeStorage()
    {
        storage.release();
    }

    public boolean acceptsRequest(CommandType type, Streamable request)
    {
        return true;

    }

    public void applyMarkFilter(Response r)
    {
    }

    /**
     * Returns "unknown" for any id that has no string record.
     */
    public String lookupName(long nameId)
    {
        String name = stringNames.get(nameId);
        if (name != null)
            return name;
        return "unknown";
    }

}
