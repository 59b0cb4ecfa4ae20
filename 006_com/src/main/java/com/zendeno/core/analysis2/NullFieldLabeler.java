package com.zendeno.core.analysis2;

import com.zendeno.core.model.HeapFieldDescriptor;

/**
 * Subroutine of NullFieldAnalyzer.
 *
 * Creates labels for the fields in the result table.
 */
class NullFieldLabeler extends ObjectLabeler
{
  /**
   * the analyzer this labeler belongs to
   */
  final NullFieldAnalyzer this$0;

  NullFieldLabeler(NullFieldAnalyzer this$0)
  {
    super();
    // Held only to tie the labeler to its analyzer. label never reads it.
    this.this$0 = this$0;
  }

  /**
   * Produces a string like:
   *   57% null values in field errorMessage of SomeExceptionClass
   *
   * @param fieldDescriptor the field
   * @return the descriptive label
   */
  public String nullDescription(HeapFieldDescriptor fieldDescriptor)
  {
    // getHitPercent is an integer percentage, so the label shows a whole number such as "57%".
    return fieldDescriptor.getHitPercent() + "% null values in field " +
        fieldDescriptor.getName() + " of " +
        fieldDescriptor.getDefiningClass().getClassName();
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
    return nullDescription((HeapFieldDescriptor)o);
  }
}
