/*
 * Static entry points for raw native memory: allocating, freeing, copying, and reading and writing
 * by address, all forwarded to UnsafeHolder's ClassDefinition. When tracking is on, allocate,
 * reallocate and free also update a map from address to an Allocation that holds the length and
 * the caller's stack, and every access to the map is made under its lock. printAllocations lists
 * what is still recorded. Methods with the Portable suffix go through an accessor chosen once at
 * class load, and the other read and write methods call ClassDefinition directly.
 */
package com.zendeno.core.memory;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.UnsafeHolder;
import com.zendeno.core.util.collections.maps.ClassMap;

import java.io.PrintStream;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * Static wrappers over raw memory access. Allocations are recorded only when the system property
 * zendeno.debugNativeMemory is true.
 */
public class NativeMemory extends UnsafeHolder {

    private static final boolean trackAllocations = Boolean.getBoolean("zendeno.debugNativeMemory");
    /**
     * Keyed by the address returned from allocate or reallocate; an entry is removed when that
     * address is freed or reallocated.
     */
    private static final ClassMap<Allocation> allocations = new ClassMap<Allocation>();
    private static final String className = NativeMemory.class.getName();

    public static long allocateZeroed(long bytes) {
        long memory = allocate(bytes);
        // Goes through allocate, so zeroed blocks are tracked like any other.
        ClassDefinition.setMemory(memory, bytes, (byte)0);
        return memory;
    }

    public static long reallocate(long address, long oldLength, long newLength) {
        if(oldLength > newLength)
            throw new IllegalArgumentException("realloc: "+oldLength+", "+newLength);
        // Equal lengths return the same address without calling the allocator or changing the
        // tracking map.
        if(oldLength == newLength)
            return address;
        // Example: growing from 16 to 64 bytes then zeroes the 48 bytes starting at value + 16, so
        // the new block holds the copied bytes followed by zeros.
        long value = ClassDefinition.reallocateMemory(address, newLength);
        if(trackAllocations) {
            synchronized (allocations) {
                // The new address may differ from the old one, so the record is moved rather than
                // updated.
                allocations.remove(address);
                allocations.put(value, new Allocation(newLength));
            }
        }

        // there is no zeroing the new part done by realloc
        ClassDefinition.setMemory(value + oldLength, newLength - oldLength, (byte)0);
        return value;
    }

    public static void setMemory(long memory, long bytes, byte val) {
        ClassDefinition.setMemory(memory, bytes, val);
    }

    public static long allocate(long bytes) {
        long allocation = ClassDefinition.allocateMemory(bytes);
        if(trackAllocations) {
            synchronized (allocations) {
                allocations.put(allocation, new Allocation(bytes));
            }
        }
        return allocation;
    }


    public static void free(long address) {
        if(trackAllocations) {
            synchronized (allocations) {
                // The record is dropped before the memory is released.
                allocations.remove(address);
            }
        }
        ClassDefinition.freeMemory(address);
    }


    public static void printAllocations(PrintStream out) {
        if(trackAllocations) {
            // The map stays locked while printing, so allocate, reallocate and free wait until the
            // listing ends.
            synchronized (allocations) {
                for (Allocation value : allocations.values()) {
                    out.println(value);
                }
                out.println("TOTAL ALLOCATIONS: "+allocations.size());
            }
        }
    }


    public static class Allocation {

        private long length;
        private StackTraceElement[] stackTrace;

        public Allocation(long length) {
            this.length = length;
            // getStackTrace begins with Thread's own frame, followed by frames in NativeMemory and
            // its nested classes; the loop skips all of these, so the kept trace starts at the
            // first caller outside this class. If every frame matches, the kept trace is empty.
            StackTraceElement[] frames = Thread.currentThread().getStackTrace();
            int offset = 0;
            for(;offset < frames.length;offset++) {
                if(!frames[offset].getClassName().startsWith(className) && !frames[offset].getClassName().startsWith("java.lang.Thread")) {
                    break;
                }
            }
            stackTrace = Arrays.copyOfRange(frames, offset, frames.length);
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
     * The reads and writes used by the Portable methods, so their byte handling can differ between
     * platforms.
     */
    public interface MemoryAccessor {
        int getInt(long address);
        long getLong(long address);
        void putLong(long address, long value);
    }

    /**
     * Touches memory one byte at a time and treats the first byte as the most significant, a
     * big-endian layout, so its results equal a whole-word read only on big-endian hardware.
     */
    public static final class ByteWiseAccessor implements MemoryAccessor {

        public int getInt(long address) {
            return assemble32(com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 1),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 2),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 3));
        }

