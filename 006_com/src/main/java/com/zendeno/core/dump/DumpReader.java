/*
 * Reads a stored heap analysis back from disk. readData restores the header flags at offset 0 and
 * rebuilds the analysis, and readEntries walks the entries that follow the header, handing each
 * one to a visitor.
 */
package com.zendeno.core.dump;

import com.zendeno.core.analysis.AbstractObjectReader;
import com.zendeno.core.analysis.AddressIndexMapper;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapItemVisitor;
import com.zendeno.core.analysis.HeapRecord;
import com.zendeno.core.analysis.ObjectSink;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.ReferenceKind;

import java.io.File;
import java.io.IOException;

public abstract class DumpReader extends HeapAnalysis {

    protected DumpReader(File dir,
                         AbstractConnection connection,
                         AddressIndexMapper map,
                         int loadPhases,
                         AbstractObjectReader eagerObjectReader,
                         CommConfig commConfig,
                         int analysisVersion,
                         File recordingDir)
            throws IOException {
        super(dir, connection, map, loadPhases, eagerObjectReader, commConfig, analysisVersion, recordingDir);
    }

    @Override
    protected boolean readData() throws IOException {
        loadIndexes();

        // The header is an int version, two flags, two bytes that are skipped when withLocations
        // or withTags is set, the filter flag and an 8-byte filter tag.
        heapReader.seek(0);
        if (heapReader.remaining() > 0) {
            setAnalysisVersion(heapReader.readInt());
            stacksEnabled = heapReader.readBoolean();
            eagerObjects = heapReader.readBoolean();
            if (withLocations) {
                heapReader.skipBytes(1);
            } else {
                retainedEnabled = heapReader.readBoolean();
            }
            if (withTags) {
                heapReader.skipBytes(1);
            } else {
                dominatorEnabled = heapReader.readBoolean();
            }
            filterApplied = heapReader.readBoolean();
            filterTag = heapReader.readLong();

            runLoadPhase(true);
            rebuild(!retainedEnabled, true);
            return true;
        }
        // An empty store yields false and leaves every flag as it was.
        return false;
    }

    @Override
    public void readEntries(HeapItemVisitor visitor, ObjectSink referenceCollector) throws IOException {
        heapReader.seek(4 + 4 + 1 + getVersion());
        // Each entry is preceded by a true flag, and a false flag ends the list.
        while (heapReader.readBoolean()) {
            int opcode = heapReader.readUnsignedByte();
            // step back so the opcode is read again by the entry
            long position = heapReader.getPosition() - 1;
            heapReader.seek(position);
            // Opcodes from INSTANCES upward become a record read through createItemReader. Lower
            // ones are loaded as single items, with their start position reported first.
            if (opcode >= ReferenceKind.INSTANCES.getId()) {
                HeapRecord heapRecord = createItemReader();
                heapRecord.process(this);
                visitor.visitRecord(heapRecord);
            } else {
                visitor.visitLong(position);
                visitor.visitItem(getItemLoaded(referenceCollector), false);
            }
        }
    }
}
