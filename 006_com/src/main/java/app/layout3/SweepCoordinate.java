/*
 * Wraps one coordinate so instances order by it through NumberUtil.compare; the private
 * constructor lets only this class create them.
 */
package app.layout3;

import graph.transform.NumberUtil;

class SweepCoordinate implements Comparable
  {
    double coordinate;

    private SweepCoordinate(double coordinate)
      {
        this.coordinate = coordinate;
      }

    public int compareTo(Object object)
      {
        SweepCoordinate sc = (SweepCoordinate) object;

        return NumberUtil.compare(this.coordinate, sc.coordinate);
      }
  }
