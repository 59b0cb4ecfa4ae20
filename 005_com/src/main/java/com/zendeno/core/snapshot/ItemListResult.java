/*
 * Result that holds a boolean flag with an empty mutable list of class data, or a Throwable passed
 * to NoDataRecord. With the Throwable constructor, entries stays null.
 */
package com.zendeno.core.snapshot;

import com.zendeno.core.model.ClassData;

import java.util.ArrayList;
import java.util.List;

public class ItemListResult extends NoDataRecord {
  private List<ClassData> entries;
  private boolean flag;

  public ItemListResult(boolean flag) {
    this.flag = flag;
    this.entries = new ArrayList<>();
  }

  public ItemListResult(Throwable exception) {
    super(exception);
  }

  public List<ClassData> getEntries() {
    return entries;
  }

  public boolean isFlag() {
    return flag;
  }
}
