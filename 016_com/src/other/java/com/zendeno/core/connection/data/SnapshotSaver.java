/*
 * Reads a snapshot reply from the agent connection and builds one snapshot file in stages. First
 * comes the body, copied from the stream or from a file the agent names, gzip-compressed unless
 * disabled. If the transfer end code reaches 6, it appends a frontend-state section, an optional
 * heap dump and a trailer of flags and offsets. read drives the whole sequence and calls
 * readAdditionalData between the body and the later sections, which may replace the heap dump
 * source with a file received through a SavedFileTransfer. When the target file cannot be opened,
 * the data goes to a temp file and the result becomes TEMP_FILE.
 */
package com.zendeno.core.connection.data;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.comm.AgentDataInput;
import com.zendeno.core.connection.AgentConnection;
import com.zendeno.core.connection.command.LibraryConnection;
import com.zendeno.core.connection.progress.TransferStage;
import com.zendeno.core.io.heap.HeapDumpSplitter;
import com.zendeno.core.series.FrontendState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Receives snapshot data from the agent and writes it to the snapshot file, followed by
 * the frontend data and an optional heap dump.
 */
public class SnapshotSaver extends FileTransfer {

	/**
	 * Set by the zendeno.noSnapshotCompression property; when true, the body and frontend section
	 * are written without gzip and the trailer's first boolean records false.
	 */
	private static final boolean noCompression = Boolean.getBoolean("zendeno.noSnapshotCompression");
	/**
	 * Opt-in gzip for the heap dump section only; its value is written into the trailer so the
	 * section can be decoded accordingly.
	 */
	private static final boolean heapDumpCompression = Boolean.getBoolean("zendeno.heapDumpCompression");

	/**
	 * 128 KiB copy buffer used for agent-written files and heap dumps; the inline stream transfer
	 * uses 20 KiB instead.
	 */
	private static final int bufferSize = 128 * 1024;

	private FrontendState frontendWriter;
	private File heapDumpFile;
	
	private boolean hasFrontend;
	private boolean hasHeapDump;
	
	private boolean hasSavedFile;
	private File snapshotFile;
	private File tempFile;
	
	public SnapshotSaver(LibraryConnection connection, File snapshotFile, FrontendState frontendWriter, 
			File heapDumpFile) {
		// The superclass gets a no-op callback; setCallback replaces it, and that callback is also
		// passed to the SavedFileTransfer in readAdditionalData.
		super(connection, (tree, timestamp, fileCount) -> {}, snapshotFile);
		
		this.frontendWriter = frontendWriter;
		this.heapDumpFile = heapDumpFile;
	}
	
	public void setCallback(FileTransfer.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void read(AgentDataInput dataInput, int appVersion) 
			throws IOException {
		super.read(dataInput, appVersion);
		
		// Read before the body and later handed to the frontend writer as its sampling-mode flag.
		boolean isSamplingMode = dataInput.readBoolean();
		
		OutputStream primaryFileOut;
		boolean useTempFile = false;
		// If the target cannot be opened for writing, a new .jps temp file in the agent temp
		// directory is used instead, and useTempFile makes the result TEMP_FILE instead of OK.
		try {
			primaryFileOut = new BufferedOutputStream(new FileOutputStream(file));
		} catch (FileNotFoundException e) {
			useTempFile = true;
			file = File.createTempFile("zendeno", ".jps", AgentEnvironment.getTempDir());
			primaryFileOut = new BufferedOutputStream(new FileOutputStream(file));
		}
		try {
			OutputStream gzipOut = noCompression ? primaryFileOut : new GZIPOutputStream(primaryFileOut);
	
			if (AgentConnection.commDebug) {
				System.err.println("storing snapshot type " + type);
			}
			
			int retrievalEndCode = 0;
			// type comes from the superclass read; 0 only logs an error and leaves
			// retrievalEndCode at 0, so none of the later sections are written.
			if (type == 0) {
				System.err.println("native library snapshot error");
			} else if (type == 1) {
				long contentLength = dataInput.readLong();
				retrievalEndCode = transfer(contentLength, 
									      dataInput, 
									      gzipOut, 
									      20 * 1024, 
									      true, 
									      TransferStage.TRANSFERRING_SNAPSHOT);
			} else {
				String filename = dataInput.readUTF();
				// Unless the agent asks to keep it, the file is deleted after copying, including
				// when it was unreadable.
				boolean keepTempFile = dataInput.readBoolean();
				File tempFile = new File(filename);
				// A zero-length file counts as readable, so an empty body is copied without error.
				if (isReadableSnapshot(tempFile)) {
					try (DataInputStream dataIn = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)))) {
						retrievalEndCode = transfer(tempFile.length(),
											      dataIn,
										      	  gzipOut,
										      	  bufferSize,
										      	  true,
										      	  TransferStage.TRANSFERRING_SNAPSHOT);
					}
				} else {
					System.err.println("cannot read temp file");
				}
				if (!keepTempFile) {
					tempFile.delete();
				}
			}
			