        public long getLong(long address) {
            return assemble64(com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 1),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 2),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 3),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 4),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 5),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 6),
                    com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getByte(address + 7));
        }

        public void putLong(long address, long value) {
            // Writes the most significant byte first, the same order getLong reads back.
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address, byte7(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 1, byte6(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 2, byte5(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 3, byte4(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 4, byte3(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 5, byte2(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 6, byte1(value));
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putByte(address + 7, byte0(value));
        }


        private static int assemble32(byte b3, byte b2, byte b1, byte b0) {
            // The lower bytes are masked with 0xff so their sign extension cannot set higher bits;
            // the top byte needs no mask because its extra bits are shifted out. Example: bytes 12
            // 34 56 78 give 0x12345678.
            return (b3 << 24) | ((b2 & 0xff) << 16) | ((b1 & 0xff) << 8) | (b0 & 0xff);
        }

        private static long assemble64(byte b7, byte b6, byte b5, byte b4, byte b3, byte b2, byte b1, byte b0) {
            return (((long) b7) << 56) | (((long) b6 & 0xff) << 48) | (((long) b5 & 0xff) << 40) | (((long) b4 & 0xff) << 32) |
                    (((long) b3 & 0xff) << 24) | (((long) b2 & 0xff) << 16) | (((long) b1 & 0xff) << 8) | ((long) b0 & 0xff);
        }

        private static byte byte7(long val) {
            return (byte) (val >> 56);
        }

        private static byte byte6(long val) {
            return (byte) (val >> 48);
        }

        private static byte byte5(long val) {
            return (byte) (val >> 40);
        }

        private static byte byte4(long val) {
            return (byte) (val >> 32);
        }

        private static byte byte3(long val) {
            return (byte) (val >> 24);
        }

        private static byte byte2(long val) {
            return (byte) (val >> 16);
        }

        private static byte byte1(long val) {
            return (byte) (val >> 8);
        }

        private static byte byte0(long val) {
            return (byte) val;
        }
    }

    /**
     * Delegates to ClassDefinition's whole-word reads and writes, in the machine's native order.
     */
    public static final class UnsafeAccessor implements MemoryAccessor {

        public int getInt(long address) {
            return com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getInt(address);
        }

        public long getLong(long address) {
            return com.zendeno.agent.util.UnsafeHolder.ClassDefinition.getLong(address);
        }

        public void putLong(long address, long value) {
            com.zendeno.agent.util.UnsafeHolder.ClassDefinition.putLong(address, value);
        }
    }

    /**
     * Set once in the static initializer below and never reassigned.
     */
    private static MemoryAccessor accessor;

    // these platforms read multi-byte values byte by byte
    static {
        if(AgentEnvironment.isHpux() || AgentEnvironment.isSolarisSparc() || AgentEnvironment.isSolarisSparcv9()) {
            accessor = new ByteWiseAccessor();
        } else {
            accessor = new UnsafeAccessor();
        }
    }

    public static byte getByte(long address) {
        return ClassDefinition.getByte(address);
    }

    public static void putByte(long address, byte value) {
        ClassDefinition.putByte(address, value);
    }

    public static int arrayBaseOffset(Class<?> type) {
        return ClassDefinition.arrayBaseOffset(type);
    }

    public static void copyMemory(Object o, long p, Object o2, long p2, long l) {
        ClassDefinition.copyMemory(o, p, o2, p2, l);
    }

    public static short getShort(long address) {
        return ClassDefinition.getShort(address);
    }

    public static void putShort(long address, short value) {
        ClassDefinition.putShort(address, value);
    }

    /**
     * Unlike getInt, this goes through the accessor chosen for the platform.
     */
    public static int getIntPortable(long address) {
        return accessor.getInt(address);
    }

    public static int getInt(long address) {
        return ClassDefinition.getInt(address);
    }

    public static void putInt(long address, int value) {
        ClassDefinition.putInt(address, value);
    }

    public static long getLongPortable(long address) {
        return accessor.getLong(address);
    }

    public static void putLongPortable(long address, long value) {
        accessor.putLong(address, value);
    }

    public static void copyToArray(long address, byte[] array, int off, int len) {
        // The array offset is counted from the base offset of byte[] data, and nothing checks
        // bounds, so off + len must lie within the array.
        ClassDefinition.copyMemory(null, address, array, Unsafe.ARRAY_BYTE_BASE_OFFSET+off, len);
    }

    public static void copyNative(long address, long address2, long len) {
        ClassDefinition.copyMemory(address, address2, len);
    }

    static String getClassName2() {
        // This is the same name the Allocation constructor uses to skip this class's frames.
        return className;
    }
}
