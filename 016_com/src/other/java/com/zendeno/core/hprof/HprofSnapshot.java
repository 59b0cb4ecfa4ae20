/*
 * Reads an HPROF heap dump into the generic heap-dump reader. parse walks the top-level records
 * once. It keeps strings, class loads, stack traces and frames in temporary maps, and notes where
 * each heap dump segment lies without reading its body. afterParse turns the traces and frames
 * into per-thread stack dumps and deduplicated method entries, then empties the temporary maps.
 * scanHeap later re-reads only the noted segments and passes roots and objects to a callback,
 * while saveCache and loadCache write and read the same state in one fixed order so a later
 * session can skip parsing.
 */
package com.zendeno.core.hprof;

import com.zendeno.agent.io.BufferedDataReader;
import com.zendeno.agent.io.ExportSink;
import com.zendeno.agent.io.RequestContext;
import com.zendeno.core.MessageBundle;
import com.zendeno.core.common.MethodDescriptor;
import com.zendeno.core.common.SnapshotContext;
import com.zendeno.core.connection.RequestType;
import com.zendeno.core.connection.command.AbstractLoad;
import com.zendeno.core.connection.command.HprofLoad;
import com.zendeno.core.connection.data.AnalysisResult;
import com.zendeno.core.connection.data.DumpResult;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.FieldKind;
import com.zendeno.core.dump.MethodInfo;
import com.zendeno.core.dump.Record;
import com.zendeno.core.dump.SingleThreadDump;
import com.zendeno.core.dump.StackFrame;
import com.zendeno.core.dump.ThreadEntry;
import com.zendeno.core.dump.ThreadStatus;
import com.zendeno.core.io.AddressMapper;
import com.zendeno.core.io.HeapDumpReader;
import com.zendeno.core.io.HeapRecord;
import com.zendeno.core.io.HeapSummary;
import com.zendeno.core.heap.HeapWalker.DumpCallback;
import com.zendeno.core.heap.HeapWalker.DumpVisitor;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.SnapshotHeader;
import com.zendeno.core.heap.input.DumpCache;
import com.zendeno.core.heap.dump.ClassDump;
import com.zendeno.core.heap.dump.InstanceRecord;
import com.zendeno.core.heap.dump.RootRecordReader;
import com.zendeno.core.heap.dump.ThreadInfoResolver;
import com.zendeno.core.heap.hprof.tags.HeapTags;
import com.zendeno.core.util.collection.map.IdentitySet;
import com.zendeno.core.util.collection.map.IntKeyHashMap;
import com.zendeno.core.util.collection.map.LongKeyHashMap;
import com.zendeno.core.util.collection.map.LongKeyMap;
import com.zendeno.core.util.collection.primitive.LongArray;
import com.zendeno.core.util.collection.primitive.ValueSeries;
import com.zendeno.core.util.io.SeriesIo;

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
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class HprofSnapshot extends HeapDumpReader
{
  /**
   * Keyed by thread serial (an int) and read by several request paths, so every access in this
   * class synchronizes on the set itself.
   */
  private final IdentitySet<SingleThreadDump> threads = new IntKeyHashMap<SingleThreadDump>();
  /**
   * String records keyed by their id, filled by parse and emptied again at the end of afterParse,
   * after which lookupString answers "unknown" for any id.
   */
  private transient LongKeyMap<String> strings;
  /**
   * Parallel to segmentLengths: entry i is the file offset of the body of the i-th heap dump
   * record and entry i of the other series is its length.
   */
  private ValueSeries segmentStarts;
  private ValueSeries segmentLengths;
  /**
   * Class loads keyed by class serial, so stack frames, which name their class by serial, can be
   * resolved in afterParse.
   */
  private transient IdentitySet<ClassDump> classes;
  private transient List<TraceRecord> traces;
  private transient LongKeyMap<FrameRecord> frames;
  private boolean truncated;
  private boolean noGcRoots;
  private static final String CACHE_FILE_NAME = "hprof.dat";
  private static final long TWO_POW_32 = 1L << 32;
  private long timestamp;
  /**
   * Sentinel class stored under the key Long.MAX_VALUE in the class map, with a lookup function
   * that always yields null.
   */
  private final ClassDump unknownClass = new ClassDump(l -> null, "UnknownClass", Long.MAX_VALUE);
  /**
   * HPROF object ids are used directly as addresses, so both directions return the value
   * unchanged.
   */
  private static final AddressMapper IDENTITY_MAPPER = new AddressMapper()
  {
    @Override
    public long map(long address)
    {
      return address;
    }

    @Override
    public long unmap(long address)
    {
      return address;
    }
  };

  public HprofSnapshot(HprofLoad load, boolean path, SnapshotHeader header, File file, SnapshotContext host, boolean extraDump)
      throws IOException
  {
    super(file, load, IDENTITY_MAPPER, new HprofRecordFactory(), extraDump, host);
    // Registered before initialize so the sentinel is already in the class map while the file is
    // parsed.
    getClassMap().put(Long.MAX_VALUE, unknownClass);
    initialize(header, file, path);
  }

  public ClassDump getUnknownClass()
  {
    return unknownClass;
  }

  @Override
  protected void afterParse()
      throws IOException
  {
    // Method ids handed out here start at 256 and grow by one per distinct method; frames that
    // cannot be resolved keep id 0.
    long nextMethodId = 256L;
    // Two frames share one MethodInfo when name, signature and class id all match; a frame with no
    // class compares with class id 0.
    TreeMap<MethodInfo, MethodInfo> methods = new TreeMap<MethodInfo, MethodInfo>(Comparator.comparing(MethodInfo::getMethodName)
        .thenComparing(MethodInfo::getMethodSignature).thenComparingLong(m -> {
          ClassDesc classDesc = m.getClassDesc();
          return classDesc != null ? classDesc.getId() : 0L;
        }));
    ThreadInfoResolver threadInfoResolver = new ThreadInfoResolver(this);
    LongKeyMap<ThreadStatus> threadObjectToStatus = new LongKeyHashMap<ThreadStatus>();
    // Collects a status for each thread object root, keyed by object id; roots whose thread serial
    // is -1 or whose status cannot be resolved are left out.
    for (HeapRecord heapRecord : getGcRoots())
    {
      if (heapRecord.getKind() == FieldKind.THREAD_OBJECT)
      {
        int serial = (int) heapRecord.getThreadSerial();
        if (serial != -1)
        {
          ThreadStatus threadStatus = threadInfoResolver.resolve(serial, heapRecord.getObjectId());
          if (threadStatus != null)
          {
            threadObjectToStatus.put(heapRecord.getObjectId(), threadStatus);
          }
        }
      }
    }
    for (TraceRecord traceRecord : traces)
    {
      long threadObject = traceRecord.threadSerial;
      if (LongArray.lookup(threadObject) != null)
      {
        ArrayList<StackFrame> frameList = new ArrayList<StackFrame>();
        for (long frameSerial : traceRecord.frameIds)
        {
          // A frame id with no frame record, or a class serial with no class load, still yields a
          // StackFrame, with method id 0 and, in the second case, the frame's line number.
          FrameRecord frame = frames.get(frameSerial);
          long methodId = 0;
          short lineNumber = 0;
          if (frame != null)
          {
            lineNumber = (short) frame.lineNumber;
            ClassDesc classDesc = classes.get(frame.classSerial);
            if (classDesc != null)
            {
              String qualifiedClassName =
                  classDesc.getName();
              String methodName = strings.get(frame.methodNameId);
              String methodSignature = strings.get(frame.signatureId);
              MethodDescriptor desc =
                  methodResolver.resolve(qualifiedClassName, false, methodName, methodSignature);
              MethodInfo methodInfo = new MethodInfo(nextMethodId, desc.getName(), desc.getSignature(), classDesc);
              // Methods lacking a resolved name or signature are neither registered nor given an
              // id, so nextMethodId only advances for registered methods.
              if (methodInfo.getMethodName() != null && methodInfo.getMethodSignature() != null)
              {
                MethodInfo existingMethod = methods.get(methodInfo);
                if (existingMethod == null)
                {
                  getMethodRegistry().add(methodInfo);
                  methods.put(methodInfo, methodInfo);
                  nextMethodId++;
                  methodId = methodInfo.getId();
                }
                else
                {
                  methodId = existingMethod.getId();
                }
              }
            }
          }
          frameList.add(new StackFrame(methodId, lineNumber));
        }
        // Threads without a resolved status are recorded as DEAD.
        ThreadStatus status = threadObjectToStatus.get(threadObject);
        synchronized (threads)
        {
          threads.put(traceRecord.threadSerial,
              new SingleThreadDump(threadObject, status != null ? status : ThreadStatus.DEAD, frameList));
        }
      }
    }
    // Replaces the parse-time maps with empty ones once thread dumps exist, so their contents can
    // be reclaimed; afterParse must not run again without a fresh parse.
    strings = new LongKeyHashMap<>();
    classes = new IntKeyHashMap<>();
    traces = new ArrayList<>();
    frames = new LongKeyHashMap<>();
  }

  @Override
  protected long getRootMethodId(HeapRecord record)
  {
    // Only stack-local roots carry a frame number into this snapshot's thread dumps; every other
    // root kind is handled by the base class.
    if (record.getKind() != FieldKind.JAVA_FRAME && record.getKind() != FieldKind.JNI_LOCAL)
      return super.getRootMethodId(record);
    SingleThreadDump threadDump;
    synchronized (threads)
    {
      // The record's object id, narrowed to int, serves as the key into the thread map.
      threadDump = threads.get((int) record.getObjectId());
    }
    // The frame number must lie in 0 to size-1 of that thread's frames. For example, with 3
    // frames, frame number 3 or -1 yields method id 0 instead of failing.
    return threadDump != null && threadDump.getFrames().size() > record.getFrameNumber() && record.getFrameNumber() >= 0
        ? threadDump.getFrames().get((int) record.getFrameNumber()).getMethodId() : 0;
  }

  @Override
  protected int getRootFrameIndex(HeapRecord record)
  {
    return (record.getKind() != FieldKind.JAVA_FRAME && record.getKind() != FieldKind.JNI_LOCAL) ? super.getRootFrameIndex(record)
        : (int) record.getFrameNumber();
  }

  @Override
  protected boolean parse()
      throws IOException
  {
    // readHeader returns the offset just past the file header, where the first top-level record
    // starts.
    long timestamp = readHeader();
    parsingFile = true;
    input.seek(timestamp);
    strings = new LongKeyHashMap<>();
    segmentStarts = new LongArray();
    segmentLengths = new LongArray();
    classes = new IntKeyHashMap<>();
    traces = new ArrayList<>();
    frames = new LongKeyHashMap<>();
    LongKeyMap<ClassDesc> classMap = getClassMap();
    // Each top-level record is a one-byte tag, a four-byte time offset and a four-byte length,
    // followed by the body.
    long end = input.length();
    while (input.position() < end)
    {
      byte tag = input.readByte();
      // A zero tag ends the record loop early; the check after the loop then marks the file as
      // truncated if bytes remain.
      if (tag == 0)
        break;
      input.skipBytes(4);
      // The length is read as unsigned, so 0xFFFFFFFF becomes 4294967295 rather than -1.
      long length = input.readInt() & 0xffffffffL;
      switch (tag)
      {
        case 0x1:
          long id = input.readId();
          // A string body starts with its id, so the text is the rest. With 8-byte ids and length
          // 20, 12 bytes of UTF-8 are read.
          long stringLength = length - input.getIdSize();
          // Rejects negative lengths, lengths too big for an array and lengths reaching past the
          // end of the file.
          if (stringLength < 0 || stringLength > Integer.MAX_VALUE || stringLength > input.length() - input.position())
            throw new IOException("Invalid format");
          strings.put(id, readString((int) stringLength));
          break;
        case 0x2:
          ClassDump classDump = new ClassDump(this, stringPool);
          classMap.put(classDump.getId(), classDump);
          classes.put(classDump.getSerial(), classDump);
          break;
        case 0x5:
          TraceRecord traceRecord = new TraceRecord(input);
          traces.add(traceRecord);
          break;
        case 0x4:
          FrameRecord frameRecord = new FrameRecord(input);
          frames.put(frameRecord.frameId, frameRecord);
          break;
        // A heap dump record first has its length corrected, then falls through to the segment
        // case. Both record kinds are recorded and then fall through to default, so their bodies
        // are skipped here and only read later by scanHeap.
        case 0xc:
          length = adjustSegmentEnd(length);
        case 0x1c:
          segmentStarts.add(input.position());
          segmentLengths.add(length);
        default:
          // A body that claims more bytes than remain marks the snapshot as truncated and is not
          // skipped.
          if (length > input.length() - input.position())
          {
            truncated = true;
          }
          else
          {
            input.skip(length);
          }
      }
    }
    // With no truncation seen yet, the file still counts as truncated if the loop stopped before
    // the end or if the last segment reaches past the end.
    if (!truncated)
    {
      if (input.position() < input.length())
      {
        truncated = true;
      }
      else
      {
        if (segmentStarts.size() > 0 && segmentLengths.size() == segmentStarts.size())
        {
          if (segmentStarts.get(segmentStarts.size() - 1) + segmentLengths.get(segmentStarts.size() - 1) > input.length())
          {
            truncated = true;
          }
        }
      }
    }
    // Classes and objects are completed before every class gets the id size, and the load is
    // completed last.
    completeClasses();
    completeObjects();
    for (ClassDesc classDesc : getClassMap().values())
    {
      classDesc.setIdSize(getIdSize());
    }
    completeLoad(false, false);
    return true;
  }

  @Override
  protected void checkGcRoots()
      throws IOException
  {
    // When collection was requested but the file holds no GC roots, collection is switched off and
    // its task cancelled. noGcRoots makes getCorruptionWarning add the second paragraph.
    if (isGcRequested())
    {
      if (getGcRoots().isEmpty())
      {
        gcEnabled = false;
        noGcRoots = true;
        gcTask.cancel();
      }
    }
  }

  @Override
  protected String getCorruptionWarning()
  {
    // Returns null for a sound file. Otherwise it returns the general warning, with a paragraph
    // about skipped collection appended only when no GC roots were found.
    if (truncated || noGcRoots)
    {
      String warning = MessageBundle.getString("snapshot.corrupted.partial.analysis",
          "The snapshot file seems to be corrupted. It was analyzed as far as possible.");
      if (noGcRoots)
      {
        warning += "\n\n" + MessageBundle.getString("snapshot.corrupted.no.gc.analysis",
            "No GC roots were found in the snapshot, so garbage collection was skipped.\n" +
                "Biggest objects and retained sizes are not available.");
      }
      return warning;
    }
    else
    {
      return null;
    }
  }

  // Extends a length whose distance to the end of the file is a whole multiple of 2^32.
  private long adjustSegmentEnd(long length)
  {
    // Example: with position 1000, length 100 and file length 1100 + 2^32, the gap is exactly
    // 2^32, so 100 + 2^32 is returned and the record runs to the end of the file. A gap of 0 or
    // one that is not a whole multiple leaves the length unchanged.
    long gap = input.length() - input.position() - length;
    if (gap >= TWO_POW_32 && (gap % TWO_POW_32) == 0)
    {
      return length + gap;
    }
    else
    {
      return length;
    }
  }

  @Override
  protected HeapRecord createRecord()
  {
    return new RootRecordReader();
  }

  private long readHeader()
      throws IOException
  {
    // 30 bytes is also the limit passed to readHeaderString below.
    if (input.getFile().length() < 30)
      throw new IOException("file to short");
    long[] pos = new long[1];
    // Only the three listed version strings are accepted; readHeaderString leaves in pos[0] the
    // offset the id size is read from.
    String header = HprofIo.readHeaderString(input, pos, 30);
    if (!"JAVA PROFILE 1.0.1".equals(header) && !"JAVA PROFILE 1.0.2".equals(header) &&
        !"JAVA PROFILE 1.0.3".equals(header))
      throw new IOException("Invalid format");
    int idSize = input.readIntAt(pos[0]);
    // The same id size is set twice, as HPROF uses one size for all ids.
    setIdSizes(idSize, idSize);
    // After the four-byte id size comes an eight-byte timestamp; the returned offset is just past
    // it.
    pos[0] += 4;
    timestamp = input.readLongAt(pos[0]);
    pos[0] += 8;
    return pos[0];
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  private String readString(int length)
  {
    byte[] bytes = new byte[length];
    input.readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  @Override
  public void scanHeap(DumpVisitor visitor, DumpCallback callback, Serializer serializer)
      throws IOException
  {
    // Walks the recorded segments in file order; each inner loop stops once the bytes consumed
    // from the segment's start reach its length.
    for (int segmentIdx = 0; segmentIdx < segmentStarts.size(); segmentIdx++)
    {
      long start = segmentStarts.get(segmentIdx);
      long length = segmentLengths.get(segmentIdx);
      input.seek(start);
      while (input.position() - start < length)
      {
        int tag = input.readUnsignedByte();
        // The tag is read only to pick a branch; stepping back one byte lets the root reader and
        // readObject read the record from its tag.
        long position = input.position() - 1;
        input.seek(position);
        // Tags 0x90 and 0xfe are stepped over with fixed sizes: the tag byte plus one id, and plus
        // four more bytes for 0xfe.
        if (tag == 0x90)
        {
          input.skipBytes(1 + getIdSize());
        }
        else if (tag == 0xfe)
        {
          input.skipBytes(1 + getIdSize() + 4);
        }
        else if (HeapTags.isRootTag(tag))
        {
          RootRecordReader rootRecordReader = new RootRecordReader();
          rootRecordReader.read(this);
          callback.onRoot(rootRecordReader);
        }
        else
        {
          // The object's offset is reported before it is read, so the callback can link the two.
          callback.onObjectStart(position);
          callback.onObject(readObject(visitor, false, serializer));
        }
      }
    }
  }

  public String lookupString(long id)
  {
    String value = strings.get(id);
    return value != null ? value : "unknown";
  }

  @Override
  protected HeapSummary getObjectInfo(long objectId)
      throws IOException
  {
    // When no instance record exists for the id, the summary is returned without a class.
    HeapSummary result = createSummary(false);
    InstanceRecord instanceRecord = (InstanceRecord) getRecordStore().findRecord(objectId);
    if (instanceRecord != null)
    {
      result.setClass(getClassName(instanceRecord.getClassId()), instanceRecord.getClassId());
    }
    return result;
  }

  @Override
  public void saveCache(ExportSink sink)
      throws IOException
  {
    // Cache layout: timestamp, two flags, classes, methods, instance records, threads, then both
    // segment series with 8 bytes per value. loadCache reads exactly this order, so both methods
    // must change together.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        new FileOutputStream(new File(getCacheDirectory(), CACHE_FILE_NAME))));
    out.writeLong(timestamp);
    out.writeBoolean(truncated);
    out.writeBoolean(noGcRoots);
    Collection<ClassDesc> classes = getClassMap().values();
    out.writeInt(classes.size());
    for (ClassDesc classDesc : classes)
    {
      if (classDesc instanceof ClassDump)
      {
        ((ClassDump) classDesc).write(out);
      }
      else
      {
        // Classes that are not ClassDump instances are wrapped in one so every entry is written in
        // the same format.
        new ClassDump(classDesc).write(out);
      }
    }
    MethodInfo[] methods = getMethodRegistry().getAll();
    out.writeInt(methods.length);
    for (MethodInfo method : methods)
    {
      method.write(out);
    }
    Collection<Record> records = getRecordStore().getRecords();
    out.writeInt(records.size());
    for (Record record : records)
    {
      ((InstanceRecord) record).write(out);
    }
    synchronized (threads)
    {
      out.writeInt(threads.size());
      for (SingleThreadDump thread : threads.values())
      {
        // Written under the thread lock so the count matches the entries that follow.
        thread.write(out, true);
      }
    }
    SeriesIo.write(segmentStarts, 8, out);
    SeriesIo.write(segmentLengths, 8, out);
    out.close();
  }

  @Override
  protected void loadCache()
      throws IOException
  {
    // Strings and class serials are not cached, so after a cache load lookupString answers
    // "unknown" for any id.
    strings = new LongKeyHashMap<String>();
    segmentStarts = new LongArray();
    segmentLengths = new LongArray();
    BufferedDataReader in = new BufferedDataReader(new BufferedInputStream(
        new FileInputStream(new File(getCacheDirectory(), CACHE_FILE_NAME))), 8);
    timestamp = in.readLong();
    truncated = in.readBoolean();
    noGcRoots = in.readBoolean();
    LongKeyMap<ClassDesc> classesMap = getClassMap();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      ClassDump classDump = new ClassDump(in, stringPool);
      classesMap.put(classDump.getId(), classDump);
    }
    count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      MethodInfo methodInfo = new MethodInfo().read(in, stringPool);
      getMethodRegistry().add(methodInfo);
    }
    AbstractLoad recordLoad = (AbstractLoad) getRecordStore();
    count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      InstanceRecord instance = new InstanceRecord().read(in);
      recordLoad.add(instance);
    }
    count = in.readInt();
    synchronized (threads)
    {
      for (int i = 0; i < count; i++)
      {
        SingleThreadDump singleThreadDump = new SingleThreadDump();
        singleThreadDump.read(in, IDENTITY_MAPPER, -1);
        // Threads are keyed by their thread id narrowed to int, the same int key getRootMethodId
        // looks up.
        threads.put((int) singleThreadDump.getThreadId(), singleThreadDump);
      }
    }
    SeriesIo.read(segmentStarts, in);
    SeriesIo.read(segmentLengths, in);
    in.close();
    // The base class reads its own cached state only after this class's part of the file has been
    // read and closed.
    super.loadCache();
  }

  @Override
  public AnalysisResult handleRequest(RequestType requestType, RequestContext parameters)
      throws IOException
  {
    // Requests the base class answers take precedence; only THREAD_DUMP is added here, and any
    // other unanswered type yields null.
    AnalysisResult result = super.handleRequest(requestType, parameters);
    if (result != null)
      return result;
    switch (requestType)
    {
      case THREAD_DUMP:
        synchronized (threads)
        {
          // Copies the thread dumps under the lock into one entry stamped with the file header's
          // timestamp.
          return new DumpResult(Collections.singletonList(new ThreadEntry(getTimestamp(), new ArrayList<>(threads.values()))));
        }
      default:
        return null;
    }
  }

  @Override
  public boolean supportsQuery()
  {
    return true;
  }

  /**
   * True once at least one stack trace record produced a thread dump.
   */
  public boolean hasThreadStates()
  {
    synchronized (threads)
    {
      return !threads.isEmpty();
    }
  }

  private static class FrameRecord
  {
    long frameId;
    long methodNameId;
    long signatureId;
    int classSerial;
    int lineNumber;

    /**
     * Fields are read in file order. The fourth id is read only to advance past it, and class
     * serial and line number are four-byte ints.
     */
    public FrameRecord(DumpCache in)
        throws IOException
    {
      frameId = in.readId();
      methodNameId = in.readId();
      signatureId = in.readId();
      in.readId(); // unused id
      classSerial = in.readInt();
      lineNumber = in.readInt();
    }
  }

  private static class TraceRecord
  {
    int traceSerial;
    int threadSerial;
    long[] frameIds;

    TraceRecord(DumpCache in)
        throws IOException
    {
      traceSerial = in.readInt();
      threadSerial = in.readInt();
      int frameCount = in.readInt();
      // The count is checked against the bytes left in long arithmetic, so a large count times the
      // id size cannot overflow. For example, 10 frames with 8-byte ids need 80 remaining bytes.
      if (frameCount < 0 || (long) frameCount * in.getIdSize() > in.length() - in.position())
        throw new IOException("Invalid format");
      frameIds = new long[frameCount];
      for (int i = 0; i < frameIds.length; i++)
      {
        frameIds[i] = in.readId();
      }
    }
  }
}
