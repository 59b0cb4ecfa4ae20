/*
 * Loads an HPROF file into a compressed snapshot. loadDump checks the header, then walks the
 * top-level records, filling transient tables with strings, loaded classes, frames and stack
 * traces, and noting each heap-dump segment only by start offset and length. Length and bounds
 * errors set a corrupted flag instead of aborting, so a damaged file is analysed as far as it
 * goes. resolveStackTraces turns traces and frames into per-thread method and line entries, then
 * empties those transient tables. scanSegments re-reads the noted segments to visit objects.
 * saveState and restoreState keep the header data, classes, methods, threads and segment bounds in
 * hprof.dat, in one fixed order.
 */
package com.zendeno.core.hprof;

import com.zendeno.agent.io.BufferedDataInput;
import com.zendeno.agent.io.ClassFilter;
import com.zendeno.agent.io.DumpWriter;
import com.zendeno.core.command.CommandType;
import com.zendeno.core.data.CommandResponse;
import com.zendeno.core.data.ThreadDumpData;
import com.zendeno.core.command.session.Session;
import com.zendeno.core.config.LoadConfig;
import com.zendeno.core.config.ResolvedMethod;
import com.zendeno.core.model.IdLineNumberPair;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.core.model.MethodInfo;
import com.zendeno.core.model.ThreadDumpThread;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.model.ThreadState;
import com.zendeno.core.model.ValueType;
import com.zendeno.core.storage.CompressedSnapshot;
import com.zendeno.core.storage.HeapSnapshot.ObjectVisitor;
import com.zendeno.core.storage.HeapSnapshot.SegmentSource;
import com.zendeno.core.storage.IdMapper;
import com.zendeno.core.storage.ItemHandler;
import com.zendeno.core.storage.LoadState;
import com.zendeno.core.storage.ObjectRecord;
import com.zendeno.core.storage.hprof.format.HprofTags;
import com.zendeno.core.storage.hprof.records.HprofClass;
import com.zendeno.core.storage.hprof.records.HprofObjectRecord;
import com.zendeno.core.storage.hprof.records.ThreadStateReader;
import com.zendeno.core.storage.io.ClassesBuffer;
import com.zendeno.core.util.collections.lists.ExceptionCounter;
import com.zendeno.core.util.collections.lists.LongList;
import com.zendeno.core.util.collections.maps.ExecutionSiteMap;
import com.zendeno.core.util.collections.maps.ExecutionSiteMapView;
import com.zendeno.core.util.collections.maps.HotspotMap;
import com.zendeno.core.util.collections.maps.LongHashMap;
import com.zendeno.core.util.serial.ListSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class HprofSnapshot extends CompressedSnapshot
{
    /**
     * Ids from the file are used unchanged in both directions. The same mapping is passed when
     * saved thread records are read back.
     */
    private static final IdMapper IDENTITY_MAPPING=new IdMapper()
    {
        @Override
        public long reverse(long id)
        {
            return id;
        }

        @Override
        public long forward(long id)
        {
            return id;
        }
    };

    /**
     * Maps string ids from tag 1 records to their text. It is filled during load and read when
     * frames are resolved. It is replaced by an empty map after resolution and in restoreState, so
     * getString then answers "unknown".
     */
    private transient HotspotMap<String> strings;

    /**
     * Maps class serials from tag 2 records to classes, so a frame's class serial can be turned
     * into its class.
     */
    private transient ExecutionSiteMapView<HprofClass> classes;

    /**
     * Holds tag 5 records in file order. Only traces whose thread serial is in the thread map
     * become thread records.
     */
    private transient List<StackTrace> traces;

    /**
     * Maps frame ids from tag 4 records to frames. Stack traces refer to frames by these ids.
     */
    private transient HotspotMap<Frame> frames;

    /**
     * Maps thread serial to the thread's resolved stack entries and state. Every access in this
     * class locks on the map itself.
     */
    private final ExecutionSiteMapView<ThreadRecord> threads=new ExecutionSiteMap();

    /**
     * Holds the offset of each heap-dump segment body. It runs parallel to lengths: index i in
     * both lists describes the same segment, and scanSegments and the end-of-load check depend on
     * that.
     */
    private LongList positions;

    private LongList lengths;

    /**
     * Set when a record fails its bounds checks or the file does not end exactly after the last
     * record. It is persisted and drives getCorruptionMessage.
     */
    private boolean corrupted;

    /**
     * Set by afterLoad when roots exist but no objects were loaded. It is persisted with the other
     * flags.
     */
    private boolean noGcRoots;

    private static final String DUMP_FILE_NAME="hprof.dat";

    private static final long TWO_POW_32=4294967296L;

    /**
     * Holds the 8-byte value read from the header right after the id size. It is saved, restored
     * and used to stamp the thread dump.
     */
    private long dumpTimestamp;

    /**
     * Sentinel class with id Long.MAX_VALUE. Field initializers run after the super constructor,
     * so the class map already exists here.
     */
    private final HprofClass UNKNOWN_CLASS=new HprofClass(this.getClassMap(), "UnknownClass", Long.MAX_VALUE);

    public HprofSnapshot(Session session,  boolean temp,  LoadState loadState,  File dumpFile,  LoadConfig loadConfig, boolean oqlEnabled) throws IOException
    {
        // The constructor registers the sentinel in the class map before load is called.
        super(dumpFile, session, IDENTITY_MAPPING, new HprofRecordReader(), oqlEnabled, loadConfig);
        this.getClassMap().put(Long.MAX_VALUE, this.UNKNOWN_CLASS);
        this.load(loadState, dumpFile, temp);
    }

    public HprofClass getUnknownClass()
    {
        return this.UNKNOWN_CLASS;
    }

    @Override
    protected void resolveStackTraces() throws IOException
    {
        // Each distinct method takes the next id. For example, three distinct methods get 256, 257
        // and 258, and a repeat of the first reuses 256.
        long nextMethodId=256L;
        // Orders methods by name, then signature, then class id, so the same method name in two
        // classes stays separate. The TreeMap serves as a lookup of methods already seen.
        TreeMap<MethodDesc, MethodDesc> methodsBySignature=new TreeMap<>((first, second) -> {
            int i=first.getMethodName().compareTo(second.getMethodName());
            if (i!=0)
            {
                return i;
            }
            i=first.getMethodSignature().compareTo(second.getMethodSignature());
            if (i!=0)
            {
                return i;
            }
            return Long.compare(first.getMethodClass().getId(), second.getMethodClass().getId());
        });
        ThreadStateReader stateReader=new ThreadStateReader(this);
        HotspotMap<ThreadState> threadStates=new LongHashMap<>();
        // First pass: collect the state of every thread-object root, keyed by thread serial. A
        // trace serial of -1 means the root has no trace to look up.
        for (ObjectRecord root : this.getObjects())
        {
            if (root.getType()==ValueType.THREAD_OBJECT)
            {
                int traceSerial=(int)root.getTraceSerial();
                if (traceSerial!=-1)
                {
                    ThreadState state=stateReader.lookupState(traceSerial, root.getThreadSerial());
                    if (state!=null)
                    {
                        threadStates.put(root.getThreadSerial(), state);
                    }
                }
            }
        }
        for (StackTrace trace : this.traces)
        {
            long threadSerial=trace.threadSerial;
            // Traces for threads missing from the thread map are dropped.
            if (this.getThreadMap().get(threadSerial)!=null)
            {
                ArrayList<IdLineNumberPair> entries=new ArrayList<>();
                for (long frameId : trace.frameIds)
                {
                    Frame frame=this.frames.get(frameId);
                    long methodId=0L;
                    short lineNumber=0;
                    if (frame!=null)
                    {
                        // The line number is narrowed to a short here.
                        lineNumber=(short)frame.lineNumber;
                        MethodInfo methodClass=this.classes.get(frame.classSerial);
                        if (methodClass!=null)
                        {
                            ResolvedMethod resolvedMethod=this.methodResolver.resolve(methodClass.getClassName(), false, this.strings.get(frame.methodNameId), this.strings.get(frame.methodSignatureId));
                            // The descriptor carries the candidate id, but the id is only used up
                            // when no equal method is already recorded.
                            MethodDesc method=new MethodDesc(nextMethodId, resolvedMethod.getName(), resolvedMethod.getSignature(), methodClass);
                            if ((method.getMethodName()!=null)&&(method.getMethodSignature()!=null))
                            {
                                MethodDesc existing=methodsBySignature.get(method);
                                if (existing==null)
                                {
                                    this.getMethodMap().put(method.getId(), method);
                                    methodsBySignature.put(method, method);
                                    existing=method;
                                    nextMethodId+=1L;
                                }
                                methodId=existing.getId();
                            }
                        }
                    }
                    entries.add(new IdLineNumberPair(methodId, lineNumber));
                }
                // Threads with no state found are recorded as DEAD.
                ThreadState threadState=threadStates.get(threadSerial);
                synchronized (this.threads)
                {
                    ThreadRecord threadRecord=new ThreadRecord(threadSerial, threadState!=null?threadState:ThreadState.DEAD, entries);
                    this.threads.put(trace.threadSerial, threadRecord);
                }
            }
        }
        // The parse-time tables are swapped for empty ones once every trace has been turned into a
        // thread record.
        this.strings=new LongHashMap();
        this.classes=new ExecutionSiteMap();
        this.traces=new ArrayList();
        this.frames=new LongHashMap();
    }

    @Override
    protected long getFrameId(ObjectRecord record)
    {
        // For Java-frame and JNI-local roots, the frame number indexes the thread's resolved
        // entries. For example, with 3 entries, frame 1 gives entry 1's method id, while frame 3
        // or any negative frame gives 0. Other root types use the base lookup.
        if ((record.getType()!=ValueType.JAVA_FRAME)&&(record.getType()!=ValueType.JNI_LOCAL))
        {
            return super.getFrameId(record);
        }
        ThreadRecord threadRecord;
        synchronized (this.threads)
        {
            threadRecord=this.threads.get((int)record.getThreadSerial());
        }
        if ((threadRecord==null)||(threadRecord.getEntries().size()<=record.getFrameNumber()))
        {
            return 0L;
        }
        if (record.getFrameNumber()<0L)
        {
            return 0L;
        }
        return ((IdLineNumberPair)threadRecord.getEntries().get((int)record.getFrameNumber())).getId();
    }

    @Override
    protected int getLineNumber(ObjectRecord record)
    {
        // For Java-frame and JNI-local roots, the root's frame number is returned. Other root
        // types use the base lookup.
        if ((record.getType()!=ValueType.JAVA_FRAME)&&(record.getType()!=ValueType.JNI_LOCAL))
        {
            return super.getLineNumber(record);
        }
        return (int)record.getFrameNumber();
    }

    @Override
    protected boolean loadDump() throws IOException
    {
        // Each top-level record is a tag byte, 4 skipped bytes and a 4-byte length. Tag 0 ends the
        // loop early.
        long dataStart=readHeader();
        this.loaded=true;
        this.reader.seek(dataStart);
        this.strings=new LongHashMap();
        this.positions=new ExceptionCounter();
        this.lengths=new ExceptionCounter();
        this.classes=new ExecutionSiteMap();
        this.traces=new ArrayList();
        this.frames=new LongHashMap();
        HotspotMap classMap=this.getClassMap();
        long end=this.reader.size();
        while (this.reader.position()<end)
        {
            byte tag=this.reader.readByte();
            if (tag==0)
            {
                break;
            }
            this.reader.skipBytes(4);
            // The mask reads the length as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than
            // -1.
            long length=this.reader.readInt() & 0xFFFFFFFFL;
            switch (tag)
            {
                case 1:
                    // A string record needs room for its id, must fit in the remaining bytes, and
                    // must have text that fits an int. For example, with 8-byte ids a length of 5
                    // is rejected and the record skipped.
                    if ((length<this.reader.getIdSize())||(length>this.reader.size()-this.reader.position())||(length-this.reader.getIdSize()>Integer.MAX_VALUE))
                    {
                        this.corrupted=true;
                        skipRecord(length);
                        break;
                    }
                    long stringId=this.reader.readId();
                    // The text length is the record length minus the id size. For example, length
                    // 20 with 8-byte ids gives 12 bytes of UTF-8.
                    this.strings.put(stringId, readUtf8((int)length-this.reader.getIdSize()));
                    break;
                case 2:
                    // The class reads its own record body from this snapshot. It is indexed by id
                    // in the class map and by serial for frame resolution.
                    HprofClass hprofClass=new HprofClass(this, classMap);
                    classMap.put(hprofClass.getId(), hprofClass);
                    this.classes.put(hprofClass.getSerial(), hprofClass);
                    break;
                case 4:
                    Frame frame=new Frame(this.reader);
                    this.frames.put(frame.id, frame);
                    break;
                case 5:
                    // The trace is checked before parsing, so a bad frame count cannot make
                    // StackTrace read past the record.
                    if (!isValidStackTrace(length))
                    {
                        this.corrupted=true;
                        skipRecord(length);
                        break;
                    }
                    StackTrace stackTrace=new StackTrace(this.reader);
                    this.traces.add(stackTrace);
                    break;
                case 12:
                // Heap-dump segments are only noted here. Their bodies are skipped by falling
                // through to the default branch and are read later by scanSegments.
                case 28:
                    if (tag==12)
                    {
                        length=fixSegmentLength(length);
                    }
                    this.positions.add(this.reader.position());
                    this.lengths.add(length);
                // Deliberate fall-through, so segment records share the bounds-checked skip.
                default:
                    // A length reaching past the file end marks the dump corrupted, and the
                    // position is left where it is.
                    if (length>this.reader.size()-this.reader.position())
                    {
                        this.corrupted=true;
                    }
                    else
                    {
                        this.reader.skip(length);
                    }
                    break;
            }
        }
        // A clean walk still counts as corrupted if tag 0 stopped it before the end, or if the
        // last noted segment extends past the file end.
        if (!this.corrupted)
        {
            if (this.reader.position()<this.reader.size())
            {
                this.corrupted=true;
            }
            else if ((this.positions.size()>0)&&(this.lengths.size()==this.positions.size())&&(this.positions.get(this.positions.size()-1)+this.lengths.get(this.positions.size()-1)>this.reader.size()))
            {
                this.corrupted=true;
            }
        }
        // Indexing runs even for a corrupted dump, so whatever was parsed is still analysed.
        buildIndex();
        buildReferences();
        // Every class receives the id size from the file header.
        for (MethodInfo classInfo : this.getClassMap().values())
        {
            classInfo.setIdSize(getIdSize());
        }
        finishLoad(false, false);
        return true;
    }

    @Override
    protected void afterLoad() throws IOException
    {
        // When roots exist but no objects were loaded, garbage collection is turned off and the
        // flag behind the extra message is set.
        if ((hasRoots())&&(getObjects().isEmpty()))
        {
            this.gcEnabled=false;
            this.noGcRoots=true;
            ExceptionCounter.reset();
        }
    }

    @Override
    protected String getCorruptionMessage()
    {
        // Returns null when neither flag is set. When only noGcRoots is set, the text still opens
        // with the corruption sentence.
        if ((!this.corrupted)&&(!this.noGcRoots))
        {
            return null;
        }
        String str="The snapshot file seems to be corrupted. It was analyzed as far as possible.";
        if (this.noGcRoots)
        {
            str=str+"\n\nNo GC roots were found in the snapshot, so garbage collection was skipped.\nBiggest objects and retained sizes are not available.";
        }
        return str;
    }

    private boolean isValidStackTrace(long length) throws IOException
    {
        // A trace needs 12 bytes for its serial, thread serial and frame count. The count is read
        // at offset 8, then the position is restored so StackTrace starts at the body. The cast to
        // long keeps count times id size from overflowing. For example, with 8-byte ids and length
        // 36, at most 3 frames fit.
        if ((length<12L)||(length>this.reader.size()-this.reader.position()))
        {
            return false;
        }
        long position=this.reader.position();
        int frameCount=this.reader.readIntAt(position+8L);
        this.reader.seek(position);
        return (frameCount>=0)&&((long)frameCount*this.reader.getIdSize()<=length-12L);
    }

    private void skipRecord(long length) throws IOException
    {
        // A record that would run past the file end is not skipped, so the position stays
        // unchanged.
        if (length<=this.reader.size()-this.reader.position())
        {
            this.reader.skip(length);
        }
    }

    // A segment length that falls short of the file end by a multiple of 2^32 is taken as overflowed
    private long fixSegmentLength(long segmentLength)
    {
        // The remainder is the number of bytes left after this segment. For example, with
        // 4294967396 bytes left and a stated length of 100, the remainder is 4294967296, so the
        // length becomes 4294967396 and the segment runs to the file end.
        long remainder=this.reader.size()-this.reader.position()-segmentLength;
        if ((remainder>=4294967296L)&&(remainder%4294967296L==0L))
        {
            segmentLength+=remainder;
        }
        return segmentLength;
    }

    @Override
    protected ObjectRecord newRecord()
    {
        return new HprofObjectRecord();
    }

    private long readHeader() throws IOException
    {
        // The check rejects files shorter than the 30 bytes passed as the string limit.
        if (this.reader.getFile().length()<30L)
        {
            throw new IOException("file to short");
        }
        // The one-element array lets readString report where the string ended, so the id size and
        // timestamp are read from that offset.
        long[] offset=new long[1];
        String str=HprofIo.readString(this.reader, offset, 30);
        if ((!"JAVA PROFILE 1.0.1".equals(str))&&(!"JAVA PROFILE 1.0.2".equals(str))&&(!"JAVA PROFILE 1.0.3".equals(str)))
        {
            throw new IOException("Invalid format");
        }
        int idSize=this.reader.readIntAt(offset[0]);
        setIdSize(idSize, idSize);
        offset[0]+=4L;
        this.dumpTimestamp=this.reader.readLongAt(offset[0]);
        offset[0]+=8L;
        // Records begin 12 bytes after the version string: 4 bytes of id size followed by 8 bytes
        // of timestamp.
        return offset[0];
    }

    public long getDumpTimestamp()
    {
        return this.dumpTimestamp;
    }

    private String readUtf8(int length)
    {
        // Reads exactly length bytes and decodes them as UTF-8.
        byte[] bytes=new byte[length];
        this.reader.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public void scanSegments(SegmentSource segmentSource,  ObjectVisitor objectVisitor, ItemHandler itemHandler) throws IOException
    {
        // Each noted segment is read sub-record by sub-record until its stored length is used up.
        for (int i=0; i<this.positions.size(); i++)
        {
            long start=this.positions.get(i);
            long length=this.lengths.get(i);
            this.reader.seek(start);
            while (this.reader.position()-start<length)
            {
                int tag=this.reader.readUnsignedByte();
                // The tag is only peeked; the position returns to the tag byte so each branch sees
                // the full sub-record.
                long offset=this.reader.position()-1L;
                this.reader.seek(offset);
                if (tag==144)
                {
                    // Sub-records tagged 144 are skipped as the tag plus one id, 9 bytes with
                    // 8-byte ids. Those tagged 254 also carry 4 more bytes, 13 bytes in total.
                    this.reader.skipBytes(1+getIdSize());
                }
                else if (tag==254)
                {
                    this.reader.skipBytes(1+getIdSize()+4);
                }
                else if (HprofTags.isObjectTag(tag))
                {
                    HprofObjectRecord objectRecord=new HprofObjectRecord();
                    objectRecord.attach(this);
                    objectVisitor.visit(objectRecord);
                }
                else
                {
                    // Any other sub-record is read through the record readers, with its start
                    // offset handed to the visitor first.
                    objectVisitor.setOffset(offset);
                    objectVisitor.visit(readRecord(segmentSource, false, itemHandler));
                }
            }
        }
    }

    public String getString(long stringId)
    {
        String str=this.strings.get(stringId);
        if (str!=null)
        {
            return str;
        }
        // Unknown ids fall back to "unknown".
        return "unknown";
    }

    @Override
    public void saveState(DumpWriter dumpWriter) throws IOException
    {
        // Sections are written in a fixed order: timestamp, two flags, classes, methods, thread
        // infos, thread records, then segment positions and lengths. restoreState reads them back
        // in exactly this order, so any change must be made to both methods. Each collection is
        // prefixed by its count.
        DataOutputStream out=new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getDirectory(), "hprof.dat"))));
        out.writeLong(this.dumpTimestamp);
        out.writeBoolean(this.corrupted);
        out.writeBoolean(this.noGcRoots);
        Collection collection=this.getClassMap().values();
        out.writeInt(collection.size());
        for (MethodInfo classInfo : (Collection<MethodInfo>)collection)
        {
            if ((classInfo instanceof HprofClass))
            {
                ((HprofClass)classInfo).write(out);
            }
            else
            {
                // Classes that are not HprofClass are copied into one, so restore can read every
                // class entry the same way.
                new HprofClass(classInfo).write(out);
            }
        }
        collection=this.getMethodMap().values();
        out.writeInt(collection.size());
        for (MethodDesc method : (Collection<MethodDesc>)collection)
        {
            method.write(out);
        }
        collection=this.getThreadMap().values();
        out.writeInt(collection.size());
        for (ThreadInfo threadInfo : (Collection<ThreadInfo>)collection)
        {
            threadInfo.write(out);
        }
        // The count and the records are written under one lock, so they match.
        synchronized (this.threads)
        {
            out.writeInt(this.threads.size());
            for (ThreadRecord threadRecord : this.threads.values())
            {
                threadRecord.write(out, true);
            }
        }
        ListSerializer.write(this.positions, 8, out);
        ListSerializer.write(this.lengths, 8, out);

        out.close();
    }

    @Override
    protected void restoreState() throws IOException
    {
        // Strings are not saved, so the table starts empty after a restore. The segment lists
        // start empty and are filled from the file.
        this.strings=new LongHashMap();
        this.positions=new ExceptionCounter();
        this.lengths=new ExceptionCounter();
        BufferedDataInput input=new BufferedDataInput(new BufferedInputStream(new FileInputStream(new File(getDirectory(), "hprof.dat"))), 8);

        this.dumpTimestamp=input.readLong();
        this.corrupted=input.readBoolean();
        this.noGcRoots=input.readBoolean();

        HotspotMap classMap=this.getClassMap();
        int i=input.readInt();
        for (int j=0; j<i; j++)
        {
            // Each class is read back as an HprofClass and indexed by id only. The serial index
            // used by frame resolution is not rebuilt.
            HprofClass hprofClass=new HprofClass(input, classMap);
            classMap.put(hprofClass.getId(), hprofClass);
        }
        i=input.readInt();
        for (int j=0; j<i; j++)
        {
            MethodDesc method=new MethodDesc().read(input, classMap);
            this.getMethodMap().put(method.getId(), method);
        }
        i=input.readInt();
        for (int j=0; j<i; j++)
        {
            ThreadInfo threadInfo=new ThreadInfo().read(input);
            this.getThreadMap().put(threadInfo.getThreadId(), threadInfo);
        }
        i=input.readInt();
        synchronized (this.threads)
        {
            for (int j=0; j<i; j++)
            {
                ThreadRecord threadRecord=new ThreadRecord();
                // Thread records use the identity mapping and are keyed by their serial narrowed
                // to int, as during load.
                threadRecord.read(input, IDENTITY_MAPPING, -1);
                this.threads.put((int)threadRecord.getThreadSerial(), threadRecord);
            }
        }

        ListSerializer.read(this.positions, input);
        ListSerializer.read(this.lengths, input);

        input.close();
        // The base restore runs only after this class's state is rebuilt.
        super.restoreState();
    }

    @Override
    public CommandResponse handleRequest(CommandType commandType, ClassFilter classFilter) throws IOException
    {
        // The base class answers first; only requests it leaves unanswered reach the switch.
        CommandResponse response=super.handleRequest(commandType, classFilter);
        if (response!=null)
        {
            return response;
        }
        switch (commandType)
        {
            case THREAD_DUMP:
                synchronized (this.threads)
                {
                    // A thread dump is one entry stamped with the dump timestamp. The records are
                    // copied into a new list while the lock is held.
                    List threadDumps=Collections.singletonList(new ThreadDumpThread(getDumpTimestamp(), new ArrayList(this.threads.values())));

                    return new ThreadDumpData(threadDumps);
                }
            default:
                return null;
        }
    }

    @Override
    public boolean supportsThreadDump()
    {
        return true;
    }

    public boolean hasThreads()
    {
        synchronized (this.threads)
        {
            return !this.threads.isEmpty();
        }
    }

    /**
     * Body of a tag 5 record: trace serial, thread serial, frame count, then that many frame ids.
     * loadDump validates the count first.
     */
    private static class StackTrace
    {
        int traceSerial;

        int threadSerial;

        long[] frameIds;

        StackTrace(ClassesBuffer input) throws IOException
        {
            this.traceSerial=input.readInt();
            this.threadSerial=input.readInt();
            this.frameIds=new long[input.readInt()];
            for (int i=0; i<this.frameIds.length; i++)
            {
                this.frameIds[i]=input.readId();
            }
        }
    }

    /**
     * Body of a tag 4 record: frame id, method name string id, signature string id, one id that is
     * read and discarded, class serial and line number.
     */
    private static class Frame
    {
        long id;

        long methodNameId;

        long methodSignatureId;

        int classSerial;

        int lineNumber;

        public Frame(ClassesBuffer input) throws IOException
        {
            this.id=input.readId();
            this.methodNameId=input.readId();
            this.methodSignatureId=input.readId();
            input.readId();
            this.classSerial=input.readInt();
            this.lineNumber=input.readInt();
        }
    }
}
