/*
 * Orders any objects by the case-sensitive lexicographic order of their toString values.
 */
package app.tree;

import java.util.Comparator;

class ToStringComparator
   implements Comparator
{
   public int compare(Object o1, Object o2)
   {
      return o1.toString().compareTo(o2.toString());
   }
}
