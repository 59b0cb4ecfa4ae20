/*
 * Declares the operations for layer constraints, which tie two objects to the same layer, to
 * different layers or to one layer before another, or fix a single object; each returns an
 * IndexHolder, and constraints can be cleared or removed one at a time.
 */
package layout.hierarchic.constraints;

public interface LayerConstraintFactory {
    /**
     * Set once, when the interface is initialized, from createMementoKey; the value is a fixed
     * string constant, so every use sees the same key.
     */
    static final Object MEMENTO_KEY = createMementoKey();

    static Object createMementoKey() {
        return "y.layout.hierarchic.incremental.LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
    }

    Object memento();

    void clear();

    IndexHolder sameLayer(Object o1, Object o2);

    /**
     * The offset and range overloads add integer bounds to the basic same-layer and
     * different-layer pair.
     */
    IndexHolder sameLayerOffset(Object o1, Object o2, int offset);

    IndexHolder sameLayerRange(Object o1, Object o2, int start, int end);

    IndexHolder differentLayer(Object o1, Object o2);

    IndexHolder differentLayerOffset(Object o1, Object o2, int offset);

    IndexHolder differentLayerRange(Object o1, Object o2, int offset, int range);

    IndexHolder layerBefore(Object o1, Object o2);

    IndexHolder fixLayer(Object o1);

    IndexHolder unfixLayer(Object o1);

    void removeConstraint(Object item);
}
