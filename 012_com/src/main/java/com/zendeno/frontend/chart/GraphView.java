/*
 * Abstract Swing panel that hosts one graph component of type T, with zoom actions, an optional
 * legend, a bookmark controller and a bookmark popup menu. initComponents creates the mouse
 * listener, controller, popup menu, graph and legend through subclass factory methods. buildLayout
 * then places the graph in the content panel and initializes the reset action, so it needs
 * initComponents and initZoomActions to have run first. A settings event carrying this view's
 * settings name rebuilds, resets and repaints the graph. HTML export writes the graph image, the
 * graph's own HTML and the bookmarks' HTML.
 */
package com.zendeno.frontend.chart;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendUtil;
import com.selmevel.ui.html.HtmlUtils;
import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.settings.GraphLegend;
import com.zendeno.frontend.settings.GraphSettings;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.BaseGraphPanel;
import com.zendeno.frontend.view.ExportRequest.ExportFormat;
import com.zendeno.frontend.view.ViewContext;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.detail.chart.zoom.ZoomResetAction;
import com.zendeno.frontend.view.detail.chart.zoom.ZoomXAction;
import com.zendeno.frontend.view.detail.chart.zoom.ZoomYAction;
import com.zendeno.frontend.view.detail.menu.ImportContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class GraphView<F extends GraphModel, T extends TimeUnits> 
	extends BaseGraphPanel<F>
{
	/**
	 * Keys read by applyProperties and documented through addParameters; a missing or non-positive
	 * value leaves the 800 by 600 default in place.
	 */
	private static final String MIN_WIDTH_KEY = "minwidth";
	private static final String MIN_HEIGHT_KEY = "minheight";
	private T graph ;
	private ZoomXAction zoomXAction ;
	private ZoomYAction zoomYAction ;
	private ZoomResetAction zoomResetAction ;
	private GraphLegend legend ;
	private MouseListener mouseListener ;
	private BookmarkMenu  popupMenu ;
	/**
	 * exportHtml and BookmarkMenu treat a null controller as no bookmarks.
	 */
	private BookmarkController bookmarks ;
	
public GraphView(AbstractTabbedView<F> parent) {
	super(parent) ;
}

public GraphView(AbstractTabbedView<F> parent, ViewContext<F> context) {
	super(parent, context);
}

/**
 * graph is only assigned in initComponents, so a refresh before that point has no graph to
 * rebuild.
 */
public void refresh() 
{
	super.refresh();
	graph.rebuild();
}

public void onActivate()
{
	super.onActivate();
}

public BookmarkController getBookmarks() 
{
	return (bookmarks);
}
/**
 * Returns the zoomXAction
 */
public ZoomXAction getZoomXAction() 
{
	return zoomXAction;
}

/**
 * Returns the zoomYAction
 */
public ZoomYAction getZoomYAction() 
{
	return zoomYAction;
}
/**
 * Returns the zoomResetAction
 */
public ZoomResetAction getZoomResetAction() 
{
	return zoomResetAction;
}
public MouseListener getMouseListener() 
{
	return mouseListener ;
}
/**
 * Returns the graph
 */
public T getGraph() 
{
	return graph;
}
public BookmarkMenu getPopupMenu()
{
	return (popupMenu) ;
}
/**
 * Events for other settings names are ignored; for a match the graph is rebuilt, the onReset hook
 * runs, and the graph is repainted last.
 */
public void onSettingsChanged(NamedEvent event)
{
	String name = event.getName();
	if (name.equals(getSettingsName()))
	{
		graph.rebuild();

		onReset();
		
		graph.repaint();
	}
}

protected String getSettingsName() 
{
	return getSettings().getName();
}

public void onSettingsLoaded()
{
	super.onSettingsLoaded();
	
	setPanelTitle(getTitle());
}

public LegendModel getLegend()
{
	return (legend) ;
}

protected void addParameters(List<NameHolder> list) 
{
	super.addParameters(list);
	
	list.add(new NameHolder(MIN_WIDTH_KEY, "[number of pixels]", "Minimum width of the graph window in pixels. The default value is 800."));
	list.add(new NameHolder(MIN_HEIGHT_KEY, "[number of pixels]", "Minimum height of the graph window in pixels. The default value is 600."));
}

/**
 * Base properties are applied first and a false result stops here. Only PAGE_FORMAT parses the two
 * size keys: an unparsable value prints to stderr and returns false, while a missing one reads as
 * 0 and keeps the default. Example: minwidth=1024 with no minheight gives a size of 1024 by 600.
 */
public boolean applyProperties(Properties props, ExportFormat format)
{
	if (super.applyProperties(props, format) == false)
	{
		return (false);
	}
	if (format == PAGE_FORMAT)
	{
		int width = 0 ;
		try
		{
			width = Integer.parseInt(props.getProperty(MIN_WIDTH_KEY, "0")) ;
		}
		catch (NumberFormatException ex)
		{
			System.err.println("Invalid value for width");
			return (false) ;
		}
		int height = 0 ;
		try
		{
			height = Integer.parseInt(props.getProperty(MIN_HEIGHT_KEY, "0")) ;
		}
		catch (NumberFormatException ex)
		{
			System.err.println("Invalid value for height");
			return (false) ;
		}
		Dimension minSize = new Dimension(800, 600) ;
		if (width > 0)
		{
			minSize.width = width ;
		}
		if (height > 0)
		{
			minSize.height = height ;
		}
		// invalidate followed by validate makes the container lay out its children again at the
		// new size.
		setSize(minSize) ;
		invalidate();
		validate();
	}
	
	return (true) ;
}
/**
 * Writes the graph as a uniquely named image file referenced from the HTML, then the graph's
 * per-series HTML inside a paragraph, then the bookmark HTML if a controller exists. In an
 * interactive session a missing image shows a warning and returns false.
 */
protected boolean exportHtml(PrintWriter out, File file) 
{
	BufferedImage img = graph.getImage() ;
	if (img == null)
	{
		// With no display to ask the user, the zoom level is raised one step at a time until
		// getImage returns an image, and is then set back to 0.
		if (SwingUtils.isHeadless() == true)
		{
			// zoom out until the image fits
			while (img == null)
			{
				int zoomLevel = graph.getZoomLevel() ;
				graph.setZoomLevel(zoomLevel + 1) ;
				
				img = graph.getImage();
			}
			graph.setZoomLevel(0);
		}
		else
		{
			FrontendUtil.showMessage(
				getParentFrame(), 
				"Image exceeds maximum size. Please reduce the zoom level.", 
				JOptionPane.WARNING_MESSAGE);
			return (false);
		}
	}

	String imageName = HtmlUtils.uniqueImageName("telemetry", file) ;
	HtmlUtils.writeImage(img, imageName, file) ;		
	HtmlUtils.printImage(out, imageName, img.getWidth(), img.getHeight(), false);
	out.print("<p>");
	graph.writeHtml(out, file);
	out.print("</p>");
	
	if (bookmarks != null)
	{
		bookmarks.writeHtml(out, file);
	}
	
	return (true) ;
}

protected abstract T createGraph();
protected abstract GraphLegend createLegend();
protected abstract GraphSettings getSettings();
protected abstract BookmarkController createBookmarkController();

protected void initZoomActions()
{
	super.initZoomActions();
	zoomXAction = new ZoomXAction(this) ;
	zoomYAction = new ZoomYAction(this) ;
	zoomResetAction = new ZoomResetAction(this) ;
}

protected void addMenus(ImportContext context)
{	
	super.addMenus(context);
	
	JMenu m = new ShortcutMenu("Zoom") ;
	m.setIcon(FrontendUtil.spacerIcon);
	m.add(zoomXAction) ;
	m.add(zoomYAction) ;
	m.add(zoomResetAction) ;
	
	context.addComponent(m, ImportContext.MAIN_SECTION) ;

	
	context.addSeparator(ImportContext.MAIN_SECTION);
	
	context.addHeader(getTitle(), ImportContext.SECONDARY_SECTION);
}

protected void initComponents()
{
	super.initComponents();
	
	// Pressed, released and clicked all route to handleMouse because platforms differ in which of
	// these events reports isPopupTrigger.
	mouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) 
		{
			handleMouse(GraphView.this, e);
		}
		public void mouseReleased(MouseEvent e) 
		{
			handleMouse(GraphView.this, e);
		}
		public void mouseClicked(MouseEvent e) 
		{
			handleMouse(GraphView.this, e);
		}
	} ;
	// The controller is created before the popup menu, which asks the view for it.
	bookmarks = createBookmarkController();
	popupMenu = createPopupMenu() ;
	
	graph = createGraph();
	if (hasLegend())
	{
		legend = createLegend();
	}
}

protected void buildLayout()
{
	super.buildLayout();
	zoomResetAction.initialize() ;

    JPanel panel = getContentPanel();
    panel.setLayout(new BorderLayout()) ;
    panel.add(graph, BorderLayout.CENTER) ;
}

protected BookmarkMenu createPopupMenu()
{
	return new GraphBookmarkMenu(this) ;
}

/**
 * Hook called by onSettingsChanged between rebuild and repaint; it does nothing here.
 */
protected void onReset() 
{
	
}
/**
 * Non-trigger events are ignored; the event's x coordinate is passed on as the position the
 * bookmark menu stores as its clicked index.
 */
private void showPopup(MouseEvent e) 
{
	if (e.isPopupTrigger() == false)
	{
		return ;
	}
	int index = e.getX() ;
	int y = e.getY() ;
	
	popupMenu.show((Component)e.getSource(), index, y) ;
}
static void handleMouse(GraphView view, MouseEvent e)
{	
	view.showPopup(e) ;
}

}
