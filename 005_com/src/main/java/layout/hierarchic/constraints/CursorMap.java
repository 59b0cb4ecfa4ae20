package layout.hierarchic.constraints;

/**
 * Key value mapper providing value cursors.
 * <br><br>
 * 
 * This map does not store values.
 *
 */
public class CursorMap implements app.graph.NodePredicate {

    private app.graph.NodePredicate del;
    private app.graph.ValueMapper mp;
    
    /**
     * Every get returns this same cursor repointed at the key, so an earlier cursor follows the
     * latest get.
     */
    private CursorImpl cursor = new CursorImpl();

    /**
     * Instantiates and initalizes this.
     * 
     * @param map
     */
    public CursorMap(app.graph.Config map) {
        // The same map serves for reading and writing.
        this(map, map);
    }

    /**
     * Instantiates and initalizes this.
     * 
     * @param map
     */
    public CursorMap(final app.graph.NodeMarks map) {
        this(map, map);
    }

    /**
     * Instantiates and initalizes this.
     * 
     * @param map
     */
    public CursorMap(final app.graph.EdgeMarks map) {
        this(map, map);
    }

    /**
     * Instantiates and initalizes this.
     * 
     * @param mp
     * @param del
     */
    public CursorMap(app.graph.ValueMapper mp, app.graph.NodePredicate del) {
        super();

        this.del = del;
        this.mp = mp;
    }

    public Object get(Object arg0) {
        cursor.value = arg0;
        return cursor;
    }

    /**
     * Scalar getters always return false or 0; values are reached only through the cursor.
     */
    public boolean getBool(Object arg0) {
        return false;
    }

    public double getDouble(Object key) {
        return 0;
    }
    
    public int getInt(Object key) {
        return 0;
    }
    
final class CursorImpl implements ValueCursor {
    
    Object value;

    public int getValue() {
        // Reads go through del and writes through mp. Without a key or that delegate, the call
        // throws IllegalStateException.
        if (value == null || del == null) throw new IllegalStateException();
        return CursorMap.this.del.getInt(value);
    }

    public boolean hasValue() {
        return value != null && del != null;
    }

    public void setValue(int xval) {
        if (value == null || mp == null) throw new IllegalStateException();
        CursorMap.this.mp.setInt(value, xval);
        
    }
    }
}
