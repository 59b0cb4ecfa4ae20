/*
 * Mutable key that pairs an InterestKeyType with a time; equals and hashCode use both fields. set
 * reassigns both fields and returns the same instance. Changing a key while it sits in a hash set
 * or map breaks lookups.
 */
package com.zendeno.frontend.locking;

public class InterestKey
{
    private InterestKeyType kind;
    private long time;

    public InterestKey()
    {
    }

    public InterestKey(InterestKeyType kind, long time)
    {
        this.kind = kind;
        this.time = time;
    }

    public InterestKeyType getKind()
    {
        return kind;
    }

    public long getTime()
    {
        return time;
    }

    public InterestKey set(InterestKeyType kind, long time)
    {
        this.kind = kind;
        this.time = time;
        return this;
    }

    @Override public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        InterestKey that = (InterestKey)o;

        if (time != that.time)
            return false;
        if (kind != that.kind)
            return false;

        return true;
    }

    @Override public int hashCode()
    {
        // kind must be set before hashing; the no-argument constructor leaves it null.
        int result = kind.hashCode();
        result = 31 * result + (int)(time ^ (time >>> 32));
        return result;
    }
}
