/*
 * Holds a value together with two lists, items and extras, which start empty. toString shows only
 * the value, so a null value makes it throw NullPointerException.
 */
package geom.index;

import java.util.ArrayList;

public class Bucket {

    public ArrayList items;
    public ArrayList extras;
    Object value;

    public Bucket(Object value) {
        this.value = value;
        items = new ArrayList();
        extras = new ArrayList();
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return value.toString();
    }
}
