/*
 * Wraps off-heap allocation, bulk copies and typed reads and writes over sun.misc.Unsafe.
 * allocate, reallocate and free keep the debug map in step with the blocks they hand out. readInt,
 * readLong and writeLong go through an accessor picked once at class load. The get and put methods
 * call Unsafe directly in native byte order. Static initialization runs in source order, so unsafe
 * is loaded before the accessor block runs.
 */
package com.zendeno.core.nativememory;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.util.collections.primitive.LongKeyHashMap;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * Static wrapper over sun.misc.Unsafe for off-heap memory. When the system property
 * zendeno.debugNativeMemory is true, every live block is recorded by address with the stack of
 * its allocating caller, so dumpAllocations can list blocks that were never freed.
 */
public class NativeMemory {

    /**
     * Read once at class load; setting the property later has no effect.
     */
    private static final boolean trackAllocations = Boolean.getBoolean("zendeno.debugNativeMemory");
    /**
     * Keyed by block address; each access synchronizes on the map itself.
     */
    private static final LongKeyHashMap<Allocation> allocations = new LongKeyHashMap<Allocation>();
    /**
     * Allocation uses this as a prefix to drop this class's frames, nested classes included, from
     * recorded stacks.
     */
    private static final String CLASS_NAME = NativeMemory.class.getName();

    public static long allocateZeroed(long length) {
        long address = allocate(length);
        unsafe.setMemory(address, length, (byte) 0);
        return address;
    }

    /**
     * Only grows a block. Shrinking throws, and an equal length returns the address unchanged.
     * After a grow from 16 to 64 bytes, bytes 16..63 are zeroed and the first 16 keep their
     * contents.
     */
    public static long reallocate(long address, long oldLength, long newLength) {
        if (oldLength > newLength) {
            throw new IllegalArgumentException("realloc: " + oldLength + ", " + newLength);
        }
        if (oldLength == newLength) {
            return address;
        }
        long newAddress = unsafe.reallocateMemory(address, newLength);
        if (trackAllocations) {
            synchronized (allocations) {
                // Removing before putting matters because the new address can equal the old one;
                // in the reverse order the fresh entry would be deleted.
                allocations.remove(address);
                allocations.put(newAddress, new Allocation(newLength));
            }
        }
        unsafe.setMemory(newAddress + oldLength, newLength - oldLength, (byte) 0);
        return newAddress;
    }

    public static void setMemory(long nativeAddr, long length, byte fillValue) {
        unsafe.setMemory(nativeAddr, length, fillValue);
    }

    public static long allocate(long length) {
        // Memory from allocateMemory is not zeroed; use allocateZeroed when initial contents
        // matter.
        long nativeAddr = unsafe.allocateMemory(length);
        if (trackAllocations) {
            synchronized (allocations) {
                allocations.put(nativeAddr, new Allocation(length));
            }
        }
        return nativeAddr;
    }

    public static void free(long nativeAddr) {
        if (trackAllocations) {
            synchronized (allocations) {
                // The tracking entry is dropped before the memory is released.
                allocations.remove(nativeAddr);
            }
        }
        unsafe.freeMemory(nativeAddr);
    }

    /**
     * Prints each block still tracked, then the count; prints nothing when tracking is off.
     */
    public static void dumpAllocations(PrintStream out) {
        if (!trackAllocations) {
            return;
        }
        synchronized (allocations) {
            for (Allocation allocation : allocations.values()) {
                out.println(allocation);
            }
            out.println("TOTAL ALLOCATIONS: " + allocations.size());
        }
    }

    public static void copyToBytes(long nativeAddr, byte[] b, int byteOffset, int length) {
        // A null base makes nativeAddr absolute, and ARRAY_BYTE_BASE_OFFSET turns the array index
        // byteOffset into an Unsafe object offset.
        unsafe.copyMemory(null, nativeAddr, b, Unsafe.ARRAY_BYTE_BASE_OFFSET + byteOffset, length);
    }

