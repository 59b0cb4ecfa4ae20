package app.layout.align;

import app.transform.KeyMapper;

  /**
   * KeyMapper that maps a key to the value stored for it in the saved
   * group layouter mapping of a RecursiveGroupLayouter.
   */
  class KeyLookupMapper extends KeyMapper {
    private final RecursiveGroupLayouter owner;
    KeyLookupMapper(RecursiveGroupLayouter recursiveGroupLayouter) {
      owner = recursiveGroupLayouter;
    }
    public Object mapKey(Object key) {
      // Each call reads the owner's current saved mapping, so later changes to it are seen.
      return RecursiveGroupLayouter.getSavedGroupLayouter(owner).get(key);
    }
  }
