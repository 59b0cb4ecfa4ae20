/*
 * Memory-maps whole files and hands back the raw base address of each mapping. open picks a
 * strategy: on 64-bit Windows a native call maps the file, and elsewhere the private map and unmap
 * routines of the JDK's FileChannelImpl are invoked by reflection. Every mapping is kept in a
 * shared synchronized set until its close removes it, and each one records the stack of the thread
 * that created it, which toString prints. Closing releases the file handles and unmaps the region,
 * and finalize calls close again.
 */
package com.zendeno.core.util;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.AnsiSupport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import sun.nio.ch.FileChannelImpl;

public class FileMapper {
	static {
		// Runs once when the class loads, registering it with native library index 2 ahead of any
		// call to map0 or unmap0.
		NativeSupport.registerClass(FileMapper.class, 2);
	}

	/**
	 * Returns the address and mapped length on success, null or a three-element error array on
	 * failure; NativeMapping interprets the result.
	 */
	private static native long[] map0(byte[] fileName, boolean readWrite,
	                                  long size);

	private static native void unmap0(long address, long size);

	/**
	 * Holds a strong reference to each mapping from a successful open until that mapping's close
	 * removes it.
	 */
	private static Set<Mapping> openMappings = Collections.synchronizedSet(new HashSet<>());

	/**
	 * The property defaults to "32" when absent, so a JVM that does not report its data model is
	 * treated as 32-bit.
	 */
	private static final boolean is64Bit = System.getProperty("sun.arch.data.model", "32").equals("64");

	public static Mapping open(File file, boolean readWrite) throws IOException {
		Mapping mapping;
		// Windows on a 64-bit JVM uses NativeMapping; any other OS, or a 32-bit JVM, uses
		// ChannelMapping, which a 32-bit JVM accepts only up to Integer.MAX_VALUE bytes, so e.g. a
		// 3 GB file there fails with a RuntimeException rather than an IOException.
		if (!AgentEnvironment.isWindows() || !is64Bit)
			if (is64Bit || file.length() <= Integer.MAX_VALUE)
				mapping = new ChannelMapping(file, readWrite);
			else
				throw new RuntimeException("mapping size is " + file.length() + ", needs a 64-bit JVM");
		else
			mapping = new NativeMapping(file, readWrite);

		// Reached only after the constructor succeeded, so a failed mapping never enters the set.
		openMappings.add(mapping);
		return mapping;
	}

	public static abstract class Mapping implements AutoCloseable {
		protected long address;
		private final File file;
		/**
		 * Stack of the creating thread, read only by toString to show where a mapping was opened.
		 */
		private StackTraceElement[] creationStack;

		protected Mapping(File file) {
			this.file = file;
			creationStack = Thread.currentThread().getStackTrace();
		}

		public long getAddress() {
			return address;
		}

		/**
		 * Calls close when the object is collected; repeating close is harmless because each
		 * subclass zeroes address after unmapping.
		 */
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			close();
		}

		@Override
		public synchronized void close() {
			openMappings.remove(this);
		}

		@Override
		public String toString() {
			return "Mapping{" +
					"address=" + address +
					", file=" + file +
					", stackTraceElements=" + Arrays.toString(creationStack) +
					'}';
		}
	}

	public static class ChannelMapping extends Mapping {
		/**
		 * Reflective handles on FileChannelImpl's private map0 and unmap0; hasFlagParameter
		 * records which of the two map0 signatures this JDK has.
		 */
		private static final Method mapMethod;
		private static final boolean hasFlagParameter;
		private static final Method unmapMethod;
		private static final int MODE_READ_ONLY = 0;
		private static final int MODE_READ_WRITE = 1;
		private static final int MODE_COPY_ON_WRITE = 2;

		private final RandomAccessFile randomAccessFile;
		private final FileChannel channel;
		private final long mappedSize;

		static {
			// Tries the three-argument map0 first and falls back to the form with a trailing
			// boolean; if neither exists, or unmap0 is missing, class initialization fails with a
			// RuntimeException.
			try {
				Method mapMethod_;
				boolean hasFlagParameter_;

				try {
					mapMethod_ = lookupMethod(FileChannelImpl.class, "map0", int.class, long.class, long.class);
					hasFlagParameter_ = false;
				} catch (NoSuchMethodException e) {
					mapMethod_ = lookupMethod(FileChannelImpl.class, "map0", int.class, long.class, long.class, boolean.class);
					hasFlagParameter_ = true;
				}
				mapMethod = mapMethod_;
				hasFlagParameter = hasFlagParameter_;

				unmapMethod = lookupMethod(FileChannelImpl.class, "unmap0", long.class, long.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		private static Method lookupMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) throws Exception {
			Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
			// Needed because both target methods are private to the JDK class.
			method.setAccessible(true);
			return method;
		}

		private ChannelMapping(File file, boolean readWrite) throws IOException {
			super(file);
			// The file-open mode and the map mode must agree: "r" goes with MODE_READ_ONLY, "rw"
			// with MODE_READ_WRITE.
			String mode = "r";
			int rwMode = MODE_READ_ONLY;
			if (readWrite) {
				mode = "rw";
				rwMode = MODE_READ_WRITE;
			}
			randomAccessFile = new RandomAccessFile(file, mode);
			channel = randomAccessFile.getChannel();
			try {
				// Maps the whole file from offset 0 at its current length; the extra false
				// argument fills the trailing boolean of the newer map0 signature.
				mappedSize = file.length();
				if (hasFlagParameter)
					address = (long)mapMethod.invoke(channel, rwMode, 0L, mappedSize, false);
				else
					address = (long)mapMethod.invoke(channel, rwMode, 0L, mappedSize);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				// Unwraps the reflective wrapper so callers see the original IOException when
				// there is one.
				if (e.getCause() instanceof IOException)
					throw (IOException)e.getCause();
				else
					throw new IOException(e.getCause());
			}
		}

		@Override
		public synchronized void close() {
			super.close();
			// Failures closing the handles are swallowed so that the unmap below still runs.
			try {
				channel.close();
			} catch (Throwable e1) {
				/* ignore */
			}
			try {
				randomAccessFile.close();
			} catch (Throwable e1) {
				/* ignore */
			}
			if (address != 0) {
				try {
					unmapMethod.invoke(null, address, mappedSize);
				} catch (IllegalAccessException | InvocationTargetException e1) {
					throw new RuntimeException(e1);
				} finally {
					address = 0;
				}
			}
		}
	}

	public static class NativeMapping extends Mapping {
		private long mappedLength;

		private NativeMapping(File file, boolean readWrite) throws IOException {
			super(file);
			// Passes the file name as bytes together with the current file length; the returned
			// length is kept because unmap0 needs it later.
			long[] valueAndLength = map0(AnsiSupport.toFileNameBytes(file, true), readWrite, file.length());

			if (valueAndLength == null)
				throw new IOException("could not map file " + file);
			// a three-element result carries error codes instead of a mapping
			if (valueAndLength.length == 3)
				throw new IOException("could not map file " + file + ": " + valueAndLength[0] + ", " + valueAndLength[1]);
	
			address = valueAndLength[0];
			mappedLength = valueAndLength[1];
		}


		@Override
		public synchronized void close() {
			super.close();
			// The zero check and the reset in finally make close idempotent, so a finalize after
			// an explicit close does not unmap twice.
			if (address != 0) {
				try {
					unmap0(address, mappedLength);
				} finally {
					address = 0;
					mappedLength = 0;
				}
			}
		}
	}
}
