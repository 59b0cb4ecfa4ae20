package com.zendeno.frontend.E.A.actions;

import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.window.view.TableContext;
import com.zendeno.frontend.window.BaseWindow;
import com.sylanex.html.HtmlEscaper;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class GraphExporter<F extends BaseWindow> extends SelectionView<F> {
	private GraphPanel<?> graphView;

	public GraphExporter(TableContext<F> tableContext, GraphPanel<?> graphView, String title) {
		super(tableContext);
		this.graphView = graphView;
		
		setHeading(title);
	}

	@Override
	protected void applyNodes(List<SelectableItem> nodes) {
		super.applyNodes(nodes);
		// Export properties are passed to the graph view as well as the base view so both include
		// them.
		graphView.addExportProperties(nodes);
	}
	
	@Override
	protected boolean writeGraph(PrintWriter pout, File tmpDir) {
		// choose an image name in the output directory
		String prefix = "graph";
		String imageName = HtmlEscaper.createImageName(prefix, tmpDir);
		
		// write the image to the image directory
		try {
			
			// render the graph image to the image file
			Dimension dimension = graphView.exportImage(HtmlEscaper.getImageFile(tmpDir, imageName));
			
			// insert the image into the HTML document
			HtmlEscaper.writeImageTag(pout, imageName, (int)dimension.getWidth(), (int)dimension.getHeight(), false);
		} catch (IOException e) {
			// A failed image export is only logged; the HTML part is still written and the method
			// still returns true.
			e.printStackTrace();
		}
		
		// Runs even when the image could not be written, so the document can contain text without
		// a picture.
		graphView.writeHtml(pout, tmpDir);
		return true;
	}
}
