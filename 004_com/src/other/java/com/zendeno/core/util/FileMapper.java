package com.zendeno.core.util;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.RuntimeFlags;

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

/**
 * Provides {@link Mapping}s of the contents of a file into memory. In a 32-bit JVM, files larger than 2 GB cannot
 * be mapped.
 */
public class FileMapper
{
	/**
	 * Holds every open mapping until close removes it; a mapping that is never closed stays
	 * reachable from here.
	 */
	private static Set<Mapping> mappings = Collections.synchronizedSet(new HashSet<>());

	/**
	 * Returns true, if we're talking to a 64-bit JVM
	 */
	private static final boolean IS_64_BIT = System.getProperty("sun.arch.data.model", "32").equals("64");

	static
	{
		// Registers the native map0 and unmap0 methods before they are used.
		NativeBridge.register(FileMapper.class, 2);
	}

	private static native void unmap0(long address, long size);

	private static native long[] map0(byte[] fileName, boolean write, long length);

	/**
	 * Returns an instance of {@link com.zendeno.core.util.FileMapper.Mapping}. On 64-bit Windows, this returns a
	 * {@link com.zendeno.core.util.FileMapper.WindowsMapping} created by the native library. Otherwise, a
	 * {@link com.zendeno.core.util.FileMapper.ChannelMapping} is constructed with some reflection.
	 */
	public static Mapping map(File file, boolean write) throws IOException
	{
		Mapping mapping = null;
		// 64-bit Windows goes through the native library; every other platform uses the JDK
		// channel through reflection.
		if (AgentEnvironment.isWindows() && IS_64_BIT)
		{
			mapping = new WindowsMapping(file, write);
		}
		else
		{
			// A 32-bit JVM cannot address more than Integer.MAX_VALUE bytes of mapping.
			if (!IS_64_BIT && file.length() > Integer.MAX_VALUE)
			{
				throw new RuntimeException("mapping size is " + file.length() + ", needs a 64-bit JVM");
			}
			mapping = new ChannelMapping(file, write);
		}
		mappings.add(mapping);
		return mapping;
	}

	static void unmap(long address, long length)
	{
		unmap0(address, length);
	}

	/**
	 * Encapsulates the address of a file mapping.
	 */
	public static abstract class Mapping implements AutoCloseable
	{
		protected long address;

		/**
		 * For debugging purposes
		 */
		private final File file;
		private StackTraceElement[] stackTraceElements;

		protected Mapping(File file)
		{
			this.file = file;
			// Records where the mapping was created so it can be shown in toString.
			stackTraceElements = Thread.currentThread().getStackTrace();
		}

		public long getAddress()
		{
			return address;
		}

		@Override
		protected void finalize() throws Throwable
		{
			super.finalize();
			// Falls back to closing when the mapping is garbage collected without close having
			// been called.
			close();
		}

		@Override
		public synchronized void close()
		{
			mappings.remove(this);
		}

		@Override
		public String toString()
		{
			return "Mapping{" +
				   "address=" + address +
				   ", file=" + file +
				   ", stackTraceElements=" + Arrays.toString(stackTraceElements) +
				   '}';
		}
	}

	/**
	 * Implements a {@link com.zendeno.core.util.FileMapper.Mapping} that is created and freed by the native library.
	 */
	public static class WindowsMapping extends Mapping
	{
		private long size;

		/**
		 * @throws IOException thrown when there is an IO error during mapping
		 */
		private WindowsMapping(File file, boolean write) throws IOException
		{
			super(file);
			long[] result = map0(RuntimeFlags.toNativePath(file, true), write, file.length());
			if (result == null)
			{
				throw new IOException("could not map file " + file);
			}
			// A three-element result carries two error codes instead of an address and size.
			if (result.length == 3)
			{
				throw new IOException("could not map file " + file + ": " + result[0] + ", " + result[1]);
			}
			address = result[0];
			size = result[1];
		}

