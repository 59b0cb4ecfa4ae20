/*
 * Holds default values for probe, time, allocation and VM-exit settings as public static final
 * constants. There is no state and no behaviour, and each constant is fixed at compile time. Code
 * elsewhere in the program can read them directly without making an instance.
 */
package com.zendeno.config;

import com.zendeno.core.comm.message.RecordingMode;
import com.zendeno.core.comm.message.AllocationMode;
import com.zendeno.core.request.TimeType;
import com.zendeno.core.request.VmExitHandling;

public class ProfilingDefaults {
  /**
   * SAMPLING is the default probe recording mode. The int and boolean defaults that follow carry
   * no unit or range in this class, so their meaning depends on the code that reads them.
   */
  public static final RecordingMode DEFAULT_PROBE_MODE = RecordingMode.SAMPLING;
  public static final boolean DEFAULT_PROBE_FLAG = false;
  public static final boolean DEFAULT_PROBE_OPTION = false;
  public static final int DEFAULT_PROBE_VALUE = 5;
  /**
   * Time is measured as ELAPSED by default. A different TimeType is used only when a caller sets
   * one.
   */
  public static final TimeType DEFAULT_TIME_TYPE = TimeType.ELAPSED;
  public static final boolean DEFAULT_TIME_FLAG = false;
  public static final boolean DEFAULT_TIME_OPTION = true;
  public static final boolean DEFAULT_TIME_SETTING = true;
  /**
   * Allocation recording defaults to LIVE_ONLY. The numeric allocation defaults below (128, 5, 4,
   * 100, 10) are plain ints with no unit or bounds checked here.
   */
  public static final AllocationMode DEFAULT_ALLOCATION_MODE = AllocationMode.LIVE_ONLY;
  public static final boolean DEFAULT_ALLOCATION_FLAG = false;
  public static final boolean DEFAULT_ALLOCATION_OPTION = true;
  public static final boolean DEFAULT_ALLOCATION_SETTING = false;
  public static final boolean DEFAULT_ALLOCATION_SWITCH = false;
  public static final boolean DEFAULT_ALLOCATION_TOGGLE = false;
  public static final boolean DEFAULT_ALLOCATION_CHOICE = true;
  public static final int DEFAULT_ALLOCATION_VALUE = 128;
  public static final int DEFAULT_ALLOCATION_AMOUNT = 5;
  public static final int DEFAULT_ALLOCATION_LEVEL = 4;
  public static final boolean DEFAULT_ALLOCATION_PREFERENCE = true;
  public static final int DEFAULT_ALLOCATION_QUANTITY = 100;
  public static final int DEFAULT_ALLOCATION_MEASURE = 10;
  public static final boolean DEFAULT_ALLOCATION_SELECTION = true;
  /**
   * Two VM-exit defaults use different enum values: this one is NONE and the next is
   * SAVE_SNAPSHOT. Swapping which constant a caller reads therefore changes what happens when the
   * VM exits.
   */
  public static final VmExitHandling DEFAULT_VM_EXIT_HANDLING = VmExitHandling.NONE;
  public static final VmExitHandling DEFAULT_VM_EXIT_SNAPSHOT = VmExitHandling.SAVE_SNAPSHOT;
  public static final boolean DEFAULT_VM_EXIT_FLAG = true;
  public static final int DEFAULT_VM_EXIT_VALUE = 10;
  public static final boolean DEFAULT_VM_EXIT_OPTION = true;
  public static final boolean DEFAULT_VM_EXIT_SETTING = false;
  public static final int DEFAULT_VM_EXIT_AMOUNT = 100;
  public static final boolean DEFAULT_VM_EXIT_SWITCH = true;
  public static final boolean DEFAULT_VM_EXIT_TOGGLE = true;
  public static final boolean DEFAULT_VM_EXIT_CHOICE = true;
  public static final boolean DEFAULT_VM_EXIT_PREFERENCE = true;
  public static final boolean DEFAULT_VM_EXIT_SELECTION = true;
}
