/*
 * Gives indexed access to the layers of a layered drawing, and views derived from it.
 */
package app.curve.segment;

public interface SegmentView {
    public int size();

    public LayerInfo get(int index);

    public LayerInfo getAt(byte type, int index);

    public void advance(int count);

    public SegmentView next();
}
