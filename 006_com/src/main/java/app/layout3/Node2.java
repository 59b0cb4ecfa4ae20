package app.layout3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The kind of arrow head an {@link EdgeRealizer} draws at one end of its edge (see
 * setSourceArrow/setTargetArrow). Each kind has a name, a type code, the length by which the
 * edge line is shortened in front of it and its half width at line width 1. The built-in kinds
 * are shared constants; NONE draws nothing and takes no room.
 */
public class Node2 {

    /** Type code of kinds that are none of the built-in ones. */
    public static final byte TYPE_CUSTOM = 0;

    private static final List kinds = new ArrayList();

    public static final Node2 NONE = new Node2("none", 1, 0.0, 0.0);
    public static final Node2 STANDARD = new Node2("standard", 2, 10.0, 6.0);
    public static final Node2 DELTA = new Node2("delta", 3, 10.0, 5.0);
    public static final Node2 WHITE_DELTA = new Node2("white_delta", 4, 10.0, 5.0);
    public static final Node2 SHORT = new Node2("short", 5, 6.0, 4.0);
    public static final Node2 DIAMOND = new Node2("diamond", 6, 16.0, 5.0);
    public static final Node2 WHITE_DIAMOND = new Node2("white_diamond", 7, 16.0, 5.0);
    public static final Node2 PLAIN = new Node2("plain", 8, 10.0, 5.0);
    public static final Node2 CONCAVE = new Node2("concave", 9, 10.0, 5.0);
    public static final Node2 CONVEX = new Node2("convex", 10, 10.0, 5.0);
    public static final Node2 CIRCLE = new Node2("circle", 11, 10.0, 5.0);
    public static final Node2 TRANSPARENT_CIRCLE = new Node2("transparent_circle", 12, 10.0, 5.0);
    public static final Node2 DASH = new Node2("dash", 13, 1.0, 5.0);
    public static final Node2 SKEWED_DASH = new Node2("skewed_dash", 14, 1.0, 5.0);
    public static final Node2 T_SHAPE = new Node2("t_shape", 15, 1.0, 5.0);
    public static final Node2 CROWS_FOOT_ONE_OPTIONAL = new Node2("crows_foot_one_optional", 16, 16.0, 6.0);
    public static final Node2 CROWS_FOOT_MANY_OPTIONAL = new Node2("crows_foot_many_optional", 17, 16.0, 6.0);
    public static final Node2 CROWS_FOOT_ONE_MANDATORY = new Node2("crows_foot_one_mandatory", 18, 16.0, 6.0);
    public static final Node2 CROWS_FOOT_MANY_MANDATORY = new Node2("crows_foot_many_mandatory", 19, 16.0, 6.0);
    public static final Node2 CROWS_FOOT_ONE = new Node2("crows_foot_one", 20, 12.0, 6.0);
    public static final Node2 CROWS_FOOT_MANY = new Node2("crows_foot_many", 21, 12.0, 6.0);
    public static final Node2 CROWS_FOOT_OPTIONAL = new Node2("crows_foot_optional", 22, 12.0, 6.0);

    private final String name;
    private final byte type;
    private final double length;
    private final double width;

    private Node2(String name, int type, double length, double width) {
        this.name = name;
        this.type = (byte) type;
        this.length = length;
        this.width = width;
        kinds.add(this);
    }

    /**
     * The kind with that name, or null when there is none.
     */
    public static Node2 forName(String name) {
        for (Iterator it = kinds.iterator(); it.hasNext();) {
            Node2 kind = (Node2) it.next();
            if (kind.name.equals(name)) {
                return kind;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    /** How far the edge line stops in front of the end point, so the head fits there. */
    public double getLength() {
        return length;
    }

    /** Half the head's width at line width 1; it grows with the line width. */
    public double getWidth() {
        return width;
    }

    public String toString() {
        return name;
    }
}
