/*
 * Loads an hprof file into the HeapAnalysis framework. readHeader checks the header, then walks
 * the top-level records once. It keeps id-to-string entries, builds a ClassDefinition per class
 * record, and notes where each heap segment starts and how long it is; it then loads, sizes and
 * links the heap. traverse later revisits only those noted segments and reports GC roots and
 * objects to a visitor. writeMainData and readMainData save and restore the class definitions and
 * segment positions through hprof.dat, in one fixed order. Ids pass through the identity IdMapper
 * unchanged.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.IdMapper;
import com.zendeno.core.objects.ClassDefinition;
import com.zendeno.core.objects.GcRootRecord;
import com.zendeno.core.analysis.hprof.types.RootType;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.data.AgentCommand;
import com.zendeno.core.comm.data.CommandResponse;
import com.zendeno.core.comm.data.PayloadInfoData;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.util.collections.lists.ArrayObjectRef;
import com.zendeno.core.util.collections.lists.ObjectRef;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.util.collections.maps.HashObjectCache;
import com.zendeno.core.util.io.DataOutput2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;

public class HprofSnapshot
  extends HeapAnalysis
{
  public static boolean enabled = true;
  private static final String FILE_NAME = "hprof.dat";
  /**
   * Taken from the file header by readFileHeader; stays 0 until readHeader runs.
   */
  private long timestamp;

  /**
   * String records keyed by id, filled while scanning and consulted by lookupName, including while
   * class records are parsed.
   */
  private ClassLookup<String> names;
  /**
   * Parallel lists: entry i of heapStarts is the position just past segment i's record header, and
   * entry i of heapLengths is that segment's body length; traverse and writeMainData index both
   * with the same i.
   */
  private ObjectRef heapStarts;
  private ObjectRef heapLengths;

  public HprofSnapshot(File aFile, AgentCommThread aAgentCommThread, ArchiveFormat format, int flags, File filterScriptFile)
      throws IOException
  {
    super(aFile, aAgentCommThread, new IdMapper()
    {
      public long mapForward(long id)
      {
        return id;
      }

      public long mapBackward(long id)
      {
        return id;
      }
    }, 0, new HprofDumpReader(), format, flags, filterScriptFile);
  }

  protected boolean readHeader()
      throws IOException
  {
    long offset = readFileHeader();
    exactSizes = true;

    // Records begin right after the header, at the offset readFileHeader returned.
    currentReader.seek(offset);

    // Fresh collections each time, so a repeated read does not add to an earlier scan.
    names = new HashObjectCache<String>();
    heapStarts = new ArrayObjectRef();
    heapLengths = new ArrayObjectRef();

    ClassLookup<ClassInfo> map = getObjectMapValues();

    long length = currentReader.getLength();
    // Every record is a type byte, 4 skipped bytes and a 4-byte length; the mask widens the length
    // as unsigned, so 0x80000000 becomes 2147483648 rather than a negative skip.
    while(currentReader.getPosition() < length)
    {
      byte type = currentReader.readByte();
      
      currentReader.skipBytes(4);
      long timeDiff = currentReader.readInt() & 0xffffffffl;

      switch(type)
      {
        case 1:
          long id = currentReader.readId();
          // The body is an id followed by the text, so the text length is the record length minus
          // the id size: a 20-byte body with 8-byte ids gives 12 bytes of UTF-8.
          String value = readUtf8((int) timeDiff - currentReader.getIdSize());

          names.put(id, value);
          break;

        case 2:
          // The constructor reads the class record body itself, consuming 8 bytes plus two ids, so
          // no skip follows. Its name is looked up in names, so a string record that appears later
          // yields "unknown".
          ClassDefinition classDef = new ClassDefinition(this, map);
          map.put(classDef.getId(), classDef);
          break;

        case 12:
        case 28:
          // The saved position is the first byte of the segment body; the fallthrough then skips
          // that body, so the scan goes on with the next top-level record.
          heapStarts.add(currentReader.getPosition());
          heapLengths.add(timeDiff);
          // fallthrough
        default:
          currentReader.skipBytesLong(timeDiff);
      }
    }

    initRootMap();

    loadAll(true);

    // Sizes are computed only after loadAll has filled the heap's class set, and before buildRefs.
    for (ClassInfo classInfo : settings.getHeap().getClasses().values())
    {
      classInfo.computeSizes(getVersion());
    }
    
    buildRefs(false, false);

    return true;
  }

  /**
   * Reads a zero-terminated magic string of at most HEADER_LENGTH characters, then a 4-byte int
   * given to setDumpVersion, then an 8-byte timestamp. For example an 18-character string plus its
   * terminator leaves the offset at 19, then 23, then 31, which is where records begin.
   */
  private long readFileHeader()
      throws IOException
  {
    if (currentReader.getFile().length() < HprofUtil.HEADER_LENGTH)
      throw new IOException("file to short");

    long[] offset = new long[1];
    String id = HprofUtil.readString(currentReader, offset, HprofUtil.HEADER_LENGTH);
    // Only the three listed magic strings are accepted; anything else, including a truncated one,
    // throws IOException.
    if (HprofUtil.VERSION_1_0_1.equals(id) || HprofUtil.VERSION_1_0_2.equals(id) || HprofUtil.VERSION_1_0_3
        .equals(id))
    {
      setDumpVersion(currentReader.readIntAt(offset[0]));
      offset[0] += 4;
      timestamp = currentReader.readLongAt(offset[0]);
      offset[0] += 8;
    }
    else
      throw new IOException("Invalid format");

    return offset[0];
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  /**
   * Reads exactly length bytes from the current position. UTF-8 is a charset every Java platform
   * must support, so the catch only satisfies the checked exception.
   */
  private String readUtf8(int length)
  {
    byte[] buf = new byte[length];
    currentReader.readFully(buf);
    try
    {
      return new String(buf, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Walks each saved segment from its start until length bytes have been consumed, dispatching
   * every sub-record on its tag byte.
   */
  public void traverse(ObjectVisitor visitor, DumpVisitor dumpVisitor)
      throws IOException
  {
    for(int i = 0; i < heapStarts.size(); i++)
    {
      long start = heapStarts.get(i);
      long length = heapLengths.get(i);

      currentReader.seek(start);
      while(currentReader.getPosition() - start < length)
      {
        int type = currentReader.readUnsignedByte();
        // The tag is only peeked: the reader steps back one byte so the root or object reader sees
        // its own tag.
        long pos = currentReader.getPosition() - 1;
        currentReader.seek(pos);

        if(type == 144)
          currentReader.skipBytes(1 + getVersion());
        else if(type == 254)
          currentReader.skipBytes(1 + getVersion() + 4);
        else if (RootType.isRoot(type))
        {
          GcRootRecord root = new GcRootRecord();
          root.readRoot(this);
          visitor.onLabel(root);
        }
        else
        {
          // The visitor gets the record's file position before the object is read, so it can pair
          // the position with the object passed to onObject.
          visitor.onLong(pos);

          Object object = readObject(dumpVisitor);
          visitor.onObject(object, false);
        }
      }
    }
  }

  /**
   * A base response that carries a payload wins. Otherwise GET_PROBE_DESCRIPTIONS is answered with
   * PayloadInfoData(true), and every other command gets a response with a null payload.
   */
  public CommandResponse handleRequest(CommandType commandType, CommandArgs commandArgs)
      throws IOException
  {
    CommandResponse response = super.handleRequest(commandType, commandArgs);
    if (response != null && response.getPayload() != null) // if the result has a payload we are done
      return response;

    switch(commandType)
    {
      case GET_PROBE_DESCRIPTIONS:
        response = new CommandResponse(new PayloadInfoData(true));
        break;
      default:
        response = new CommandResponse(null);
        break;
    }

    return response;
  }

  protected void closeReaders()
  {
    currentReader.close();
  }

  public boolean handleCommand(CommandType aType, CommandArgs aArgs) { return true; }
  public void applyFilter(AgentCommand command) {}
  public boolean alwaysTrue() { return false; }

  /**
   * Falls back to "unknown" for ids that no string record supplied.
   */
  public String lookupName(long id)
  {
    String name = names.get(id);
    return name != null ? name : "unknown";
  }

  /**
   * Layout: class count, then each class in ClassDefinition.writeTo form, then both segment lists
   * as 8-byte entries; readMainData must read in this same order. Other ClassInfo types are
   * wrapped with the copy constructor so every entry shares one layout.
   */
  public File writeMainData()
      throws IOException
  {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getAnalysisDir(), FILE_NAME))));
    Collection collection = getObjectMapValues().values();
    out.writeInt(collection.size());
    for (Iterator iterator = collection.iterator(); iterator.hasNext();)
    {
      ClassInfo classInfo = (ClassInfo) iterator.next();
      if (classInfo instanceof ClassDefinition)
        ((ClassDefinition) classInfo).writeTo(out);
      else
        new ClassDefinition(classInfo).writeTo(out);
    }
    DataOutput2.write(heapStarts, 8, out);
    DataOutput2.write(heapLengths, 8, out);
    out.close();

    return super.writeMainData();
  }

  /**
   * Mirrors writeMainData step by step. Each restored class is stored under its id, replacing any
   * entry with that id.
   */
  protected void readMainData() throws IOException
  {
    names = new HashObjectCache<String>();
    heapStarts = new ArrayObjectRef();
    heapLengths = new ArrayObjectRef();

    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getAnalysisDir(), FILE_NAME))));
    ClassLookup<ClassInfo> map = getObjectMapValues();
    int size = in.readInt();
    for(int i = 0; i < size; i++)
    {
      ClassDefinition classDef = new ClassDefinition(in, map);
      map.put(classDef.getId(), classDef);
    }

    DataOutput2.read(heapStarts, in);
    DataOutput2.read(heapLengths, in);

    in.close();
    super.readMainData();
  }
}
