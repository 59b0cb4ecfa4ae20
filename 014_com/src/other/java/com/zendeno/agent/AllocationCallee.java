/*
 * Reports object and array allocations to the native agent, but only while allocRecording is set.
 */
package com.zendeno.agent;

/**
 * Used by allocation tracking.
 *
 */
public class AllocationCallee {
  static boolean allocRecording = false;

  /**
   * Registers an allocation with the native agent.
   * @param allocatee the allocated object
   */
  private static native void registerAllocation0(Object allocatee, Class allocClass);

  static void init() {
    // Registers one dummy allocation with recording switched off, then restores the previous flag,
    // so the native method is exercised before real tracking.
    boolean alreadyRecording = allocRecording;
    allocRecording = false;
    registerAllocation0(new Object(), Object.class);
    allocRecording = alreadyRecording;
  }

  @SuppressWarnings("UnusedDeclaration")
  public static void __ejt_alloc(Object allocatee) {
    if (allocRecording) {
      registerAllocation0(allocatee, allocatee.getClass());
    }
  }

  public static void __ejt_array_alloc(Object allocatee, int dimensions) {
    if (allocRecording) {
      // Multi-dimensional arrays recurse into their sub-arrays before registering the outer array.
      // For int[2][3] with dimensions 2, both int[3] elements are registered first, then the outer
      // array.
      if (dimensions > 1) {
        Object[] array = (Object[]) allocatee;
        for (int idx = 0, idxLimit = array.length; idx < idxLimit; idx++) {
          __ejt_array_alloc(array[idx], dimensions - 1);
        }
      }
      registerAllocation0(allocatee, allocatee.getClass());
    }
  }

  public static boolean isAllocRecording() {
    return allocRecording;
  }
}
