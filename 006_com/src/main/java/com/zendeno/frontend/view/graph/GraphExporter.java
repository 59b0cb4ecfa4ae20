/*
 * Export view for a graph. It renders the graph to an image file next to the export target, writes
 * an image tag sized to that render, and then lets the graph append extra content. Nodes that the
 * base class loads are also forwarded to the graph.
 */
package com.zendeno.frontend.view.graph;

import com.welneria.framework.image.ExportUtils;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.SectionContainer;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class GraphExporter extends ExportView {

	private GraphView graph;
	
	public GraphExporter(SectionContainer parent, GraphView graph, String name) {
		super(parent);
		this.graph = graph;
		setPanelName(name);
	}

	protected void addHtmlItems(List allNodes) {
		super.addHtmlItems(allNodes);
		graph.onNodesLoaded(allNodes);
	}
	
	protected boolean writeContent(PrintWriter out, File file) {
	
		String filename = ExportUtils.createImageName("graph", file);
		try {
			Dimension size = graph.renderToFile(ExportUtils.getImageFile(file, filename));
			ExportUtils.writeImageTag(out, filename, (int) size.getWidth(), (int) size.getHeight(), false);
		} catch (IOException e) {
			e.printStackTrace();
		}

		graph.writeExtra(out, file);
		return true;
	}
	
}
