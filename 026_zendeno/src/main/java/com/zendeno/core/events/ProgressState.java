/*
 * Enumerates the progress states reported during transfers, heap dump processing and searches,
 * each carrying a display string, a level and a ProgressOption. States built with the one-argument
 * constructor get level 0 and ProgressOption.NONE, while the heap dump pipeline states carry
 * levels 1 to 7. MAX_LEVEL records the highest level present.
 */
package com.zendeno.core.events;

import com.zendeno.core.CoreMessages;

import java.util.Arrays;

public enum ProgressState {
  /**
   * The string passed in is whatever CoreMessages.getString returns for the resource name,
   * resolved once when the enum is initialized; getMessageKey hands back that value.
   */
  TRANSFERRING_SNAPSHOT(CoreMessages.getString("progress.state.transferring.snapshot")),
  TRANSFERRING_HEAP_DUMP(CoreMessages.getString("progress.state.transferring.heap.dump")),
  SCANNING_HEAP_DUMP(CoreMessages.getString("progress.state.scanning.heap.dump"), 1, ProgressOption.NONE),
  INITIALIZING_HEAP_DUMP(CoreMessages.getString("progress.state.initializing.heap.dump"), 2, ProgressOption.NONE),
  /**
   * This state and REMOVING_UNREFERENCED share level 3, so a level does not identify a single
   * state.
   */
  CALCULATING_SYNTHETIC_ROOTS(CoreMessages.getString("progress.state.calculating.synthetic.roots"), 3, ProgressOption.OPTION),
  REMOVING_UNREFERENCED(CoreMessages.getString("progress.state.removing.unreferenced"), 3, ProgressOption.OPTION),
  PURGING_INDEX(CoreMessages.getString("progress.state.purging.index"), 4, ProgressOption.OPTION),
  CALCULATING_RETAINED_SIZES(CoreMessages.getString("progress.state.calculating.retained.sizes"), 5, ProgressOption.INTERACTIVE),
  STORING_DOMINATOR_TREE(CoreMessages.getString("progress.state.storing.dominator.tree"), 6, ProgressOption.NONE),
  STORING_ANALYSIS(CoreMessages.getString("progress.state.storing.analysis"), 7, ProgressOption.GENERAL_SETTING),
  CREATING_DATA_SET(CoreMessages.getString("progress.state.creating.object.set")),
  COLLECTING_DATA(CoreMessages.getString("progress.state.collecting.data")),
  CALCULATING_RETAINED_SIZE(CoreMessages.getString("progress.state.calculating.retained.size")),
  CALCULATING_DEEP_SIZE(CoreMessages.getString("progress.state.calculating.deep.size")),
  SEARCHING_FIRST_TO_SECOND(CoreMessages.getString("progress.state.first.to.second")),
  SEARCHING_SECOND_TO_FIRST(CoreMessages.getString("progress.state.searching.second.to.first")),
  SEARCHING_UNDIRECTED(CoreMessages.getString("progress.state.searching.undirected")),
  SCANNING_CLASSES(CoreMessages.getString("progress.state.scanning.classes")),
  RETRANSFORMING_CLASSES(CoreMessages.getString("progress.state.retransforming.classes")),
  DECOMPRESSING_SNAPSHOT(CoreMessages.getString("progress.state.decompressing.snapshot")),
  EXTRACTING_SNAPSHOT(CoreMessages.getString("progress.state.extracting.snapshot"));

  private final String key;
  private final ProgressOption option;
  private final int level;

  /**
   * Declared after the constants, so values() is already filled when this runs; with the levels
   * shown it is 7, from STORING_ANALYSIS, and orElse(0) would only apply to an enum without
   * constants.
   */
  public static final int MAX_LEVEL = Arrays.stream(ProgressState.values()).mapToInt(ProgressState::getLevel).max().orElse(0);

  ProgressState(String key, int level, ProgressOption option) {
    this.key = key;
    this.option = option;
    this.level = level;
  }

  ProgressState(String key) {
    this(key, 0, ProgressOption.NONE);
  }

  public String getMessageKey() {
    return key;
  }

  public ProgressOption getOption() {
    return option;
  }

  public int getLevel() {
    return level;
  }
}
