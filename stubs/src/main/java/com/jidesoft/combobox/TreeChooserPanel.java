// Stand-in for the commercial JIDE class of this name (com.jidesoft.combobox), written only with the members this project calls.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Popup panel with a tree; clicking a node makes its path the selected object. */
public class TreeChooserPanel extends PopupPanel {
    private final JTree tree;

    public TreeChooserPanel(TreeModel model) {
        tree = createTree(model);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path != null && tree.getModel().isLeaf(path.getLastPathComponent())) {
                    setSelectedObject(path);
                }
            }
        });
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    protected JTree createTree(TreeModel model) {
        return new JTree(model);
    }

    public JTree getTree() {
        return tree;
    }
}
