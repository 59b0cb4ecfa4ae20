/*
 * Base for iterators that produce graph elements in batches. Subclasses implement fillBuffer to
 * append the next batch, usually through the collect helpers, and hasNext refills the buffer
 * whenever the cursor has passed its end. The mask set at construction decides what is added for
 * each node or edge: bit 1 adds the node, 2 the edge, 4 its source and target ports, 8 its bend
 * points, 16 node parts, 32 edge ports and 64 node connectors. The backward helpers add the same
 * items in exactly reversed order.
 */
package app.layout3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import app.linked.Edge;
import app.linked.Node3;

abstract class SelectionIterator implements Iterator {

    final Graph graph;
    final int mask;
    ArrayList buffer;
    /**
     * Position in buffer of the next item to return.
     */
    int cursor;

    protected SelectionIterator(Graph graph, int mask) {
        this.graph = graph;
        this.mask = mask;
    }

    /**
     * Iteration ends only when a refill leaves the buffer empty, so fillBuffer must add nothing
     * once its source is exhausted.
     */
    public boolean hasNext() {
        if (this.buffer == null) resetBuffer();
        if (this.cursor > this.buffer.size() - 1) {
            this.cursor = 0;
            this.buffer.clear();
            fillBuffer();
        }
        return (!this.buffer.isEmpty());
    }

    public Object next() {if (hasNext()) return this.buffer.get(this.cursor++);throw new NoSuchElementException(); }

    public void remove() {throw new UnsupportedOperationException(); }

    void resetBuffer() {this.buffer = new ArrayList(); }

    abstract void fillBuffer();

    /**
     * Forward order for one edge: the edge, its source port, its target port, its bends from first
     * to last, then its ports by index.
     */
    void collectEdge(Edge edge) {
        boolean debug = NodeRealizer.debugFlag;
        if ((this.mask & 2) != 0) {this.buffer.add(edge);     }
        EdgeRealizer real = this.graph.getEdgeRealizer(edge);
        if ((this.mask & 4) != 0) {
            this.buffer.add(real.getSourcePort());
            this.buffer.add(real.getTargetPort());
        }
        BendIterator bends;
        if ((this.mask & 8) != 0) {
            bends = real.bends();
            while (bends.hasCurrent()) {
                this.buffer.add(bends.getPoint());
                bends.advance();
                if (debug) return;
            }
        }
        if ((this.mask & 32) != 0) {
            int count = 0;
                for (int num = real.getPortCount(); count < num; ) {
                    this.buffer.add(real.getPort(count));
                    count++;
                    if (debug) {
                        break;
                    }
                }
        }
    }

    /**
     * Forward order for one node: the node, its connectors by index, then its parts by index.
     */
    void collectNode(Node3 node) {
        boolean bool = NodeRealizer.debugFlag;
        if ((this.mask & 0x1) != 0) {this.buffer.add(node); }
        NodeRealizer realizer = this.graph.getNodeRealizer(node);
        int count;
        if ((this.mask & 0x40) != 0) {
            count = 0;
            int connectorCount = realizer.getConnectorCount();
            while (count < connectorCount) {
                    this.buffer.add(realizer.getConnector(count));
                    count++;
                    if (bool) {
                        return;
                    }
            }
        }
        if ((this.mask & 0x10) != 0) {
            count = 0;
            boolean comp = bool;
            int partCount = realizer.getPartCount();
            while (count < partCount) {
                this.buffer.add(realizer.getPart(count));
                count++;
                if (comp) {
                    return;
                }
            }
        }
    }

    /**
     * Reverse of collectEdge: ports from the highest index down, bends from last to first, the
     * target port then the source port, and the edge last.
     */
    void collectEdgeBackward(Edge edge) {
        boolean bln = NodeRealizer.debugFlag;
        EdgeRealizer real = this.graph.getEdgeRealizer(edge);
        endPoints:
        {
            bendPoints:
            {
                if ((this.mask & 32) != 0) {
                    // The test i-- > 0 checks before decrementing, so with 3 ports it visits
                    // indices 2, 1 and 0.
                    for (int i = real.getPortCount(); i-- > 0; ) {
                        this.buffer.add(real.getPort(i));
                        if (bln) {
                            break bendPoints;
                        }
                    }
                }
                if ((this.mask & 8) != 0) {
                    BendIterator bends = real.bends();
                    bends.moveToLast();
                    while (bends.hasCurrent()) {
                        this.buffer.add(bends.getPoint());
                        bends.retreat();
                        if (bln) {
                            break endPoints;
                        }
                    }
                }
            }

            if ((this.mask & 4) != 0) {
                this.buffer.add(real.getTargetPort());
                this.buffer.add(real.getSourcePort());
            }
        }

        if ((this.mask & 2) != 0) {
            this.buffer.add(edge);
        }
    }

    /**
     * Reverse of collectNode: parts from the highest index down, then connectors the same way,
     * then the node itself.
     */
    void collectNodeBackward(Node3 node) {
        boolean debug = NodeRealizer.debugFlag;
        NodeRealizer nodeRealizer = this.graph.getNodeRealizer(node);

        connectors:
        {
            if ((this.mask & 16) != 0) {
                int i = nodeRealizer.getPartCount();
                while (i-- > 0) {
                    this.buffer.add(nodeRealizer.getPart(i));
                    if (debug) {
                        break connectors;
                    }
                }
            }

            if ((this.mask & 64) != 0) {
                int i = nodeRealizer.getConnectorCount();
                while (i-- > 0) {
                    this.buffer.add(nodeRealizer.getConnector(i));
                    if (debug) {
                        return;
                    }
                }
            }
        }

        if ((this.mask & 1) != 0) {
            this.buffer.add(node);
        }
    }

}
