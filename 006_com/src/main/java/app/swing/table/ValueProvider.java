package app.swing.table;

/**
   Interface for objects that provide a value.
*/
public interface ValueProvider {
    /** Gets the value. */
    public Object getValue();
}