			// Closing the gzip stream writes its trailer and closes primaryFileOut, ending the
			// body before the later sections reopen the file in append mode.
			gzipOut.close();
	
			// Read regardless of the end code, because these fields follow the body in the stream;
			// this may also swap heapDumpFile for a received saved file before the heap section
			// below uses it.
			readAdditionalData(dataInput, appVersion);
	
			// Only an end code of 6 or more appends the later sections and sets result; below
			// that, the file holds just the body and result is left unchanged here.
			if (retrievalEndCode >= 6) {
				if (AgentConnection.commDebug) {
					System.err.println("storing frontend data");
				}
				
				// The current file length marks where the frontend section starts, for the
				// trailer; for example, a 5,000-byte compressed body gives frontendOffset 5000.
				long frontendOffset = file.length();
				
				primaryFileOut = new BufferedOutputStream(new FileOutputStream(file, true));
				DataOutputStream frontendDataOut = new DataOutputStream(noCompression ? primaryFileOut : 
																						 new GZIPOutputStream(primaryFileOut));
				frontendWriter.write(connection, frontendDataOut, isSamplingMode);
				frontendDataOut.close();
				
				// Stays 0 when no heap dump is written, and the trailer records that 0.
				long heapDumpOffset = 0;
				if (heapDumpFile != null && heapDumpFile.exists()) {
					heapDumpOffset = file.length();
					
					if (AgentConnection.commDebug) {
						System.err.println("storing heap dump");
					}
					
					primaryFileOut = new BufferedOutputStream(new FileOutputStream(file, true));
					try (DataOutputStream out = new DataOutputStream(heapDumpCompression ? new GZIPOutputStream(primaryFileOut) : primaryFileOut)) {
						HeapDumpWriter heapDumpWriter = new HeapDumpWriter(out);
						// Splitting is used only when the agent both supports and enables it, with
						// HeapDumpSplitter feeding this writer; otherwise the whole file is
						// copied, with its length set as the heap total.
						if (connection.getAgentFeatures().isHeapDumpSplittingSupported() && connection.getAgentFeatures().isHeapDumpSplittingEnabled()) {
							HeapDumpSplitter.write(heapDumpFile, heapDumpWriter);
						} else {
							heapDumpWriter.setHeapLength(heapDumpFile.length());
							heapDumpWriter.writeHeapFile(heapDumpFile);
						}
					}
				}
				
				// Trailer: a 1-byte compression flag, an 8-byte frontend offset, a 1-byte heap
				// compression flag and an 8-byte heap offset, 18 uncompressed bytes at the very
				// end of the file.
				primaryFileOut = new BufferedOutputStream(new FileOutputStream(file, true));
				DataOutputStream dataOut = new DataOutputStream(primaryFileOut);
				dataOut.writeBoolean(!noCompression);
				
				dataOut.writeLong(frontendOffset);
				dataOut.writeBoolean(heapDumpCompression);
				dataOut.writeLong(heapDumpOffset);
				dataOut.flush();
				
				if (AgentConnection.commDebug) {
					System.err.println("snapshot stored");
				}
				result = useTempFile ? Result.TEMP_FILE : Result.OK;
			}
		} catch (Error | RuntimeException e) {
			System.err.println("Error during snapshot saving");
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			if (LibraryConnection.PRINT_COMM_EXCEPTIONS) {
				System.err.println("Error during snapshot saving");
				e.printStackTrace();
			}
			throw e;
		} finally {
			// Closes whichever stream primaryFileOut last pointed to; a failure here is only
			// printed, so it cannot replace an exception already propagating.
			try {
				primaryFileOut.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads three flags in fixed order. The third announces an extra file transfer; if that
	 * transfer ends OK with a regular file, the file becomes the heap dump source and hasSavedFile
	 * is set.
	 */
	public void readAdditionalData(AgentDataInput dataInput, int appVersion) 
			throws IOException {
		hasFrontend = dataInput.readBoolean();
		hasHeapDump = dataInput.readBoolean();
		boolean hasJrdx = dataInput.readBoolean();
		if (hasJrdx) {
			SavedFileTransfer jrdxInfo = new SavedFileTransfer(connection, callback);
			jrdxInfo.read(dataInput, appVersion);
			
			if (jrdxInfo.getResult() == Result.OK && jrdxInfo.getFile() != null && jrdxInfo.getFile().isFile()) {
				hasSavedFile = true;
				heapDumpFile = jrdxInfo.getFile();
			}
		}
	}
	
	public boolean hasFrontend() {
		return hasFrontend;
	}
	
	public boolean hasSavedFile() {
		return hasSavedFile;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public boolean isCompressed() {
		return false;
	}
	
	public File getSnapshotFile() {
		return snapshotFile;
	}
	
	public void setSnapshotFile(File snapshotFile) {
		this.snapshotFile = snapshotFile;
	}
	
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}
	
	public File getTempFile() {
		return tempFile;
	}
	
	public boolean isHeapDumpIncluded() {
		return hasHeapDump;
	}
	
	/**
	 * Keeps a byte count across calls so split parts are placed in sequence: writeHeapFile and
	 * writeBytes both advance written, and setHeapLength supplies the overall size.
	 */
	private class HeapDumpWriter implements HeapDumpSink {
		
		private final OutputStream out;
		
		private long heapDumpSize;
		private long written = 0;
		
		
		public HeapDumpWriter(OutputStream out) {
			this.out = out;
		}

		@Override
		public void setHeapLength(long heapDumpSize) {
			this.heapDumpSize = heapDumpSize;
		}
		
		@Override
		public void writeHeapFile(File heapDumpFile) throws IOException {
			long heapDumpSnapshotLength = heapDumpFile.length();
			
			try (DataInputStream heapDumpIn = new DataInputStream(new BufferedInputStream(new FileInputStream(heapDumpFile)))) {
				// Passes the part length, the overall heap size and the bytes already written, so
				// this copy is placed within the whole heap rather than treated as complete on its
				// own.
				transferPart(heapDumpSnapshotLength,
						heapDumpSize, 
						written, 
						heapDumpIn, 
						out, 
						bufferSize, 
						false, 
						TransferStage.TRANSFERRING_HEAP_DUMP);
			}

			written += heapDumpSnapshotLength;
		}
		
		@Override
		public void writeBytes(byte[] bytes) throws IOException {
			out.write(bytes);
			written += bytes.length;
		}
	}

	public interface HeapDumpSink {
	
		void setHeapLength(long heapLength);
	
		void writeHeapFile(File heapFile) throws IOException;
	
		void writeBytes(byte[] bytes) throws IOException;
	
	}
	
	/**
	 * Requires an existing readable regular file; a non-empty file must also yield its first byte,
	 * an empty one passes without reading, and any exception while opening or reading yields
	 * false.
	 */
	public static boolean isReadableSnapshot(File file) {
		if (file.isFile() && file.canRead()) {
			try (FileInputStream fileInputStream = new FileInputStream(file)) {
				return file.length() > 0 ? fileInputStream.read() != -1 : true;
			} catch (Exception e) {
				// Ignore
			}
		}
		return false;
	}

}
