package com.welneria.obf.editor;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Shows the graph element structure in a tree.
 */
public class TreePanel implements HandleHost {
	private Diagram diagram;
	private DiagramTreeModel model;
    protected JTree tree = new JTree();

	public TreePanel(Diagram diagram) {
		this.diagram = diagram;
		model = new DiagramTreeModel(this.diagram);
		tree.setModel(model);
		tree.setRootVisible(false);
        tree.expandPath( new TreePath(model.getRoot()) );
		// The panel registers itself with the diagram, so diagram changes reach refresh through
		// repaintRegion.
		this.diagram.addListener(this);
	}

	/**
	 * @return the tree control managed by this panel
	 */
	public JTree getTree() {
		return tree;
	}

	/**
	 * @return the associated Diagram
	 */
	public Diagram getDiagram() {
		return diagram;
	}

	public void refresh() {
		model.reload();
		tree.repaint();
	}

	public Frame getFrame() {
		return null;
	}

    public Component getComponent() {
        return tree;
    }

	/**
	 * Any repaint request reloads the whole tree, whatever the region.
	 */
	public void repaintRegion(double x, double y, double w, double h) {
		refresh();
	}
}
