/*
 * Background thread that runs prepareLayout with the node it was given (null when started by
 * runLayoutAction) and the selection. Unlike LayoutTask it moves no viewpoint, and it then queues
 * a repaint on the event thread.
 */
package com.zendeno.frontend.view.graph;

import app.linked.Node3;

import java.util.LinkedHashSet;

import javax.swing.SwingUtilities;

class SelectionLayoutTask extends Thread {
	
	final Node3 node;
	
	final LinkedHashSet selection;
	
	final BackgroundGraphAction action;
	
	final GraphView view;
	
	SelectionLayoutTask(GraphView view, Node3 node, LinkedHashSet selection, BackgroundGraphAction action) {
		this.view = view;
		this.node = node;
		this.selection = selection;
		this.action = action;
	}
	
	public void run() {
		view.prepareLayout(node, selection, action);

		SwingUtilities.invokeLater(new SelectionFinishTask(this));
	}

}
