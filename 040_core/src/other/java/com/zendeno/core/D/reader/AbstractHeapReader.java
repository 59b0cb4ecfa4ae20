/*
 * The base dump reader. readHeader parses the version and mode flags, then loads all data and
 * builds the reference structures. scanEntries later walks the records that follow the header.
 */
package com.zendeno.core.D.reader;

import com.zendeno.core.analysis.DeferredObject;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectStore;
import com.zendeno.core.analysis.Streamable;
import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.heap.HeapTag;

import java.io.File;
import java.io.IOException;

public abstract class AbstractHeapReader extends HeapAnalysis {

  protected AbstractHeapReader(final File programDisplayName, final AgentCommThread agentThread,
      final ObjectStore objectStore, final int heapScope, final Streamable stream,
      final ArchiveFormat heapArchive, int startSegment, final File analysisHome) throws IOException {
    super(programDisplayName, agentThread, objectStore, heapScope, stream, heapArchive, startSegment, analysisHome);
  }

  /**
   * Returns false for an empty store and leaves every flag untouched. The reads must follow the
   * stored layout: an int version, six boolean bytes, then the root flags id.
   */
  protected boolean readHeader() throws IOException {
    initRootMap();
    currentReader.seek(0);
    if (currentReader.length() > 0) {
      setDumpVersion(currentReader.readInt());
      fullMode = currentReader.readBoolean();
      exactSizes = currentReader.readBoolean();
      // the stored flag is skipped when the setting is already fixed
      if (retainedSetForced) {
        currentReader.skipBytes(1);
      } else {
        retainedSetEnabled = currentReader.readBoolean();
      }
      if (retainedForced) {
        currentReader.skipBytes(1);
      } else {
        retainedEnabled = currentReader.readBoolean();
      }
      compact = currentReader.readBoolean();
      rootFlags = currentReader.readId();
      loadAll(true);
      // The first argument passes the inverse of the retained-set setting just read.
      buildRefs(!retainedSetEnabled, true);
      return true;
    } else {
      return false;
    }
  }

  public void scanEntries(final ObjectVisitor entriesVisitor, final DumpVisitor dumpVisitor) throws IOException {
    currentReader.seek(9 + getVersion());
    // A true boolean comes before each record, and false ends the scan.
    while (currentReader.readBoolean()) {
      final int tag = currentReader.readUnsignedByte();
      // step back so that the record is read together with its tag
      final long p = currentReader.position() - 1;
      currentReader.seek(p);
      // Tags at or above INSTANCES become DeferredObject handles attached to this analysis. Lower
      // tags report their position through onLong and are then read in full.
      if (tag >= HeapTag.INSTANCES.getTypeId()) {
        final DeferredObject objectHandle = new DeferredObject();
        objectHandle.attach(this);
        entriesVisitor.onLabel(objectHandle);
      } else {
        entriesVisitor.onLong(p);
        entriesVisitor.onObject(readObject(dumpVisitor), false);
      }
    }

  }
}
