/*
 * Provides static wrappers over jdk.internal.misc.Unsafe for off-heap allocation, raw reads and
 * writes, and memory copies. With the debug property set, allocate, reallocate and free keep the
 * shared allocations map keyed by address, under a lock on the map. Each entry holds the length
 * and the caller's stack trace, and dumpAllocations prints what is still recorded. arrayBaseOffset
 * calls Unsafe by reflection through a Method looked up once in the static initializer.
 */
package com.zendeno.core.memory;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;

import jdk.internal.misc.Unsafe;

/**
 * Access to native memory. With {@code zendeno.debugNativeMemory} set, allocations that have not been freed
 * are tracked and can be printed.
 */
public class NativeMemory {

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    private static final boolean TRACK_ALLOCATIONS = Boolean.getBoolean("zendeno.debugNativeMemory");

    /**
     * Touched only while TRACK_ALLOCATIONS is true, and always inside a block synchronized on the
     * map itself.
     */
    private static final Long2ObjectOpenHashMap<Allocation> allocations = new Long2ObjectOpenHashMap<>();

    private static final String OWN_CLASS_NAME = NativeMemory.class.getName();

    private static final jdk.internal.misc.Unsafe UNSAFE = jdk.internal.misc.Unsafe.getUnsafe();

    private static final Method ARRAY_BASE_OFFSET_METHOD;

    static {
        // If the lookup fails, the stack trace is printed and ARRAY_BASE_OFFSET_METHOD stays null.
        Method method = null;
        try {
            method = jdk.internal.misc.Unsafe.class.getMethod("arrayBaseOffset", Class.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        ARRAY_BASE_OFFSET_METHOD = method;
    }

    /**
     * Goes through allocate, so the block is tracked too, then zeroes all length bytes.
     */
    public static long allocateZeroed(long length) {
        long address = NativeMemory.allocate(length);
        UNSAFE.setMemory(address, length, (byte) 0x00);
        return address;
    }

    /**
     * Only grows or keeps a block: a smaller newLength throws, an equal one returns addr
     * unchanged. On growth Unsafe keeps the first oldLength bytes and only the new tail is zeroed;
     * for example, 16 to 64 zeroes 48 bytes at newPtr + 16.
     */
    public static long reallocate(long addr, long oldLength, long newLength) {
        if (oldLength > newLength) {
            throw new IllegalArgumentException("realloc: " + oldLength + ", " + newLength);
        } else if (oldLength == newLength) {
            return addr;
        } else {
            long newPtr = UNSAFE.reallocateMemory(addr, newLength);
            if (TRACK_ALLOCATIONS) {
                synchronized (NativeMemory.allocations) {
                    // The tracking entry moves to the new address with a fresh stack trace, so the
                    // dump shows the last reallocation site.
                    NativeMemory.allocations.remove(addr);
                    NativeMemory.allocations.put(newPtr, new Allocation(newLength));
                }
            }
            UNSAFE.setMemory(newPtr + oldLength, newLength - oldLength, (byte) 0x00);
            return newPtr;
        }
    }

    public static void fill(long addr, long bytes, byte value) {
        UNSAFE.setMemory(addr, bytes, value);
    }

    public static long allocate(long length) {
        long ptr = UNSAFE.allocateMemory(length);
        if (TRACK_ALLOCATIONS) {
            synchronized (NativeMemory.allocations) {
                NativeMemory.allocations.put(ptr, new Allocation(length));
            }
        }
        return ptr;
    }

    public static void free(long addr) {
        if (TRACK_ALLOCATIONS) {
            synchronized (NativeMemory.allocations) {
                // The entry is removed before the memory is freed, so the dump never lists an
                // address that has already been released.
                NativeMemory.allocations.remove(addr);
            }
        }
        UNSAFE.freeMemory(addr);
    }

    public static void dumpAllocations(PrintStream out) {
        if (TRACK_ALLOCATIONS) {
            synchronized (NativeMemory.allocations) {
                // Prints one line per allocation still in the map, then the total count, all under
                // the map lock.
                Iterator<Allocation> iterator = (Iterator<Allocation>) NativeMemory.allocations.values().iterator();
                while (iterator.hasNext()) {
                    out.println(iterator.next());
                }
                out.println("TOTAL ALLOCATIONS: " + NativeMemory.allocations.size());
            }
        }
    }

    public static void copyMemory(long dataAddr, long destAddr, long bytesSize) {
        UNSAFE.copyMemory(dataAddr, destAddr, bytesSize);
    }

    public static byte getByte(long addr) {
        return UNSAFE.getByte(addr);
    }

    public static void putByte(long pos, byte value) {
        UNSAFE.putByte(pos, value);
    }

    public static int arrayBaseOffset(Class<?> type) {
        try {
            // The reflective result is unboxed through Number; an exception from the call is
            // wrapped in RuntimeException.
            return ((Number) ARRAY_BASE_OFFSET_METHOD.invoke(UNSAFE, type)).intValue();
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyArray(Object src, long srcBase, Object dest, long destBase, long copyLen) {
        // A null object makes the matching base an absolute address; a non-null one makes it an
        // offset into that object, such as BYTE_ARRAY_BASE for byte arrays.
        UNSAFE.copyMemory(src, srcBase, dest, destBase, copyLen);
    }

    public static short getShort(long ptr) {
        return UNSAFE.getShort(ptr);
    }

    public static void putShort(long ptr, short value) {
        UNSAFE.putShort(ptr, value);
    }

    public static int getInt(long ptr) {
        return UNSAFE.getInt(ptr);
    }

    public static int readInt(long ptr) {
        return UNSAFE.getInt(ptr);
    }

    public static void putInt(long destAddr, int i) {
        UNSAFE.putInt(destAddr, i);
    }

    public static long getLong(long dataAddr) {
        return UNSAFE.getLong(dataAddr);
    }

    public static void putLong(long address, long value) {
        UNSAFE.putLong(address, value);
    }

    public static class Allocation {

        private long length;

        private StackTraceElement[] stackTrace;

        /**
         * Stores the length and the current stack trace without its leading frames from
         * java.lang.Thread and from classes whose names start with this class's name, nested
         * classes included. A trace of getStackTrace, Allocation.<init>, NativeMemory.allocate,
         * then the caller therefore keeps frames from the caller onward.
         */
        public Allocation(long length) {
            this.length = length;
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int skipped = 0;
            while (skipped < stackTrace.length &&
                (stackTrace[skipped].getClassName().startsWith(OWN_CLASS_NAME) ||
                    stackTrace[skipped].getClassName().startsWith("java.lang.Thread"))) {
                skipped++;
            }
            this.stackTrace = Arrays.copyOfRange(stackTrace, skipped, stackTrace.length);
        }

        @Override
        public String toString() {
            return "MemoryAllocation{" +
                "length=" + length +
                ", stackTraceElements=" + Arrays.toString(stackTrace) +
                '}';
        }

    }

}
