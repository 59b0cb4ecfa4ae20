/*
 * Graph action that sets a wait cursor and passes its work to an ActionWorker thread. Instances
 * start disabled, and by default they run only while a node is selected, because isLongRunning
 * returns false.
 */
package com.zendeno.frontend.view.graph;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

public abstract class BackgroundGraphAction extends GraphAction {

	public BackgroundGraphAction(GraphView graph) {
		super(graph);
		setEnabled(false);
	}

	public BackgroundGraphAction() {
		setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		graph.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	
		new ActionWorker(this).start();
	}

	public boolean isLongRunning() {
		return false;
	}
	
}
