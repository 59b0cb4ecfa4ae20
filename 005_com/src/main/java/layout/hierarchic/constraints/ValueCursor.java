package layout.hierarchic.constraints;

/**
 * Interface defining a value cursor.
 * <br><br>
 * 
 * A value cursor provides set and access methods for associated values.
 *
 */
public interface ValueCursor {
    
    /**
     * Assigns a value.
     * 
     * @param val
     */
    void setValue(int val);
    
    /**
     * @return the current value
     */
    int getValue();
    
    /**
     * @return true if a value can be accessed
     */
    boolean hasValue();
    
}
