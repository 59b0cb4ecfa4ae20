/*
 * Reads the agent's reply to a heap dump request. readHeader records the instance size of each
 * listed class in the client's class registry. readFrom uses the inherited count to choose between
 * no data, an error, a chunked transfer written to a new temporary file, or the path of an
 * existing file. It leaves the outcome in the inherited status and file2 fields.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.data.SnapshotFileData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.ClassInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads a heap dump that is either transferred in chunks or passed as the path of a local file.
 */
public class HeapDumpFileResponse extends AbstractChunkReader {

  public HeapDumpFileResponse(ClientBase source, ProgressListener progressListener) {
    super(source, progressListener);
  }

  @Override
  protected void readHeader(AgentEvent ds, int agentVersion) throws IOException {
    // Each class id and size pair is preceded by a true flag, and the list ends with false. Sizes
    // for classes the registry does not know are read and dropped.
    ClassDescRegistry heap = source.classRegistry();
    boolean next = ds.readBoolean();
    while (next) {
      long classId = ds.readClassId();
      int size = ds.readInt();
      ClassInfo segment = heap.getClassDesc(classId);
      if (segment != null) {
        segment.setInstanceBytes(size);
      }
      next = ds.readBoolean();
    }
  }

  @Override
  public void readFrom(AgentEvent ds, int agentVersion) throws IOException {
    super.readFrom(ds, agentVersion);
    // A count of 10 is treated as no data. On 0, an error is printed and status is left as it was;
    // in both cases nothing more is read.
    if (count == 10) {
      status = ReadStatus.NO_DATA;
      return;
    } else if (count == 0) {
      System.err.println("native library snapshot error");
      return;
    }
    long processedBytes = 0;
    // the heap dump is transferred in chunks, each optionally followed by a checksum
    if (count == 1) {
      // The total size and processedBytes are passed to copyChunks along with the transfer
      // progress state. processedBytes grows by each chunk's length, for example 0, then 20000,
      // then 40000 for two chunks of 20000 bytes.
      long expectedBytes = ds.readLong();
      int chunks = ds.readInt();
      file2 =
          File.createTempFile("jpro", ".hdp", AgentEnvironment.getTempDir());
      try (ChecksumOutputStream cis = new ChecksumOutputStream(new FileOutputStream(file2))) {
        for (int chunk = 0; chunk < chunks; ++chunk) {
          long length = ds.readLong();
          copyChunks(length, expectedBytes, processedBytes, ds, cis,
              20480,
              false, ProgressState.TRANSFERRING_HEAP_DUMP);
          processedBytes += length;
          boolean hasCrc = ds.readBoolean();
          if (hasCrc) {
            int crc = ds.readInt();
            // The sent CRC is an int, so the local checksum is cast to int before comparing.
            // Returning inside the try block still closes the output stream, and the status is set
            // to CRC.
            if (crc != (int) cis.getChecksum()) {
              System.err.println("crc error: " + crc + ", local: " + cis.getChecksum());
              status = ReadStatus.CRC;
              return;
            }
          }
          cis.reset();
        }
      }
    } else {
      // the heap dump was written to a file at the given path
      String path = ds.readUTF();
      file2 = new File(path);
      // If the named file has no content, the method returns without setting status.
      if (!SnapshotFileData.hasContent(file2)) {
        System.err.println("cannot read temp file");
        return;
      }
    }
    // Reached only after every chunk has been copied with no CRC mismatch, or after an existing
    // file with content was found.
    status = ReadStatus.OK;
  }

  @Override
  public boolean expectsResponse() {
    return true;
  }

  @Override
  public boolean isRequest() {
    return true;
  }

  @Override
  public boolean supportsStreaming() {
    return true;
  }
}
