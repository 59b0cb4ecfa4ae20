package com.zendeno.core.analysis2;

/**
 * For creating labels for the descriptions in the result table
 */
public class ObjectLabeler
{
  /**
   * Get a bucket label for an object.
   *
   * @param object the object
   * @return the label
   */
  public String label(Object object)
  {
      // Fails with NullPointerException for a null key. Keys from add are never null in the shown
      // callers.
      return object.toString();
  }
}
