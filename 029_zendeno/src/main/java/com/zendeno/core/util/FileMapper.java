/*
 * Memory-maps whole files and returns a Mapping whose address points at the mapped bytes. map
 * picks a route by platform: 64-bit Windows calls the agent's native map0, and every other case
 * reaches the JDK's internal Unix file dispatcher through reflection. Each mapping is added to a
 * shared synchronized set when created and removed on close. close, which finalize also runs,
 * releases the region once and zeroes the address. The static initializer registers the class with
 * NativeSupport before any native method here can be used.
 */
package com.zendeno.core.util;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.JavaVersion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileMapper {

    /**
     * Holds every mapping not yet closed. The set is synchronized, and close may also run from
     * finalize.
     */
    private static Set<Mapping> mappings = Collections.synchronizedSet(new HashSet<Mapping>());

    private static final boolean is64BitJvm;
    static {
        NativeSupport.registerAgent(FileMapper.class, 2);

        // Defaults to "32" when the property is absent, so a JVM that does not report it is
        // treated as 32-bit.
        String systemProperty = System.getProperty("sun.arch.data.model", "32");
        is64BitJvm = systemProperty.equals("64");
    }

    private static native long[] map0(byte[] fileSystemName, boolean readWrite, long size);

    private static native void unmap0(long addr, long len);

    public static Mapping map(File file, boolean readWrite) throws IOException {
        Mapping mapping;
        if (AgentEnvironment.isWindows() && is64BitJvm) {
            mapping = new WindowsMapping(file, readWrite);
        } else {
            // A 32-bit JVM cannot address a region larger than Integer.MAX_VALUE bytes, so such
            // files are rejected before they are opened.
            if (!is64BitJvm && file.length() > Integer.MAX_VALUE) {
                throw new RuntimeException("mapping size is " + file.length() + ", needs a 64-bit JVM");
            }
            mapping = new UnixMapping(file, readWrite);
        }
        mappings.add(mapping);
        return mapping;
    }

    public static class UnixMapping extends Mapping {

        private static final int MODE_READ_ONLY = 0;
        private static final int MODE_READ_WRITE = 1;
        private static final int MODE_PRIVATE = 2;
        private static final Method mapMethod;
        private static final Method unmapMethod;
        static {
            // A reflection failure here surfaces as ExceptionInInitializerError on the first use
            // of UnixMapping, and the class stays unusable after that.
            try {
                Class<?> unixFileDispatcherImpl = Class.forName("sun.nio.ch.UnixFileDispatcherImpl");
                mapMethod = findMethod(unixFileDispatcherImpl, "map0",
                                       FileDescriptor.class, int.class, long.class, long.class, boolean.class);
                unmapMethod = findMethod(unixFileDispatcherImpl, "unmap0", long.class, long.class);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private final RandomAccessFile file2;
        private final FileChannel channel;
        private final long size;

        private static Method findMethod(Class<?> unixFileDispatcherImpl, String method, Class<?>... argumentTypes)
                throws Exception {
            Method m = unixFileDispatcherImpl.getDeclaredMethod(method, argumentTypes);
            m.setAccessible(true);
            return m;
        }

        private UnixMapping(File file, boolean readWrite) throws IOException {
            super(file);
            String fileMode = "r";
            int openMode = MODE_READ_ONLY;
            if (readWrite) {
                fileMode = "rw";
                openMode = MODE_READ_WRITE;
            }
            file2 = new RandomAccessFile(file, fileMode);
            channel = file2.getChannel();
            try {
                size = file.length();
                // Maps from offset 0 for the file's length at open time; the returned value is the
                // raw address of the region.
                address = (Long) mapMethod.invoke(null, file2.getFD(), openMode, 0L, size, false);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                // An IOException thrown inside the reflected call is unwrapped so callers see the
                // original; any other cause is wrapped in an IOException.
                if (e.getCause() instanceof IOException) {
                    throw (IOException) e.getCause();
                } else {
                    throw new IOException(e.getCause());
                }
            }
        }

        public synchronized void close() {
            super.close();
            // Failures closing the channel and the file are ignored, so the region is still
            // unmapped afterwards.
            try {
                channel.close();
            } catch (Throwable ex) {
                // ignore
            }
            try {
                file2.close();
            } catch (Throwable ex) {
                // ignore
            }
            if (address != 0) {
                try {
                    unmapMethod.invoke(null, address, size);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e);
                } finally {
                    // Reset in finally, so a repeated close or a later finalize does not unmap the
                    // same address twice.
                    address = 0;
                }
            }
        }
    }

    public static class WindowsMapping extends Mapping {

        private long size;

        private WindowsMapping(File file, boolean readWrite) throws IOException {
            super(file);

            long[] result = map0(JavaVersion.toNullTerminated(file, true), readWrite, file.length());
            // The native call signals failure with null or with a three-element array whose first
            // two values go into the message. Otherwise element 0 is the address and element 1 the
            // mapped size.
            if (result == null)
                throw new IOException("could not map file " + file);
            if (result.length == 3)
                throw new IOException("could not map file " + file + ": " + result[0] + ", " + result[1]);

            address = result[0];
            size = result[1];
        }

        public synchronized void close() {
            super.close();
            if (address != 0) {
                try {
                    unmap0(address, size);
                } finally {
                    address = 0;
                    size = 0;
                }
            }
        }
    }

    public static abstract class Mapping implements AutoCloseable {
        protected long address;
        private final File file;
        private StackTraceElement[] stackTrace;

        protected Mapping(File file) {
            this.file = file;
            // Captured at creation and printed by toString to show where a mapping that was never
            // closed was made.
            stackTrace = Thread.currentThread().getStackTrace();
        }

        public long getAddress() {
            return address;
        }

        protected void finalize() throws Throwable {
            super.finalize();
            close();
        }

        public synchronized void close() {
            mappings.remove(this);
        }

        public String toString() {
            return "Mapping{"
                   + "address=" + address
                   + ", file=" + file
                   + ", stackTraceElements=" + Arrays.toString(stackTrace)
                   + '}';
        }
    }
}
