/*
 * Reads a subclass header and a record count, then streams raw or deflate-compressed chunks from a
 * DataInput into an OutputStream while reporting percent progress to a ProgressListener. Write
 * failures on the destination do not stop the reading: they set status to LOCAL and keep the
 * exception in error2, so the input is still read to the end of the block. Read failures propagate
 * to the caller. status starts as GENERAL.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.analysis.MarkerScanner;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterOutputStream;

public abstract class AbstractChunkReader extends ProfilingData {
   protected static final int bufferSize = 20480;
   protected final ClientBase source;
   protected ProgressListener listener;
   protected File file2;
   protected int count;
   protected ReadStatus status;
   protected Throwable error2;

   protected AbstractChunkReader(ClientBase source, ProgressListener listener) {
      this.source = source;
      this.listener = listener;
      this.status = ReadStatus.GENERAL;
   }

   protected AbstractChunkReader(ClientBase source, ProgressListener listener, File file2) {
      this(source, listener);
      this.file2 = file2;
   }

   public ReadStatus getStatus() {
      return this.status;
   }

   public File getFile2() {
      return this.file2;
   }

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      this.readHeader(input, version);
      this.count = input.readInt();
   }

   /**
    * Does nothing by default; overrides read whatever comes before the count.
    */
   protected void readHeader(AgentEvent input, int version) throws IOException {
   }

   protected void copyChunks(long length, DataInput input, OutputStream stream, ProgressState state) throws IOException {
      // Uses bufferSize chunks and discards the marker count that copyChunks returns.
      this.copyChunks(length, input, stream, bufferSize, false, state);
   }

   protected int copyChunks(long length, DataInput input, OutputStream stream, int chunkSize, boolean accumulate, ProgressState state) throws IOException {
      // Copies the range in one pass: totalLength equals length and offset is zero, so progress
      // runs from 0 to 100.
      return this.copyChunks(length, length, 0L, input, stream, chunkSize, accumulate, state);
   }

   protected int copyChunks(long length, long totalLength, long offset, DataInput input, OutputStream stream, int chunkSize, boolean accumulate, ProgressState state) throws IOException {
      // Data goes in at offset 3, so the first three bytes are never written and stay zero;
      // scanChunk receives the whole array with the byte count.
      byte[] buffer = new byte[chunkSize + 3];
      int result = 0;
      long remaining = length;

      while (remaining > 0L) {
         int numBytes = (int)Math.min(remaining, (long)chunkSize);
         // readFully waits until numBytes arrive or throws EOFException, which propagates; only
         // write errors are caught below.
         input.readFully(buffer, 3, numBytes);

         try {
            stream.write(buffer, 3, numBytes);
            if (accumulate) {
               result += MarkerScanner.scanChunk(buffer, numBytes);
            }
         } catch (IOException e) {
            this.status = ReadStatus.LOCAL;
            this.error2 = e;
         }

         remaining -= (long)numBytes;
         if (state != null) {
            // Example: with offset 50000, totalLength 100000 and length 40960, the first
            // 20480-byte chunk reports (20480 + 50000) * 100 / 100000 = 70.
            this.listener.progress(state, (int)((length - remaining + offset) * 100L / totalLength), false);
         }
      }

      return result;
   }

   protected boolean inflateChunks(long length, DataInput input, OutputStream stream, ProgressState state) throws IOException {
      byte[] buffer = new byte[20480];
      CountingOutputStream countingStream = new CountingOutputStream(new BufferedOutputStream(stream));
      OutputStream inflaterStream = new InflaterOutputStream(countingStream);

      short numBytes;
      // Each block is a short length followed by that many compressed bytes; a length of zero or
      // less ends the loop.
      for(numBytes = input.readShort(); numBytes > 0; numBytes = input.readShort()) {
         input.readFully(buffer, 0, numBytes);

         try {
            inflaterStream.write(buffer, 0, numBytes);
         } catch (IOException e) {
            this.status = ReadStatus.LOCAL;
            this.error2 = e;
         }

         if (state != null) {
            // countingStream sits after the inflater, so progress compares the count it reports
            // with length.
            this.listener.progress(state, (int)(countingStream.getCount() * 100L / length), false);
         }
      }

      // Flushes the inflater first, then the counter, so buffered output reaches stream; neither
      // wrapper is closed, so stream stays open for the caller.
      inflaterStream.flush();
      countingStream.flush();
      // True only when the terminating length was exactly zero; a negative length returns false.
      return numBytes == 0;
   }

   public Throwable getError2() {
      return this.error2;
   }

   public interface ProgressListener {
      void progress(ProgressState state, int percent, boolean done);
   }

   public enum ReadStatus {
      OK,
      NO_DATA,
      GENERAL,
      TEMP_FILE,
      CRC,
      LOCAL,
      LOCAL_RECOVERABLE;
   }
}
