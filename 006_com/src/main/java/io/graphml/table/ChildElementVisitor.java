/*
 * Single-method test over a DOM node that reports through accepts whether the node matches.
 */
package io.graphml.table;

import org.w3c.dom.Node;

interface ChildElementVisitor {
    boolean accepts(Node node);
}
