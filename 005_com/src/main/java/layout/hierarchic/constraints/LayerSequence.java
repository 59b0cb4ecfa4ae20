package layout.hierarchic.constraints;

/**
 * A sequence of layers.
 */
public interface LayerSequence {
    /**
     * Valid arguments for layerAt are 0 to size() - 1.
     */
    int size();

    /**
     * Returns the layer with the specified <code>index</code>.
     */
    Layer layerAt(int index);

    /**
     * Creates a new layer.
     *
     * @param kind  the kind of the new layer.
     * @param index the index of the new layer.
     * @return The layer that represents the newly created layer.
     */
    Layer createLayer(byte kind, int index);

    /**
     * n is a capacity request only; it does not by itself create any layers.
     */
    void reserve(int n);

    LayerSequence copy();
}
