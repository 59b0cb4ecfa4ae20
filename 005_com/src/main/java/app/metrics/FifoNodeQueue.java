/*
 * Implements NodeQueue over a single NodeStack, adding with add and draining with pop. The offset
 * argument is ignored, so push and enqueue behave the same.
 */
package app.metrics;

import app.graph.Node2;
import app.graph.NodeStack;

class FifoNodeQueue implements NodeQueue {
    private NodeStack nodes = new NodeStack();

    public FifoNodeQueue() {
    }

    /**
     * Returns null rather than throwing when empty.
     */
    public Node2 poll() {
        return (!nodes.isEmpty()) ? nodes.pop() : null;
    }

    public void push(Node2 node, int offset) {
        nodes.add(node);
    }

    public void enqueue(Node2 node, int offset) {
        nodes.add(node);
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public void clear() {
        nodes.clear();
    }
}