    public static void copyNativeMemory(long sourceAdr, long dstAdr, long length) {
        unsafe.copyMemory(sourceAdr, dstAdr, length);
    }

    public static byte getByte(long nativeAddr) {
        return unsafe.getByte(nativeAddr);
    }

    public static void putByte(long nativeAddr, byte b) {
        unsafe.putByte(nativeAddr, b);
    }

    public static int getArrayBaseOffset(Class<?> arrayClass) {
        return unsafe.arrayBaseOffset(arrayClass);
    }

    public static void copyObjectMemory(Object srcBase, long srcOffset, Object dstBase, long dstOffset, long numBytes) {
        unsafe.copyMemory(srcBase, srcOffset, dstBase, dstOffset, numBytes);
    }

    public static short getShort(long nativeAddr) {
        return unsafe.getShort(nativeAddr);
    }

    public static void putShort(long nativeAddr, short s) {
        unsafe.putShort(nativeAddr, s);
    }

    public static int readInt(long address) {
        // Goes through the platform accessor, so on byte-wise platforms it reads big-endian,
        // unlike getInt, which uses native order.
        return accessor.readInt(address);
    }

    public static int getInt(long nativeAddr) {
        return unsafe.getInt(nativeAddr);
    }

    public static void putInt(long nativeAddr, int i) {
        unsafe.putInt(nativeAddr, i);
    }

    public static long readLong(long address) {
        return accessor.readLong(address);
    }

    public static void writeLong(long address, long value) {
        accessor.writeLong(address, value);
    }

    private static final Unsafe unsafe;

    static {
        unsafe = loadUnsafe();
    }

