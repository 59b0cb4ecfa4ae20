/*
 * Background thread that runs prepareLayout around one anchor node, then moves the viewpoint so
 * that node keeps its place on screen, and finally queues a repaint on the event thread.
 */
package com.zendeno.frontend.view.graph;

import app.linked.Node3;
import app.layout3.Graph;

import java.util.LinkedHashSet;

import javax.swing.SwingUtilities;

class LayoutTask extends Thread {
	
	final Node3 node;
	
	final LinkedHashSet selection;
	
	final BackgroundGraphAction action;
	
	final Graph graphModel;
	
	final double offsetX;
	
	final double offsetY;
	
	final GraphView view;
	
	LayoutTask(GraphView view, Node3 node, LinkedHashSet selection, BackgroundGraphAction action,
			Graph graphModel, double offsetX, double offsetY) {
		this.view = view;
		this.node = node;
		this.selection = selection;
		this.action = action;
		this.graphModel = graphModel;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	// not in EDT
	public void run() {
		view.prepareLayout(node, selection, action);
		
		// The offsets were measured the same way before the layout, and the viewpoint moves by the
		// difference: a node measuring 160 against an offset of 100 moves the viewpoint x by 60.
		// If prepareLayout removed the node, no shift happens.
		if (graphModel.contains(node)) {
			double oldX = view.canvas.toViewX(graphModel.getNodeX(node)) / view.canvas.getZoom();
			double oldY = view.canvas.toViewY(graphModel.getNodeY(node)) / view.canvas.getZoom();
			view.canvas.setViewPoint((int) (view.canvas.getViewPoint().getX() + oldX - offsetX), (int) (view.canvas.getViewPoint().getY() + oldY - offsetY));
		}
		SwingUtilities.invokeLater(new LayoutFinishTask(this));
	}

}
