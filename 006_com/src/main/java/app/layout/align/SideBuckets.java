package app.layout.align;

import app.linked.ChainList;

  /**
   * Helper class holding four lists, one for each direction
   * (primary, secondary, tertiary, quaternary).
   */
  class SideBuckets {
    /**
     * All four lists are created empty, so callers never get null.
     */
    ChainList primary, secondary, tertiary, quaternary;
    SideBuckets() {
      primary = new ChainList();
      secondary = new ChainList();
      tertiary = new ChainList();
      quaternary = new ChainList();
    }
  }
