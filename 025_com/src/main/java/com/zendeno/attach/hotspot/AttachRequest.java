/*
 * Builds the two byte arrays that WindowsAttach hands to NativeAttach.enqueue for one command.
 * When the requested bitness matches this VM, native calls produce them in-process. Otherwise a
 * helper executable of the other bitness is started. The pipe name and command words go to it on
 * stdin. Two byte arrays are read back from stdout, and the helper must then exit with 0. Every
 * integer on that channel is 4 bytes little-endian, and every string or byte array is preceded by
 * its length.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.agent.a.EncodingUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AttachRequest {

	/**
	 * True only when the property is exactly "32"; a missing property makes this VM count as
	 * 64-bit.
	 */
	public static final boolean IS_32_BIT = "32".equals(System.getProperty("sun.arch.data.model"));
	public static final boolean IS_64_BIT = !IS_32_BIT;

	final byte[] result;
	final byte[] code;

	public static AttachRequest create(String pipeName, String command[], boolean is64Bit) throws IOException {
		// Only a mismatch between the requested bitness and this VM's bitness needs the helper
		// process.
		if (is64Bit == IS_64_BIT) {
			return new AttachRequest(pipeName, command);
		} else {
			// a target with a different bitness needs the helper executable of matching bitness
			File nativeLibDir = AttachFactory.getNativeLibDirectory(is64Bit);
			if (nativeLibDir == null) {
				throw new IOException("UNEXPECTED: could not find native lib dir to attach to process with different bitness");
			}
			return new AttachRequest(pipeName, command, new File(nativeLibDir, "jpwinattach.exe"));
		}
	}

	private AttachRequest(String pipeName, String[] cmd) {
		result = NativeAttach.getData(pipeName, cmd);
		code = NativeAttach.winGetCode();
	}

	private AttachRequest(String pipeName, String[] cmd, File jpwinattach) throws IOException {
		// The helper gets no arguments; all of its input comes through stdin.
		Process process = new ProcessBuilder(jpwinattach.getAbsolutePath()).start();
		OutputStream os = process.getOutputStream();

		// Stream layout is pipe name, word count, then each word, so the helper must read in the
		// same order.
		writeString(os, pipeName);
		writeInt(os, cmd.length);
		for (String word : cmd) {
			writeString(os, word);
		}
		// Without the flush, buffered input might not reach the helper while this thread blocks
		// reading its output.
		os.flush();

		DataInputStream is = new DataInputStream(process.getInputStream());
		try {
			// The helper writes result first and code second; swapping these reads would swap the
			// arrays.
			result = readBytes(is);
			code = readBytes(is);
		} catch (IOException e) {
			System.out.println(process.exitValue());
			throw e;
		}
		try {
			// Exit status is checked only after both arrays were read, so a nonzero status
			// discards data already received.
			int r = process.waitFor();
			if (r != 0) {
				throw new IOException("jpwinattach returned " + r);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A negative size makes the allocation throw NegativeArraySizeException, and a stream that
	 * ends early makes readFully throw EOFException.
	 */
	private static byte[] readBytes(DataInputStream is) throws IOException {
		int size = readInt(is);
		byte[] data = new byte[size];
		is.readFully(data);
		return data;
	}

	private static void writeString(OutputStream os, String word) throws IOException {
		byte[] data = EncodingUtil.toBytes(word, false);
		writeInt(os, data.length);
		os.write(data);
	}

	/**
	 * The absolute put leaves the buffer position alone, so array() yields all four bytes; 258 is
	 * written as 02 01 00 00.
	 */
	private static void writeInt(OutputStream os, int i) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(0, i);
		os.write(bb.array());
	}

	private static int readInt(DataInputStream is) throws IOException {
		ByteBuffer bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		is.readFully(bb.array());
		return bb.getInt(0);
	}
}