		/**
		 * Frees this mapping. Can be called multiple times.
		 */
		@Override
		public synchronized void close()
		{
			super.close();
			// Resetting address to 0 in the finally block makes repeated close calls no-ops, even
			// when unmap throws.
			if (address != 0)
			{
				try
				{
					unmap(address, size);
				}
				finally
				{
					address = 0;
					size = 0;
				}
			}
		}
	}

	/**
	 * Implements a file mapping through the JDK's file channel implementation.
	 */
	public static class ChannelMapping extends Mapping
	{
		private static final Method mapMethod;
		private static final boolean hasBooleanArg;
		private static final Method unmapMethod;

		private static final int MODE_READ_ONLY = 0;

		private static final int MODE_READ_WRITE = 1;

		private static final int MODE_PRIVATE = 2;

		/**
		 * Initializes the reflection method descriptions. Depending on the JDK, the method is either
		 * <tt>map0(int, long, long)</tt> or <tt>map0(int, long, long, boolean)</tt>, so we choose whichever method is present.
		 */
		static
		{
			try
			{
				boolean hasBool = false;
				Method method;
				// The two-argument-type list is tried first; the variant with a trailing boolean
				// is used only if that lookup fails.
				try
				{
					method = findMethod(FileChannelImpl.class, "map0", int.class, long.class, long.class);
				}
				catch (NoSuchMethodException ex)
				{
					method = findMethod(FileChannelImpl.class, "map0", int.class, long.class, long.class, boolean.class);
					hasBool = true;
				}
				mapMethod = method;
				hasBooleanArg = hasBool;
				unmapMethod = findMethod(FileChannelImpl.class, "unmap0", long.class, long.class);
			}
			catch (Exception ex)
			{
				// A missing method makes class initialization fail, so every ChannelMapping use
				// then fails.
				throw new RuntimeException(ex);
			}
		}

		private static Method findMethod(Class<?> clazz, String name, Class<?>... argTypes) throws Exception
		{
			Method m = clazz.getDeclaredMethod(name, argTypes);
			// Required because FileChannelImpl.map0 and unmap0 are private.
			m.setAccessible(true);
			return m;
		}

		private final RandomAccessFile file;
		private final FileChannel channel;
		private final long length;

		private ChannelMapping(File file, boolean write) throws IOException
		{
			super(file);
			String mode = "r";
			int s = MODE_READ_ONLY;
			if (write)
			{
				mode = "rw";
				s = MODE_READ_WRITE;
			}
			this.file = new RandomAccessFile(file, mode);
			channel = this.file.getChannel();
			try
			{
				// The whole file is mapped from offset 0; a zero-length file passes a length of 0.
				this.length = file.length();
				if (hasBooleanArg)
				{
					// The trailing boolean is always passed as false.
					address = (Long)mapMethod.invoke(channel, s, 0L, length, false);
				}
				else
				{
					address = (Long)mapMethod.invoke(channel, s, 0L, length);
				}
			}
			catch (IllegalAccessException ex)
			{
				throw new RuntimeException(ex);
			}
			catch (InvocationTargetException ex)
			{
				// An IOException thrown by map0 is unwrapped so callers see the original
				// exception.
				if (ex.getCause() instanceof IOException)
				{
					throw (IOException)ex.getCause();
				}
				throw new IOException(ex.getCause());
			}
		}

		/**
		 * Frees the file mapping. This method can be safely called multiple times.
		 */
		@Override
		public synchronized void close()
		{
			// The channel and file are closed with errors ignored, and the unmap runs afterwards;
			// it uses only the address and length.
			super.close();
			try
			{
				channel.close();
			}
			catch (Throwable ex)
			{
			}

			try
			{
				file.close();
			}
			catch (Throwable ex)
			{
			}

			if (address != 0)
			{
				try
				{
					unmapMethod.invoke(null, address, length);
				}
				catch (IllegalAccessException | InvocationTargetException ex)
				{
					throw new RuntimeException(ex);
				}
				finally
				{
					address = 0;
				}
			}
		}
	}
}
