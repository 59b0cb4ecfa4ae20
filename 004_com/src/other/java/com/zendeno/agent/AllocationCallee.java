/*
 * Static hooks that pass object and array allocations to a native method, but only while
 * allocRecording is set. init makes one native call with recording forced off and then restores
 * the flag.
 */
package com.zendeno.agent;

public class AllocationCallee {

    static boolean allocRecording = false;

    private static final Class CLASS_CLASS = Class.class;

    private static native void registerAllocation0(Object obj, Class cls);

    static void init() {
        boolean oldAllocRecording = allocRecording;

        // Dummy call with recording switched off
        allocRecording = false;
        registerAllocation0(new Object(), Object.class);
        allocRecording = oldAllocRecording;
    }

    public static void __ejt_alloc(Object obj) {
        if (allocRecording) {
            Class objCls = obj.getClass();
            if (objCls != CLASS_CLASS) {
                // Exclude java.lang.Class instances
                registerAllocation0(obj, objCls);
            }
        }
    }

    public static void __ejt_array_alloc(Object obj, int dim) {
        if (allocRecording) {
            // For dim > 1 each element is itself an array and is registered before the outer one;
            // new int[2][3] with dim 2 registers both int[3] rows and then the int[][].
            if (dim > 1) {
                Object[] objArray = (Object[])obj;
                for (Object o: objArray) {
                    // Register the sub-arrays of multi-dimensional arrays
                    __ejt_array_alloc(o, dim - 1);
                }
            }
            registerAllocation0(obj, obj.getClass());
        }
    }

    public static boolean isAllocRecording() {
        return allocRecording;
    }

}
