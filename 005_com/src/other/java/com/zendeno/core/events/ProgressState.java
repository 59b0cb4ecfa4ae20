/*
 * Lists the progress states reported during snapshot and heap dump processing, each pairing a
 * display text with a ProgressOption. The texts are looked up through Messages2 once, when the
 * enum is initialized, rather than on each call. States that name no option get NONE.
 */
package com.zendeno.core.events;

import com.zendeno.core.Messages2;

/**
 * Describe the progress state.
 */
public enum ProgressState {
  TRANSFERRING_SNAPSHOT(Messages2.getString("progress.state.transferring.snapshot")),
  TRANSFERRING_HEAP_DUMP(Messages2.getString("progress.state.transferring.heap.dump")),
  SCANNING_HEAP_DUMP(Messages2.getString("progress.state.scanning.heap.dump")),
  INITIALIZING_HEAP_DUMP(Messages2.getString("progress.state.initializing.heap.dump")),
  /**
   * These three states carry OPTION; the next three name INTERACTIVE, NONE and GENERAL_SETTING,
   * and all the others get NONE through the one-argument constructor.
   */
  CALCULATING_SYNTHETIC_ROOTS(Messages2.getString("progress.state.calculating.synthetic.roots"), ProgressOption.OPTION),
  REMOVING_UNREFERENCED(Messages2.getString("progress.state.removing.unreferenced"), ProgressOption.OPTION),
  PURGING_INDEX(Messages2.getString("progress.state.purging.index"), ProgressOption.OPTION),
  CALCULATING_RETAINED_SIZES(Messages2.getString("progress.state.calculating.retained.sizes"), ProgressOption.INTERACTIVE),
  STORING_DOMINATOR_TREE(Messages2.getString("progress.state.storing.dominator.tree"), ProgressOption.NONE),
  STORING_ANALYSIS(Messages2.getString("progress.state.storing.analysis"), ProgressOption.GENERAL_SETTING),
  CREATING_DATA_SET(Messages2.getString("progress.state.creating.object.set")),
  COLLECTING_DATA(Messages2.getString("progress.state.collecting.data")),
  CALCULATING_RETAINED_SIZE(Messages2.getString("progress.state.calculating.retained.size")),
  CALCULATING_DEEP_SIZE(Messages2.getString("progress.state.calculating.deep.size")),
  SEARCHING_FIRST_TO_SECOND(Messages2.getString("progress.state.first.to.second")),
  SEARCHING_SECOND_TO_FIRST(Messages2.getString("progress.state.searching.second.to.first")),
  SEARCHING_UNDIRECTED(Messages2.getString("progress.state.searching.undirected")),
  SCANNING_CLASSES(Messages2.getString("progress.state.scanning.classes")),
  RETRANSFORMING_CLASSES(Messages2.getString("progress.state.retransforming.classes")),
  DECOMPRESSING_SNAPSHOT(Messages2.getString("progress.state.decompressing.snapshot")),
  EXTRACTING_SNAPSHOT(Messages2.getString("progress.state.extracting.snapshot"));

  /**
   * Holds the text that Messages2.getString returned for the key at initialization, not the key
   * itself, so getMessageKey returns that text.
   */
  private final String messageKey;
  private final ProgressOption option;

  ProgressState(String messageKey, ProgressOption option) {
    this.messageKey = messageKey;
    this.option = option;
  }

  /**
   * Delegates with NONE as the option.
   */
  ProgressState(String messageKey) {
    this(messageKey, ProgressOption.NONE);
  }

  public String getMessageKey() {
    return messageKey;
  }

  public ProgressOption getOption() {
    return option;
  }
}
