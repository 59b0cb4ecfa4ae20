package app.layout.align;

import app.linked.ChainList;

  /**
   * Helper class holding up to four lists, one for each direction
   * (primary, secondary, tertiary, quaternary), which can be combined into one list.
   */
  class SideBucketUnion {
    /**
     * The lists start as null and only those that are set contribute to combined().
     */
    ChainList primary, secondary, tertiary, quaternary;
    SideBucketUnion() {
      primary = secondary = tertiary = quaternary = null;
    }
    /**
     * Returns a new list in the order primary, secondary, tertiary, quaternary; with no lists set
     * it is empty.
     */
    public ChainList combined() {
        ChainList all =  new ChainList();
        if (primary != null) all.addAll(primary);
        if (secondary != null) all.addAll(secondary);
        if (tertiary != null) all.addAll(tertiary);
        if (quaternary != null) all.addAll(quaternary);
        return all;
    }
  }
