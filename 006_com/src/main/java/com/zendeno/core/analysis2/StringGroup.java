/*
 * Bucket key and member set for candidate duplicate strings. Two groups are equal when checksum,
 * length and offset all match, and hashCode combines the same three, so one mutable instance can
 * act as a lookup key through reset. In DuplicateStringsInspection the offset field receives the
 * value readValue returns. compareTo orders by length times member count, descending: length 10
 * with 5 members (50) sorts before length 40 with 1 member (40).
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.util.collections.ids.IdSet;

class StringGroup implements Comparable {
    int checksum;
    int length;
    int offset;
    IdSet members = new IdSet(1);

    public StringGroup() {}

    StringGroup(int checksum, int length, int offset) {
        this.checksum = checksum;
        this.length = length;
        this.offset = offset;
    }

    public StringGroup reset(int checksum, int length, int offset) {
        this.checksum = checksum;
        this.length = length;
        this.offset = offset;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if ((o == null) || (getClass() != o.getClass())) { return false; }

        StringGroup that = (StringGroup) o;

        if (checksum != that.checksum) { return false; }
        if (length != that.length) { return false; }
        if (offset != that.offset) { return false; }

        return true;
    }

    @Override
    public int hashCode() {
        int result = checksum;
        result = 31 * result + length;
        result = 31 * result + offset;
        return result;
    }

    public void addIndex(int strIndex) {
        members.add(strIndex);
    }

    public int compareWastedBytes(StringGroup other) {
        return other.length * other.members.size() - length * members.size();
    }

    @Override
    public int compareTo(Object o) {
        return compareWastedBytes((StringGroup) o);
    }
}
