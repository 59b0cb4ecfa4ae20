/*
 * Adds a graph to an exportable view: the subclass supplies it through createGraph, which runs
 * before the base components are built so the left menu can include the graph's actions. attach
 * and unregisterListeners start and stop the graph's updates. writeContent renders the graph to an
 * image and writes it with an image tag into the export.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.export.HtmlExport;
import com.welneria.framework.gui.graphs.ValueKind;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.windows.FrameSession;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

public abstract class GraphView<F extends FrameSession, T extends ValueKind> extends ExportView<F>
{
	private static final String MIN_CARD = "min";

	private T graph;

	public GraphView(SectionViewFilterPanel<F> parentGroup)
	{
		super(parentGroup);
	}

	public GraphView(SectionViewFilterPanel<F> parentGroup, ViewDescriptor<F> model)
	{
		super(parentGroup, model);
	}

	@Override
	public void attach()
	{
		super.attach();
		graph.startUpdates();
	}

	@Override
	public void unregisterListeners()
	{
		super.unregisterListeners();
		graph.stopUpdates();
	}

	public T getGraph()
	{
		return graph;
	}

	@Override
	public void updateView()
	{
		super.updateView();
		// The base update clears the properties delegate with null; this puts the export action
		// there instead.
		applyAction(getExportAction());
	}

	@Override
	public JComponent getDefaultFocusComponent()
	{
		return getGraph().getGraphComponent();
	}

	@Override
	protected void addFormatOption(List<CliOption> options)
	{
		super.addFormatOption(options);
		addSizeOptions(options, "graph", MIN_CARD, "");
	}

	@Override
	public boolean acceptProperties(Properties properties, ConsoleInput consoleInput)
	{
		// Size properties are read only when the base class accepted the properties.
		return super.acceptProperties(properties, consoleInput) && applySizeProperties(properties, consoleInput, MIN_CARD);
	}

	@Override
	protected JComponent getExportComponent()
	{
		return graph.getGraphComponent();
	}

	@Override
	protected boolean writeContent(PrintWriter w, File file)
	{
		// A null image means the graph could not be rendered at its current resolution.
		BufferedImage image = graph.createImage();
		if (image == null)
		{
			if (!FrontendApplication.getInstance().isCommandLineMode())
			{
				// Interactive sessions warn and return false without writing anything.
				DialogUtil.showMessage(getFrame(), FrontendMessages.getMessage("image.exceeds.maximum.size.alert"), null, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			else
			{
				// Starting from resolution 0 this tries 1, then 2, and so on, ending only once
				// createImage returns an image.
				while (image == null)
				{
					//increase the resolution until we have an image we can store
					int resolution = graph.getResolution() + 1;
					graph.setResolution(resolution);
					image = graph.createImage();
				}

				//and reset the resolution
				graph.setResolution(0);
			}
		}

		// The image is stored in its own file next to the export, and the tag uses the rendered
		// image's width and height.
		String fileName = HtmlExport.createImageFileName("graph", file);
		HtmlExport.writeImage(image, fileName, file);
		HtmlExport.writeImageTag(w, fileName, image.getWidth(), image.getHeight(), false);
		w.print("<p>");
		return true;
	}

	protected abstract T createGraph();

	@Override
	protected void populateLeftMenu(MenuBuilder menu)
	{
		super.populateLeftMenu(menu);
		graph.addMenuActions(menu);
		menu.add(getExportAction(), MenuBuilder.GROUP_DEFAULT);
	}

	@Override
	protected void createComponents()
	{
		// The graph must exist before the base createComponents calls populateLeftMenu, which adds
		// the graph's menu actions.
		initGraph();
		super.createComponents();
	}

	protected void initGraph()
	{
		graph = createGraph();
	}
}
