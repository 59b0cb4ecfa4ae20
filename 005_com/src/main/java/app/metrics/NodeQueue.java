/*
 * Contract for a node queue that is polled one node at a time and fed through insertions that take
 * an offset.
 */
package app.metrics;

import app.graph.Node2;

interface NodeQueue {
    Node2 poll();

    boolean isEmpty();

    void clear();

    void push(Node2 node, int offset);

    void enqueue(Node2 node, int offset);
}
