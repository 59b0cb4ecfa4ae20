/*
 * Result that holds either a boolean flag, a list of references with owners, or a Throwable passed
 * to NoDataRecord. Each constructor sets only its own field, so the others stay false or null.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ReferenceWithOwner;

import java.util.List;

public class BooleanListResult extends NoDataRecord {
  private List<ReferenceWithOwner> items;
  private boolean flag;

  public BooleanListResult(boolean flag) {
    this.flag = flag;
  }

  public BooleanListResult(List<ReferenceWithOwner> items) {
    this.items = items;
  }

  public BooleanListResult(Throwable exception) {
    super(exception);
  }

  public boolean isFlag() {
    return flag;
  }

  public List<ReferenceWithOwner> getItems() {
    return items;
  }

}
