package com.zendeno.core.analysis2;

/**
 * Subroutine of ReferenceAnalyzer.
 *
 * Creates labels for the self-reference counts in the result table.
 */
class SelfReferenceLabeler extends ObjectLabeler
{
  final ReferenceAnalyzer this$0;

  SelfReferenceLabeler(ReferenceAnalyzer this$0)
  {
    this.this$0 = this$0;
  }

  /**
   * Create a label for the self-reference count.
   *
   * @param count the self-reference count
   * @return the label
   */
  public String describeCount(Integer count)
  {
    int cnt = count.intValue();

    // The singular form is used only for exactly 1, for example "1 self-referencing field" and "3
    // self-referencing fields".
    return cnt + " self-referencing field" + (cnt == 1 ? "" : "s");
  }

  /**
   * Get the bucket label for an object.
   *
   * @param o the object
   * @return the label
   */
  @Override
  public String label(Object o)
  {
    return describeCount((Integer)o);
  }
}
