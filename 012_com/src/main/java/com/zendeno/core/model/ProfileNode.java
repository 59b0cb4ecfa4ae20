package com.zendeno.core.model;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * This class represents a drawing entry with a bookmark type, an index and an optional name.
 *
 */
public class ProfileNode implements Comparable, Streamable {

    /**
     * RED_COLOR and RED_ALT_COLOR have equal values.
     */
    static final Color PURPLE_COLOR = new Color(128, 0, 128);
    static final Color TEAL_COLOR = new Color(0, 128, 128);
    static final Color RED_COLOR = new Color(255, 0, 0);
    static final Color RED_ALT_COLOR = new Color(255, 0x00, 0);
    static final Color BLUE_COLOR = new Color(64, 64, 255);

    /**
     * A stroke two pixels wide with two-pixel dashes and gaps.
     */
    static final BasicStroke DASHED_STROKE = new BasicStroke(2, 0, 0, 10, new float[] { 2, 2 }, 0);
    static final BasicStroke SOLID_STROKE = new BasicStroke(2);

    private BookmarkType type;
    private int index;
    private String name;

    /**
     * Constructs a new drawable entry
     * @param type A bookmark type
     * @param index An index in the list of entries
     * @param name A name of the node that differs from the standard bookmark type name, can be null
     */
    public ProfileNode(BookmarkType type, int index, String name) {
        this.type = type;
        this.index = index;
        this.name = name;
    }

    /**
     * Constructs a new drawable entry
     * @param type A bookmark type
     * @param index An index in the list of entries
     */
    public ProfileNode(BookmarkType type, int index) {
        this(type, index, null);
    }

    /**
     * Constructs a new empty drawable entry that needs to filled with data from a stream
     */
    public ProfileNode() {
    }

    /**
     * Gets the bookmark type
     * @return A bookmark type
     */
    public BookmarkType getType() {
        return type;
    }

    /**
     * Gets the index of this entry
     * @return An index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Sets the name of this drawable entry
     * @param name A name or null
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the name of this drawable entry. If the name is not explicitly set through {@link #setName(String)}
     * a default name for the bookmark type will be returned.
     * @return A name
     */
    public String getName() {
        if (name != null) {
            return name;
        }
        return type.getLabel();
    }

    /**
     * Gets the color of this drawable entry, as given by its bookmark type.
     * @return A Color object
     */
    public Color getColor() {
        return type.getColor();
    }

    /**
     * Gets the stroke to be used when drawing the entry
     * @return A stroke object
     */
    public BasicStroke getStroke() {
        return type.getStroke();
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return getName();
    }

    /**
     * Compares two drawable entries according to their index
     * @param node Another drawable entry, not null
     * @return A value needed for sorting entries
     */
    public int compareIndex(ProfileNode node) {
        // Subtraction can overflow when the indices are far apart in sign, for example near
        // Integer.MIN_VALUE and MAX_VALUE, and then gives the wrong order.
        return index - node.index;
    }


    /**
     * Compares this drawable entry with another one according to their values
     * @param obj Another drawable entry
     * @return True if the objects are considered equal
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ProfileNode)) {
            return false;
        }
        ProfileNode node = (ProfileNode) obj;
        // Equality includes the name, but compareTo looks only at the index, so ordering is not
        // consistent with equals.
        return type == node.type && index == node.index && (name == null ? node.name == null : name.equals(node.name));
    }

    /**
     * Gets a hash code of this drawable entry
     * @return A hash code integer
     */
    public int hashCode() {
        // The name is left out of the hash, which stays valid because equal objects have equal
        // type and index.
        return type.hashCode() ^ index;
    }

    /**
     * {@inheritDoc}
     */
    public void readFrom(DataReader in) throws IOException {
        // Stream entries are always API bookmarks, and the index is the stream's long divided by
        // 10000, so for example 52000 becomes 5.
        type = BookmarkType.API;
        index = (int)(in.readLong() / 10000);
        // Unlike readFields, an empty name is kept here as an empty string instead of being turned
        // into null.
        name = in.readUTF();
    }


    /**
     * {@inheritDoc}
     */
    public void writeTo(DataWriter out) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the type ID, the index and the name; an empty name is read as null.
     */
    public void readFields(DataInput in, int flags) throws IOException {
        // This format differs from readFrom(DataReader) and is the one matched by writeFields.
        type = BookmarkType.fromId(in.readInt());
        index = in.readInt();
        name = in.readUTF();
        if (name.length() == 0) {
            name = null;
        }
    }

    /**
     * Writes the type ID, the index and the name; a null name is written as an empty string.
     */
    public void writeFields(DataOutput out) throws IOException {
        out.writeInt(type.getId());
        out.writeInt(index);
        // A null name goes out as "", which readFields turns back into null, so the two
        // round-trip.
        out.writeUTF(name == null ? "" : name);
    }

    public int compareTo(Object o) {
        return compareIndex((ProfileNode) o);
    }
}
