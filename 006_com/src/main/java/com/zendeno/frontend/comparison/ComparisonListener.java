/*
 * Callback contract for comparison-state holders: update takes a state code (none or active) and a
 * snapshot loader, and it and close may throw SnapshotException.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.snapshot2.SnapshotLoader;
import com.zendeno.core.snapshot.SnapshotException;

public interface ComparisonListener {

  int STATE_NONE = 0;
  int STATE_ACTIVE = 1;

  void refresh();

  void update(int state, SnapshotLoader snapshotFile) throws SnapshotException;

  void close() throws SnapshotException;

  boolean isOpen();

  int count();
}
