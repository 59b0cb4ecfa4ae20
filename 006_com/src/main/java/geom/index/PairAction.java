/*
 * Callback interface that receives two objects at a time.
 */
package geom.index;

public interface PairAction {
    void accept(Object p1, Object p2);
}
