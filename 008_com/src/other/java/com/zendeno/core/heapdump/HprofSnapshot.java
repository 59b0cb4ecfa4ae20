/*
 * Opens an HPROF heap dump file for the heap model in HeapAccess, with ids passed through
 * unchanged. loadRecords checks the header and walks the top-level records once, gathering the
 * string table, the class-load records and each heap dump segment's position and length. It then
 * links and indexes them. iterateObjects replays only those segments, sending roots and object
 * records to a callback. The cache methods store and restore the classes and segment lists.
 */
package com.zendeno.core.heapdump;

import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.core.util.collections.longs.ClassIdSet;
import com.zendeno.core.util.collections.longs.ClassIdSetImpl;
import com.zendeno.core.util.serialization.SetStreams;
import com.zendeno.core.heap.HeapAccess;
import com.zendeno.core.heap.HeapVisitor;
import com.zendeno.core.heap.IdTransform;
import com.zendeno.core.comm.CommandSink;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ResponseVisitor;
import com.zendeno.core.comm.internal.AgentCommunicationThread;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.PayloadInfoResponse;
import com.zendeno.core.comm.response.ProbeEventResult;
import com.zendeno.core.heap.hprof.records.LoadedClass;
import com.zendeno.core.heap.hprof.records.RootRecord;
import com.zendeno.core.heap.hprof.tags.RootTags;
import com.zendeno.core.model.CallNodeData;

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

public class HprofSnapshot extends HeapAccess {

    public static boolean useCache = true;

    private LongKeyedMap<String> names;

    /**
     * Parallel lists: entry i of positions is where segment i's body starts, and entry i of
     * lengths is its byte length.
     */
    private ClassIdSet positions;
	private ClassIdSet lengths;
    private long dumpTimestamp;

    public HprofSnapshot(File file, AgentCommunicationThread source, CommandSink commandSink, int indexType, File dir) throws IOException {
        super(file, source, new IdTransform() {
            @Override
            public long toInternal(long id) {
                return id;
            }
            @Override
            public long toExternal(long id) {
                return id;
            }
        }, 0, new ItemFactory(), commandSink, indexType, dir);
    }

    @Override
	protected boolean loadRecords() throws IOException {
        long position = readHeader();

        loaded = true;

		// readHeader reads at absolute offsets, so the reader is placed at the first record here.
		reader.seek(position);

        names = new LongKeyedMap<String>();
		positions = new ClassIdSetImpl();
		lengths = new ClassIdSetImpl();

        LongKeyedMap<CallNodeData> classMap = getClassMap();

		long end = reader.endPosition();
		while (reader.position() < end) {
			int t = reader.readByte();
			reader.skipBytes(4);
			// Each record starts with a tag byte, 4 skipped bytes, then a 32-bit length made
			// unsigned by the mask so lengths above 2^31-1 stay positive.
			long length = reader.readInt() & 0xFFFFFFFFl;
			switch (t) {
				case 1: // string
					long id = reader.readId();
					// The body is one id then the text, so the text is length minus idSize bytes;
					// the body is consumed here, so nothing is skipped.
					String name = readUtf8((int) length - reader.idSize());
                    names.put(id,name);
					break;
				case 2: // class
                    LoadedClass loadedClass = new LoadedClass(this,classMap);
                    classMap.put(loadedClass.getId(),loadedClass);
					break;
				case 12: // heap dump
				case 28: // heap dump segment
					// Segments are only noted; the case falls through so their body is skipped
					// like any other record.
					positions.add(reader.position());
					lengths.add(length);
				default:
                    reader.skipLong(length);
			}
		}

        // Every class descriptor in the index gets the dump's id size before the indexes are
        // built.
        linkRecords();
        resolveRefs(true);

        for (CallNodeData classDescriptor : source.getIndex().getClassIndex().values()) {
            classDescriptor.setIdSize(idSize());
        }

        buildIndexes(false,false);

		return true;
	}

    private long readHeader() throws IOException {
        if (reader.file().length() < HprofUtils.HEADER_LENGTH) {
            throw new IOException("file to short");
        }
        long[] pos = new long[1];
        // Reads a zero-terminated version string from offset 0, leaving pos past the terminator:
        // "JAVA PROFILE 1.0.2" takes 19 bytes, so the id size is at 19, the timestamp at 23 and
        // records start at 31.
        String s = HprofUtils.readString(reader,pos,HprofUtils.HEADER_LENGTH);
        if (!(HprofUtils.VERSION_1_0_1).equals(s) && !(HprofUtils.VERSION_1_0_2).equals(s) && !(HprofUtils.VERSION_1_0_3).equals(s)) {
            throw new IOException("Invalid format");
        }
        int idSize = reader.readIntAt(pos[0]);
        setIdSize(idSize);
        pos[0] += 4;
        dumpTimestamp = reader.readLongAt(pos[0]);
        pos[0] += 8;
        return pos[0];
    }

