/*
 * Sorts node keys so that a key without a cluster set comes before one with a set, and keys with
 * sets sort by ascending set size. Remaining ties fall back to each key's integer in the tie-break
 * store.
 */
package app.bus.router;

import java.util.Comparator;
import java.util.Set;
import app.linked.TypedStore;
import graph.transform.NumberUtil;

class ClusterComparator implements Comparator {
  private final TypedStore clusterSets;
  private final TypedStore tieBreaks;
  private final SingleBusRouter router;

  ClusterComparator(SingleBusRouter router1, TypedStore sets, TypedStore breaks) {
    this.router = router1;
    this.clusterSets = sets;
    this.tieBreaks = breaks;
  }

  public int compare(Object key1, Object key2) {
    int cmp;
    // nodes without a cluster come first, then smaller clusters
    final Set cluster1 = (Set) clusterSets.get(key1);
    final Set cluster2 = (Set) clusterSets.get(key2);

    // When both keys lack a set, the comparison falls through to the tie-break values instead of
    // returning zero.
    if (cluster1 == null && cluster2 == null) {
      cmp = 0;
    } else if (cluster1 == null || cluster2 == null) {
      return (cluster1 == null) ? -1 : 1;
    } else {
      cmp = NumberUtil.compare(cluster1.size(), cluster2.size());
      if (cmp != 0) {
        return cmp;
      }
    }
    return NumberUtil.compare(tieBreaks.getInt(key1), tieBreaks
        .getInt(key2));
  }
}
