/*
 * Reads a snapshot reply whose bulk data may live in a file named inside the packet. When the
 * snapshot is marked incomplete and has a positive version, it reads id and time index maps and
 * then a second completion flag. If the snapshot is still incomplete, it opens the named file
 * through a DumpInputStream. It merges call trees into the performer's collector map from version
 * 9 on, and hands the stream to the Loader with the call index. Any unread bytes are saved to a
 * temporary dump file before the named file is deleted.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.agent.CallTreeEntry;
import com.zendeno.core.common.collections.IndexMap;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.comm.internal.DumpInputStream;
import com.zendeno.core.comm.internal.LoadPerformer;
import com.zendeno.core.model.CallTreeNode;
import com.zendeno.core.resolve.Resolver;
import com.zendeno.core.snapshot.Loader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class SnapshotResponse extends BaseResponse implements Resolver {
    /**
     * Version read from the packet; a value of 0 or less skips all index and file handling.
     */
    private int version2;
    /**
     * Read from the packet, and overwritten by a second flag after the indexes when that stage is
     * reached.
     */
    private boolean complete;
    private Loader loader;
    private LoadPerformer performer;
    private IndexMap callIndex;
    private IndexMap timeIndex;
    private File dumpFile;

    public SnapshotResponse(Loader loader, LoadPerformer performer_) {
        this.loader = loader;
        this.performer = performer_;
    }

    public int getVersion2() {
        return version2;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        version2 = reader.readInt();
        complete = reader.readBoolean();
        if (!complete && version2 > 0) {
            readIndexes(reader);
            complete = reader.readBoolean();
            if (!complete) {
                // The path arrives as an unsigned-short length followed by that many bytes,
                // decoded with the platform default charset.
                byte[] buffer = new byte[reader.readUnsignedShort()];
                reader.readFully(buffer);
                File permanentFile = new File(new String(buffer));
                DumpInputStream temp =
                        new DumpInputStream(new BufferedInputStream(new FileInputStream(permanentFile)), reader.readKey());
                // Trees come first in the stream, so they must be read before the loader consumes
                // its part.
                if (version2 >= 9) {
                    loadTrees(temp, version2);
                }
                // timeIndex is only needed by loadTrees and is dropped once the trees have been
                // read.
                timeIndex = null;
                loader.load(temp, version2, callIndex);
                // data the loader did not consume is kept in a temporary dump file
                if (temp.available() > 0) {
                    dumpFile = File.createTempFile("jps", ".dmp");
                    copyToFile(temp, dumpFile);
                }
                temp.close();
                permanentFile.delete();
            }
        }
    }

    /**
     * Maps an old call id to its new one through callIndex. callIndex is set only when readIndexes
     * ran, which requires an incomplete snapshot with a positive version.
     */
    public long resolveId(long id_) {
        return callIndex.find(id_);
    }

    /**
     * Reads nodes while a true flag precedes each one, resolving times through timeIndex. A node
     * merges into the collector entry with the same call tree id, or it becomes a new entry.
     */
    private void loadTrees(PacketReader reader, int version) throws IOException {
        Map<Long, CallTreeEntry> transientMap = getCollectorMap();
        while (reader.readBoolean()) {
            CallTreeNode callTreeNode = new CallTreeNode();
            callTreeNode.readFrom(reader, timeIndex, version);
            Long callTreeId = callTreeNode.getCallTreeId();
            CallTreeEntry callTreeEntry = transientMap.get(callTreeId);
            if (callTreeEntry == null) {
                transientMap.put(callTreeId, new CallTreeEntry(callTreeNode, false));
            } else {
                callTreeEntry.merge(callTreeNode, false);
            }
        }
    }

    private Map<Long, CallTreeEntry> getCollectorMap() {
        return performer.getJavaCollector().getMap();
    }

    /**
     * Old ids use the width szInfo read first. Each map is a run of flag-prefixed pairs ended by a
     * false flag.
     */
    private void readIndexes(PacketReader reader) throws IOException {
        int szInfo = reader.readInt();
        callIndex = new IndexMap();
        while (reader.readBoolean()) {
            long idOld = reader.readIdOfWidth(szInfo);
            long idNew = reader.readId();
            callIndex.put(idOld, idNew);
        }
        timeIndex = new IndexMap();
        while (reader.readBoolean()) {
            long idOld = reader.readIdOfWidth(szInfo);
            long time = reader.readLong();
            timeIndex.put(idOld, time);
        }
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    /**
     * Streams the remaining input into the file in 8 KB chunks until end of stream. The output is
     * always closed; the input is left for the caller to close.
     */
    private static void copyToFile(InputStream in, File permanentFile) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(permanentFile);
            byte[] buffer = new byte[8192];
            int numRead;
            while ((numRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, numRead);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Null unless the loader left unread bytes in the stream.
     */
    public File getDumpFile() {
        return dumpFile;
    }
}
