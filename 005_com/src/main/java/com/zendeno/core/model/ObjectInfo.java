/*
 * Holds a reference type, id, size and depth, and turns them into a display label through the
 * type's describe method. Values are set together through set or copyFrom. A label built with a
 * class descriptor provider is cached, while one built without a provider, as toString does, is
 * rebuilt on each call. equals compares all four values, whereas matches ignores size.
 */
package com.zendeno.core.model;

import com.zendeno.core.response.failure.Describable;
import com.zendeno.core.base.FormatOptions;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.core.snapshot.SnapshotLookup;

public class ObjectInfo
        implements Describable {

    private ReferenceType type;
    protected long id;
    private long size;
    private int depth;
    /**
     * Stays null until a label is built with a non-null provider; set does not clear it.
     */
    private Label cachedName;

    public ObjectInfo set(ReferenceType type, long id, long size, int depth) {
        this.type = type;
        this.id = id;
        this.depth = depth;
        this.size = size;
        return this;
    }


    public ObjectInfo copyFrom(ObjectInfo other) {
        // getEstimatedSize returns id and getRetainedSize returns size, so this copies type, id,
        // size and depth field for field.
        return set(other.getRenderer(), other.getEstimatedSize(), other.getRetainedSize(), other.getDepth());
    }

    @Override
    public ReferenceType getRenderer() {
        return type;
    }

    @Override
    public long getEstimatedSize() {
        return id;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public long getRetainedSize() {
        return size;
    }

    public boolean isTruncated() {
        // Both flags delegate to the type, so they need a non-null type from set.
        return getRenderer().isClassLevel();
    }

    public boolean hasDetail() {
        return getRenderer().isGcRoot();
    }

    @Override
    public Label getNameWithStyle(ClassDescProvider classDescProvider, SnapshotLookup snapshotLookup, FormatOptions nameFormatOptions) {
        if (cachedName == null) {
            Label name = type.describe(id, size, depth, classDescProvider, snapshotLookup, nameFormatOptions);
            // Labels built without a provider are returned but not kept, so a later call with a
            // provider can still cache a full label.
            if (classDescProvider != null) {
                cachedName = name;
            } else {
                return name;
            }
        }

        return cachedName;
    }


    @Override
    public String toString() {
        return getNameWithStyle(null, null, null).getText();
    }

    public boolean matches(ObjectInfo other) {
        // Only class-linked types can match, and size is ignored here, unlike in equals.
        return (type.isClassLinked()) && (type == other.type) && (id == other.id) && (depth == other.depth);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        ObjectInfo that = (ObjectInfo) o;

        if (id != that.id) {
            return false;
        }
        if (size != that.size) {
            return false;
        }
        if (depth != that.depth) {
            return false;
        }
        if (type != that.type) {
            return false;
        }

        return true;
    }


    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Folds the high and low halves of the long together: an id of 1L<<32 gives 0x100000001,
        // which casts to 1.
        result = 31 * result + (int) (id ^ id >>> 32);
        result = 31 * result + (int) (size ^ size >>> 32);
        result = 31 * result + depth;
        return result;
    }
}
