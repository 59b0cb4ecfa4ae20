/*
 * Base for readers that move a data stream into a local output, report progress to a listener, and
 * keep a status and an error. read calls the readHeader hook and then reads a checksum int.
 * copyBlocks copies a known byte count in fixed-size blocks and can count markers through
 * MarkerScanner. inflateBlocks decompresses length-prefixed chunks until a non-positive length. An
 * output write failure is stored in status and error instead of being thrown, so the input is
 * still drained; input read failures propagate.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ChunkOutputStream;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.BufferedFileStream;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.analysis.MarkerScanner;
import com.zendeno.core.events.ProgressState;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.InflaterOutputStream;

public abstract class DataStreamReader extends ProfilingData {

	public enum Status {
		OK,
		NO_DATA,
		GENERAL,
		TEMP_FILE,
		CRC,
		LOCAL,
		LOCAL_RECOVERABLE
	}

	public interface ProgressListener {

		void progress(ProgressState phase, int percent, boolean begin);

	}

	protected final BaseConnection connection;

	protected ProgressListener progressListener;

	protected Status status;

	protected File file;

	protected Throwable error;

	protected int checksum;

	protected static final int BUFFER_SIZE = 20480;

	protected DataStreamReader(BaseConnection connection, ProgressListener progressListener) {
		this.connection = connection;
		this.progressListener = progressListener;

		// Status starts as GENERAL; within this class it changes only to LOCAL, when writing
		// output fails.
		status = Status.GENERAL;
	}

	protected DataStreamReader(BaseConnection connection, ProgressListener progressListener, File file) {
		this(connection, progressListener);
		this.file = file;
	}

	public Status getStatus() {
		return status;
	}

	public File getFile2() {
		return file;
	}

	@Override
	public void read(DataReader dr, int protocolVersion) throws IOException {
		readHeader(dr, protocolVersion);
		checksum = dr.readInt();
	}

	/**
	 * This hook does nothing by default, so read goes straight to the checksum.
	 */
	protected void readHeader(DataReader dr, int protocolVersion) throws IOException {
	}

	protected void copyBlocks(
			long size, DataInput in, OutputStream out, ProgressState copyPhase
	)
			throws IOException {
		copyBlocks(size, in, out, BUFFER_SIZE, false, copyPhase);
	}

	protected int copyBlocks(
			long size, DataInput in, OutputStream out, int blockSize, boolean countForksAndExits,
			ProgressState copyPhase
	) throws IOException {
		return copyBlocks(size, size, 0, in, out, blockSize, countForksAndExits, copyPhase);
	}

	protected int copyBlocks(
			long size, long totalSize, long offset, DataInput in, OutputStream out,
			int blockSize, boolean countForksAndExits,
			ProgressState copyPhase
	) throws IOException {
		byte[] buf = new byte[3 + blockSize];

		int forkAndExitCount = 0;

		long remainingBytes = size;
		while (remainingBytes > 0) {
			// For example, size 50000 with blockSize 20480 gives blocks of 20480, 20480 and 9072,
			// and progress reports 40, 81 and 100.
			int n = (int) Math.min(remainingBytes, blockSize);
			in.readFully(buf, 3, n);
			// A failed write is recorded and the loop keeps reading, so exactly size bytes are
			// always consumed from the input.
			try {
				out.write(buf, 3, n);
				if (countForksAndExits) {
					forkAndExitCount += MarkerScanner.scanChunk(buf, n);
				}
			} catch (IOException e) {
				status = Status.LOCAL;
				error = e;
			}
			remainingBytes -= n;
			if (copyPhase != null) {
				// Adding offset and dividing by totalSize lets several calls report one overall
				// percentage. When copyPhase is set, totalSize must be non-zero and
				// progressListener must be present.
				progressListener.progress(copyPhase, (int) ((size - remainingBytes + offset) * 100 / totalSize), false);
			}
		}
		return forkAndExitCount;
	}

	protected boolean inflateBlocks(long originalFileSize, DataInput in, OutputStream out, ProgressState copyPhase)
			throws IOException {
		byte[] buf = new byte[BUFFER_SIZE];

		ChunkOutputStream chunkOutputStream = new ChunkOutputStream(new BufferedFileStream(out));
		InflaterOutputStream inflaterOutputStream = new InflaterOutputStream(chunkOutputStream);
		// Each chunk is preceded by a short length and must fit in BUFFER_SIZE (20480) bytes. A
		// length of 0 ends the data and makes the method return true; a negative length also stops
		// the loop but makes it return false.
		short chunkSize = in.readShort();
		while (chunkSize > 0) {
			in.readFully(buf, 0, chunkSize);
			try {
				inflaterOutputStream.write(buf, 0, chunkSize);
			} catch (IOException e) {
				status = Status.LOCAL;
				error = e;
			}
			if (copyPhase != null) {
				// The percentage is the count of inflated bytes written so far divided by
				// originalFileSize.
				progressListener.progress(
					copyPhase, (int) (chunkOutputStream.getPosition() * 100 / originalFileSize), false
				);
			}
			chunkSize = in.readShort();
		}
		// The inflater is flushed first so its pending output reaches the chunk stream, and then
		// the chunk stream is flushed; neither stream is closed.
		inflaterOutputStream.flush();
		chunkOutputStream.flush();
		return chunkSize == 0;
	}

	public Throwable getError2() {
		return error;
	}
}
