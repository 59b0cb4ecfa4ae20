/*
 * Orders entries by descending total object count with no tie-breaker, so equal counts keep their
 * prior order under the stable Collections.sort. groupByClassLoader uses it.
 */
package com.zendeno.core.analysis2;

import java.util.Comparator;

class SizeComparator implements Comparator {
  final ObjectSetQueries outer;

  SizeComparator(ObjectSetQueries outer) {
    this.outer = outer;
  }

  public int compareBySize(com.zendeno.core.comm.response.HeapDumpSetEntry entry1, com.zendeno.core.comm.response.HeapDumpSetEntry entry2) {
    // For example, totals 10 and 4 give -6, which places 10 first.
    return entry2.getData().getTotalObjectCount() - entry1.getData().getTotalObjectCount();
  }
  @Override
  public int compare(Object obj1, Object obj2) {
    return compareBySize((com.zendeno.core.comm.response.HeapDumpSetEntry) obj1,
                         (com.zendeno.core.comm.response.HeapDumpSetEntry) obj2);
  }
}
