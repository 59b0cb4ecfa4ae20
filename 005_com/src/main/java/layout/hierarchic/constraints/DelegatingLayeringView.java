/*
 * Wraps another LayeringView and passes every query and addEdge call straight to it. The only
 * state it keeps itself is a lazily created array of four Buffer slots, which is never handed to
 * the delegate.
 */
package layout.hierarchic.constraints;

import app.graph.Cell;
import app.graph.Edge;
import app.graph.EdgeList;
import app.util.Buffer;

class DelegatingLayeringView implements LayeringView {

    private LayeringView delegate;
    private Buffer[] buffers;

    public DelegatingLayeringView(LayeringView delegate) {
        this.delegate = delegate;
    }

    /**
     * Creates the four-slot array on the first call and returns that same array on later calls, so
     * all callers share it and may fill its entries. The slots start out as null.
     */
    public Buffer[] getBuffers() {
        if (buffers == null) {
            buffers = new Buffer[4];
        }
        return buffers;
    }

    public void addEdge(Edge e) {
        delegate.addEdge(e);
    }

    public Cell getNodes() {
        return delegate.getNodes();
    }

    public TextMetrics getTailNode(int idx) {
        return delegate.getTailNode(idx);
    }

    public double getCost(int idx) {
        return delegate.getCost(idx);
    }

    public EdgeList getLayers() {
        return delegate.getLayers();
    }

    public TextMetrics getHeadNode(int idx) {
        return delegate.getHeadNode(idx);
    }

    public double getWeight(int idx) {
        return delegate.getWeight(idx);
    }

    public TextMetrics getSourceNode(int idx) {
        return delegate.getSourceNode(idx);
    }

    public double getPriority(int idx) {
        return delegate.getPriority(idx);
    }

    public int getLayerIndex(int idx) {
        return delegate.getLayerIndex(idx);
    }

}
