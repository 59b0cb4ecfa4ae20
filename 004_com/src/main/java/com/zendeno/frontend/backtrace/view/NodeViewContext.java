/*
 * Lets components such as ButtonPanel reach the shown node, frontend, node model and display
 * settings.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplaySettings;
import com.zendeno.frontend.views.analysis.backtrace.nodes.AnalysisView;
import com.zendeno.frontend.actions3.NodeModel;

public interface NodeViewContext {
	AnalysisView getNode();
	MainWindow getFrontend();
	NodeModel getNodeModel();
	DisplaySettings getSettings();
}
