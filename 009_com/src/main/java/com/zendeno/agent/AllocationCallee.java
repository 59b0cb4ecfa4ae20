/*
 * Passes allocated objects and arrays to a native registration method in the nested
 * AllocationRegistry, but only while the static allocRecording flag is set. The registry's static
 * initializer binds its natives on first use, and init() triggers that binding and then restores
 * the flag. Multi-dimensional arrays are walked recursively, so each inner array is registered
 * before its outer array.
 */
package com.zendeno.agent;

public class AllocationCallee {

    /**
     * Every callback reads this without synchronization; it is false by default, so nothing is
     * registered until it is set to true.
     */
    static boolean allocRecording = false;
    private static final Class CLASS_CLASS = Class.class;

    static void init() {
        // temporarily switch off allocation recording while triggering the native registration
        boolean oldValue = allocRecording; allocRecording = false;
        AllocationRegistry.registerAllocation0(new Object(), Object.class);
        allocRecording = oldValue;
    }

    public static void __ejt_alloc(Object obj) {
        if (!allocRecording)
            return;
        Class clazz = obj.getClass();
        // Class objects are skipped by an identity comparison with the cached Class.class.
        if (clazz == CLASS_CLASS)
            return;
        AllocationRegistry.registerAllocation0(obj, clazz);
    }

    public static void __ejt_array_alloc(Object obj) {
        if (!allocRecording)
            return;

        AllocationRegistry.registerAllocation0(obj, obj.getClass());
    }

    public static void __ejt_array_alloc(Object obj, int dims[]) {
        if (!allocRecording)
            return;

        // Only the number of dimensions is used, so dims of {2, 3} becomes dimensions 2.
        __ejt_array_alloc(obj, dims.length);
    }

    public static void __ejt_array_alloc(Object obj, int dimensions) {
        if (!allocRecording)
            return;

        // With dimensions 2, each element is registered as a one-dimensional array before the
        // outer array itself.
        if (dimensions > 1) {
            Object elements[] = (Object[]) obj;
            for (Object element : elements) {
                __ejt_array_alloc(element, dimensions - 1);
            }
        }
        AllocationRegistry.registerAllocation0(obj, obj.getClass());
    }

    static class AllocationRegistry {

        static {
            try {
                NativeAgentMethods.register(AllocationRegistry.class, 17);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        static native void registerAllocation0(Object obj, Class clazz);

    }

    public static boolean isAllocRecording() {
        return allocRecording;
    }

}
