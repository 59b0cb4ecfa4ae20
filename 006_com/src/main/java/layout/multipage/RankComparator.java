/*
 * Orders objects by integer costs from the ranking, passing the second cost first so the order is
 * reversed; costs are read on each call.
 */
package layout.multipage;

import graph.transform.NumberUtil;

import java.util.Comparator;

class RankComparator implements Comparator
{
  private final ClusterBuilder ranking;

  RankComparator(ClusterBuilder ranking)
  {
    this.ranking = ranking;
  }

  public int compare(Object o1, Object o2)
  {
    int a1 = ranking.getCosts().getInt(o1);
    int a2 = ranking.getCosts().getInt(o2);

    return NumberUtil.compare(a2,a1);
  }
}
