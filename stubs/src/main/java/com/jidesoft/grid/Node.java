// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

/** A node in a tree of rows: it knows its parent and its siblings. */
public interface Node {
    Expandable getParent();

    void setParent(Expandable parent);

    Node getNextSibling();

    Node getPreviousSibling();

    int getLevel();
}
