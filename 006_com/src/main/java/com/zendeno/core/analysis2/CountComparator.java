/*
 * Orders heap dump set entries by descending instance count and breaks ties by ascending
 * identifier, so sorting is deterministic when counts are equal. ObjectSetQueries uses it to sort
 * duplicate class groups.
 */
package com.zendeno.core.analysis2;

import java.util.Comparator;

class CountComparator implements Comparator {
  final ObjectSetQueries outer;

  CountComparator(ObjectSetQueries outer) {
    this.outer = outer;
  }

  public int compareByCount(com.zendeno.core.comm.response.HeapDumpSetEntry entry1, com.zendeno.core.comm.response.HeapDumpSetEntry entry2) {
    // Entry2 minus entry1 puts larger counts first; for example, counts 5 and 3 give -2.
    int result = entry2.getData().getInstanceCount() - entry1.getData().getInstanceCount();
    if (result == 0) result = entry1.getIdentifier().compareTo(entry2.getIdentifier());
    return result;
  }
  @Override
  public int compare(Object obj1, Object obj2) {
    return compareByCount((com.zendeno.core.comm.response.HeapDumpSetEntry) obj1,
                          (com.zendeno.core.comm.response.HeapDumpSetEntry) obj2);
  }
}