    /**
     * Reads the private static theUnsafe field by reflection; on any Throwable it prints the stack
     * trace and returns null.
     */
    private static Unsafe loadUnsafe() {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (Unsafe) f.get(null);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static class Allocation {
        private long length;
        private StackTraceElement[] stackTrace;

        public Allocation(long length) {
            this.length = length;
            // Skips leading frames from this class and from java.lang.Thread (getStackTrace
            // itself). For Thread.getStackTrace, NativeMemory$Allocation.<init>,
            // NativeMemory.allocate, Foo.bar, the kept trace starts at Foo.bar.
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            int start;
            for (start = 0; start < stackTrace.length; start++) {
                if (!stackTrace[start].getClassName().startsWith(NativeMemory.getClassName()) && !stackTrace[start].getClassName().startsWith("java.lang.Thread")) {
                    break;
                }
            }
            // If every frame matched, start equals the length and the stored trace is empty.
            this.stackTrace = Arrays.copyOfRange(stackTrace, start, stackTrace.length);
        }

        @Override
        public String toString() {
            return "MemoryAllocation{" +
                    "length=" + length +
                    ", stackTraceElements=" + Arrays.toString(stackTrace) +
                    '}';
        }
    }

    /**
     * Lets readInt, readLong and writeLong switch between typed and byte-by-byte access.
     */
    public interface MemoryAccessor {
        int readInt(long address);

        long readLong(long address);

        void writeLong(long address, long value);
    }

    public static final class UnsafeMemoryAccessor implements MemoryAccessor {
        @Override
        public int readInt(long address) {
            // Unsafe's typed access uses the platform's native byte order.
            return NativeMemory.unsafe.getInt(address);
        }

        @Override
        public long readLong(long address) {
            return NativeMemory.unsafe.getLong(address);
        }

        @Override
        public void writeLong(long address, long value) {
            NativeMemory.unsafe.putLong(address, value);
        }
    }

    // Reads and writes values one byte at a time in big-endian order.
    public static final class ByteWiseMemoryAccessor implements MemoryAccessor {
        @Override
        public int readInt(long address) {
            return (ByteWiseMemoryAccessor.composeInt(
                    NativeMemory.unsafe.getByte(address + 0),
                    NativeMemory.unsafe.getByte(address + 1),
                    NativeMemory.unsafe.getByte(address + 2),
                    NativeMemory.unsafe.getByte(address + 3)
            ));
        }

        @Override
        public long readLong(long address) {
            return (ByteWiseMemoryAccessor.composeLong(
                    NativeMemory.unsafe.getByte(address + 0),
                    NativeMemory.unsafe.getByte(address + 1),
                    NativeMemory.unsafe.getByte(address + 2),
                    NativeMemory.unsafe.getByte(address + 3),
                    NativeMemory.unsafe.getByte(address + 4),
                    NativeMemory.unsafe.getByte(address + 5),
                    NativeMemory.unsafe.getByte(address + 6),
                    NativeMemory.unsafe.getByte(address + 7)
            ));
        }

        @Override
        public void writeLong(long address, long value) {
            NativeMemory.unsafe.putByte(address + 0, ByteWiseMemoryAccessor.extractByte7(value));
            NativeMemory.unsafe.putByte(address + 1, ByteWiseMemoryAccessor.extractByte6(value));
            NativeMemory.unsafe.putByte(address + 2, ByteWiseMemoryAccessor.extractByte5(value));
            NativeMemory.unsafe.putByte(address + 3, ByteWiseMemoryAccessor.extractByte4(value));
            NativeMemory.unsafe.putByte(address + 4, ByteWiseMemoryAccessor.extractByte3(value));
            NativeMemory.unsafe.putByte(address + 5, ByteWiseMemoryAccessor.extractByte2(value));
            NativeMemory.unsafe.putByte(address + 6, ByteWiseMemoryAccessor.extractByte1(value));
            NativeMemory.unsafe.putByte(address + 7, ByteWiseMemoryAccessor.extractByte0(value));
        }

        private static int composeInt(byte b0, byte b1, byte b2, byte b3) {
            // b0 needs no mask because its sign-extension bits shift out past bit 31; the other
            // bytes are masked to stop sign extension. Bytes 0x12, 0x34, 0x56, 0x78 give
            // 0x12345678.
            return (b0 << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF));
        }

        private static long composeLong(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
            // The same scheme in 64 bits: b0 is shifted by 56, so its sign bits fall off, and the
            // lower seven are masked.
            return ((long) b0) << 56L | (((long) (b1 & 0xFF)) << 48L) | (((long) (b2 & 0xFF)) << 40L) | (((long) (b3 & 0xFF)) << 32L) | (((long) (b4 & 0xFF)) << 24L) | (((long) (b5 & 0xFF)) << 16L) | (((long) (b6 & 0xFF)) << 8L) | (((long) (b7 & 0xFF)));
        }

        private static byte extractByte7(long value) {
            // The cast keeps the low 8 bits after the shift, here bits 56..63, which writeLong
            // stores first.
            return (byte) (value >> 56);
        }

        private static byte extractByte6(long value) {
            return (byte) (value >> 48);
        }

        private static byte extractByte5(long value) {
            return (byte) (value >> 40);
        }

        private static byte extractByte4(long value) {
            return (byte) (value >> 32);
        }

        private static byte extractByte3(long value) {
            return (byte) (value >> 24);
        }

        private static byte extractByte2(long value) {
            return (byte) (value >> 16);
        }

        private static byte extractByte1(long value) {
            return (byte) (value >> 8);
        }

        private static byte extractByte0(long value) {
            return (byte) value;
        }
    }

    static String getClassName() { return CLASS_NAME; }

    /**
     * Assigned once in the static block below and never reassigned.
     */
    private static MemoryAccessor accessor;

    static {
        // HP-UX and both Solaris SPARC checks select byte-wise big-endian access; every other
        // platform uses Unsafe's typed access.
        if (AgentEnvironment.isHpux() || AgentEnvironment.isSolarisSparc() || AgentEnvironment.isSolarisSparcv9()) {
            accessor = new ByteWiseMemoryAccessor();
        } else {
            accessor = new UnsafeMemoryAccessor();
        }
    }
}