    public long getDumpTimestamp() {
        return dumpTimestamp;
    }


	/**
	 * Java platforms always support UTF-8, so the catch is not expected to run.
	 */
	private String readUtf8(int length) {
        byte[] bytes = new byte[length];
        reader.readFully(bytes);
        try {
            return new String(bytes,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
	}

    @Override
    public void iterateObjects(HeapAccess.RecordCallback callback,HeapVisitor visitor) throws IOException {
		for (int i=0; i < positions.size(); i++) {
			long pos = positions.get(i);
			long length = lengths.get(i);
			reader.seek(pos);

            // Continues until the bytes consumed since the segment start reach its stored length.
            while (reader.position() - pos < length) {
                int type = reader.readUnsignedByte();
                long recordPosition = reader.position() - 1;
                // Peeks at the tag and seeks back so the record reader, RootRecord.readFrom
                // included, starts at the tag byte.
                reader.seek(recordPosition);

                // These two tags are stepped over by fixed widths without reaching the callback.
                if (type == 0x90) {
                    reader.skipBytes(1 + idSize());
                    continue;
                }
                else if (type == 0xFE) {
                    reader.skipBytes(1 + idSize() + 4);
                    continue;
                }

                if (RootTags.isRoot(type)) {
				    RootRecord rootRecord = new RootRecord();
				    rootRecord.readFrom(this);
                    callback.onRoot(rootRecord);
                }
                else {
                    // onRecordStart gets the tag's position before readItem parses the record.
                    callback.onRecordStart(recordPosition);
				    callback.onItem(readItem(visitor),false);
                }
			}
		}
	}

    @Override
    public ProbeEventResult handleCommand(CommandType command, ResponseVisitor visitor) throws IOException {
        // A response from the superclass wins; otherwise GET_PROBE_DESCRIPTIONS gets a
        // PayloadInfoResponse and every other command a null response.
        ProbeEventResult result = super.handleCommand(command, visitor);
        if (result != null && result.getResponse() != null) {
            return result;
        }
        switch(command) {
            case GET_PROBE_DESCRIPTIONS: return new ProbeEventResult(new PayloadInfoResponse(true));
            default:
                return new ProbeEventResult(null);
        }
    }

    @Override
    protected void releaseResources() {
        reader.close();
    }

    @Override
    public boolean isCommandSupported(CommandType command, ResponseVisitor visitor) {
        return true;
    }

    @Override
    public void onNotification(CommResult notification) {
    }

    @Override
    public boolean hasExtendedInfo() {
        return false;
    }

    public String lookupName(long id) {
        String name = names.get(id);
        // Ids with no string record give "unknown" rather than null.
        return name != null ? name : "unknown";
    }

    @Override
    public File saveCacheFile() throws IOException {
        // save class dump records
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(getDirectory(),CACHE_FILE_NAME))));
        // Writes the class count, then every descriptor in LoadedClass form, copying descriptors
        // of other types, then positions and lengths, then the superclass's data; loadCacheFile
        // reads in this same order.
        Collection values = getClassMap().values();
        data.writeInt(values.size());
        for (CallNodeData descriptor : (Collection<CallNodeData>) values) {
            if (descriptor instanceof LoadedClass) {
                ((LoadedClass)descriptor).writeTo(data);
            }
            else {
                new LoadedClass(descriptor).writeTo(data);
            }
        }
        SetStreams.write(positions,8,data);
        SetStreams.write(lengths,8,data);
        data.close();
        return super.saveCacheFile();
    }

    private static final String CACHE_FILE_NAME = "hprof.dat";


    @Override
    protected void loadCacheFile() throws IOException {
        // names is not part of the cache, so after a cache load it stays empty and lookupName
        // returns "unknown" for every id.
        names = new LongKeyedMap<String>();
        positions = new ClassIdSetImpl();
        lengths = new ClassIdSetImpl();

        DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(getDirectory(),CACHE_FILE_NAME))));

        LongKeyedMap<CallNodeData> classMap = getClassMap();
        int length = input.readInt();
        for (int i=0; i < length; i++) {
            LoadedClass loadedClass = new LoadedClass(input,classMap);
            classMap.put(loadedClass.getId(),loadedClass);
        }

        SetStreams.read(positions,input);
        SetStreams.read(lengths,input);

        input.close();

        super.loadCacheFile();
    }
}
