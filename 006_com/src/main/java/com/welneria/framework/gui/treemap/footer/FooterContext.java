package com.welneria.framework.gui.treemap.footer;

import com.welneria.framework.gui.treemap.TreeMapComponent;

import javax.swing.event.ChangeListener;

/**
 * What a footer below a tree map is attached to: the tree map, and its change notification (the
 * shown root or the shown levels changed).
 */
public interface FooterContext {
    TreeMapComponent getTree();

    void addChangeListener(ChangeListener listener);
}
