package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.ObjectSet;
import com.zendeno.core.model.HeapFieldDescriptor;

import java.util.Comparator;
import java.util.Map;

/**
 * Subroutine of NullFieldAnalyzer.
 *
 * Compares map entries of the result table for sorting them according to
 * the percentage of field hits.
 */
class NullFieldComparator implements Comparator
{
  /**
   * the analyzer this comparator belongs to
   */
  final NullFieldAnalyzer this$0;

  NullFieldComparator(NullFieldAnalyzer this$0)
  {
    super();
    this.this$0 = this$0;
  }

  /**
   * Compares two Map entries for sorting them
   */
  public int compareEntries(Map.Entry entry1, Map.Entry entry2)
  {
    HeapFieldDescriptor fieldReader1 = (HeapFieldDescriptor)entry1.getKey();
    HeapFieldDescriptor fieldReader2 = (HeapFieldDescriptor)entry2.getKey();

    // Operands are reversed so that higher percentages sort first. Percentages lie in 0..100, so
    // the subtraction cannot overflow.
    int result = fieldReader2.getHitPercent() - fieldReader1.getHitPercent();
    // For equal percentages, the field with more instances comes first. Entries still tied keep
    // their relative order, because Collections.sort is stable.
    if (result == 0)
    {
      // equal percentages are ordered by instance count
      result = ((ObjectSet)entry2.getValue()).getInstanceCount() -
          ((ObjectSet)entry1.getValue()).getInstanceCount();
    }

    return result;
  }

  /**
   * The comparator just converts the two objects into Map entries and
   * compares them.
   */
  @Override
  public int compare(Object object1, Object object2)
  {
    // the entries map a HeapFieldDescriptor to an ObjectSet
    Map.Entry e1 = (Map.Entry)object1;
    // Both arguments must be Map.Entry objects with HeapFieldDescriptor keys and ObjectSet values.
    // Anything else fails with ClassCastException.
    Map.Entry e2 = (Map.Entry)object2;

    return compareEntries(e1, e2);
  }
}
