/*
 * Bucket of array object ids that share a checksum and a length. Equality and hash use only those
 * two fields, and ordering puts the largest length-times-count weight first.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.util.collections.ids.IdSet;

class DuplicateGroup implements Comparable {
  int checksum;
  int size;
  IdSet objectIds = new IdSet(1);

  DuplicateGroup(int checksum, int size) {
    this.checksum = checksum;
    this.size = size;
  }

  /**
   * Mutates the object in place and returns itself, so it can serve as a reusable lookup key.
   */
  public DuplicateGroup update(int checksum, int size) {
    this.checksum = checksum;
    this.size = size;
    return this;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o != null && getClass() == o.getClass()) {
      DuplicateGroup duplicateGroup = (DuplicateGroup) o;
      if (checksum != duplicateGroup.checksum) return false;
      return size == duplicateGroup.size;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return 31 * checksum + size;
  }

  public DuplicateGroup() {
  }

  public void addObject(int objectId) {
    objectIds.add(objectId);
  }

  public int compareWeight(DuplicateGroup group) {
    // Length 100 with 3 ids weighs 300 and sorts before length 50 with 4 ids, which weighs 200.
    return group.size * group.objectIds.size() - size * objectIds.size();
  }
  @Override
  public int compareTo(Object o) {
    return compareWeight((DuplicateGroup) o);
  }

}
