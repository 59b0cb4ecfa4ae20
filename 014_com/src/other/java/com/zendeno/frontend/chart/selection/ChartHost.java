/*
 * Export-capable view that owns one chart of type T along with its legend, context menu, zoom
 * actions and action handler. initExportButton makes the zoom actions and createComponents makes
 * the other parts. layoutComponents then places the chart in the centre of the owner view through
 * the asComponent hook, so both must have run by then. Filter events carrying this chart's id
 * relayout, refresh and repaint it. Export writes a chart snapshot followed by the chart's and the
 * legend's HTML.
 */
package com.zendeno.frontend.chart.selection;

import com.welneria.framework.gui.KeyBindings;
import com.selmevel.ui.html.HtmlUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.ExportableView;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.histogram.action.ZoomFitAction;
import com.zendeno.frontend.histogram.action.ZoomInAction;
import com.zendeno.frontend.histogram.action.ZoomOutAction;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.viewsettings.NoticeComponent;
import com.zendeno.settings.FilterEvent;
import com.zendeno.export.ExportFormat;
import com.zendeno.view.TimeBasedViewSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public abstract class ChartHost<F extends ProfilerWindow, T extends AbstractTimelinePanel>
	extends ExportableView<F>
{
	private T chart;
	private ZoomInAction horizontalZoomAction;
	private ZoomOutAction verticalZoomAction;
	private ZoomFitAction fullZoomAction;

	/**
	 * Created lazily by getNotice once the view is ready, then reused.
	 */
	private FilterModel tooltip;
	private MouseListener mouseHandler;
	private BookmarkPopupMenu contextMenu;
	private DetailPanel legend;
	private ActionHandler actionHandler;

	private static final String MIN_KEY = "min";


	public ChartHost(SectionPanel<F> sectionPanel)
	{
		super(sectionPanel);
	}

	public ChartHost(SectionPanel<F> sectionPanel, ViewColumn<F> column)
	{
		super(sectionPanel, column);
	}

	@Override
	public void resetView()
	{
		super.resetView();
		chart.updateLayout();
	}

	@Override
	public void dispose()
	{
		super.dispose();
	}

	public DetailPanel getLegend()
	{
		return legend;
	}

	public ZoomInAction getHorizontalZoomAction()
	{
		return horizontalZoomAction;
	}

	public ZoomOutAction getVerticalZoomAction()
	{
		return verticalZoomAction;
	}

	public ZoomFitAction getFullZoomAction()
	{
		return fullZoomAction;
	}

	public MouseListener getMouseHandler()
	{
		return mouseHandler;
	}

	/**
	 * Returns null unless a subclass overrides it.
	 */
	public MouseAdapter getItemMouseHandler()
	{
		return null;
	}

	public T getChart()
	{
		return chart;
	}

	public BookmarkPopupMenu getContextMenu()
	{
		return contextMenu;
	}

	@Override
	public void handleFilterEvent(FilterEvent evt)
	{
		super.handleFilterEvent(evt);

		// Only events whose value equals this chart's data-model id are acted on; the layout runs
		// before the refresh hook and the repaint.
		if (evt.getValue().equals(getChartId()))
		{
			chart.updateLayout();
			onRefresh();
			chart.repaint();
		}
	}

	protected String getChartId()
	{
		return getDataModel().getId();
	}

	@Override
	public void onActivated()
	{
		super.onActivated();
		// Chart actions are registered again on every activation.
		registerActions(getChartActions());
	}

	@Override
	public NoticeComponent getNotice()
	{
		// Returns null until isReady reports true; the first call after that creates the notice.
		if (tooltip == null && this.isReady())
		{
			tooltip = createTooltip();
		}
		return tooltip;
	}

	/*
	 * Export
	 */

	@Override
	protected void addFormatOption(List<CliOption> list)
	{
		super.addFormatOption(list);
		addSizeOptions(list, "graph", MIN_KEY, "");
	}

	@Override
	public boolean applyExportProperties(Properties properties, ExportFormat format)
	{
		// The && short-circuits, so size properties are applied only if the base properties were
		// accepted.
		return super.applyExportProperties(properties, format) && applySizeProperties(properties, format, MIN_KEY);
	}

	@Override
	protected JComponent getSizedComponent()
	{
		return chart.getScrollPanel();
	}

	@Override
	protected boolean writeBody(PrintWriter writer, File auxilliaryDirectory)
	{
		BufferedImage image = chart.snapshot();
		// A null snapshot in headless mode raises the zoom level one step at a time until a
		// snapshot succeeds, then sets the level to 0 whatever it was before. For example, if
		// levels 1 and 2 fail and level 3 yields the image, the level still ends at 0. With a UI
		// the user is warned and false is returned.
		if (image == null)
		{
			// this is null if the chart is too large
			if (FrontendApplication.getInstance().isHeadless())
			{
				do
				{
					int nextLevel = chart.getZoomLevel() + 1;
					chart.setZoomLevel(nextLevel);
					image = chart.snapshot();
				}
				while (image == null);
				chart.setZoomLevel(0);
			}
			else
			{
				IconLoader.showMessage(getOwnerWindow(), "Image exceeds maximum size. Please reduce the zoom level.", null, JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		String imageName = HtmlUtils.uniqueImageName("telemetry", auxilliaryDirectory);
		HtmlUtils.writeImage(image, imageName, auxilliaryDirectory);
		// The output order is header hook, image tag with the snapshot's size, after-image hook,
		// the chart's own export inside a paragraph, then the legend when one exists.
		writeHtmlHeader(writer, auxilliaryDirectory);
		HtmlUtils.printImage(writer, imageName, image.getWidth(), image.getHeight(), false);
		writeAfterImage(writer, auxilliaryDirectory);
		writer.print("<p>");
		chart.exportTo(writer, auxilliaryDirectory);
		writer.print("</p>");
		if (legend != null)
		{
			legend.exportTo(writer, auxilliaryDirectory);
		}
		return true;
	}

	protected void writeHtmlHeader(PrintWriter writer, File auxilliaryDirectory)
	{
	}


	protected void writeAfterImage(PrintWriter writer, File auxilliaryDirectory)
	{
	}

	protected abstract T createChart();

	protected abstract FilterModel createTooltip();

	protected abstract TimeBasedViewSettings getDataModel();


	protected abstract DetailPanel createLegend();

	@Override
	protected void initExportButton()
	{
		super.initExportButton();
		horizontalZoomAction = new ZoomInAction(this);
		verticalZoomAction = new ZoomOutAction(this);
		fullZoomAction = new ZoomFitAction(this);
	}


	// add zoom actions to the context menu
	@Override
	protected void addMenuItems(MenuBuilder builder)
	{
		super.addMenuItems(builder);

		JMenu menu = new KeyBindings("Zoom");
		menu.setIcon(IconLoader.emptyIcon);
		menu.add(horizontalZoomAction.getMenuItem());
		menu.add(verticalZoomAction.getMenuItem());
		menu.add(fullZoomAction.getMenuItem());
		// The Zoom submenu and its separator share priority NORMAL + 92, and chart actions go in
		// at NORMAL + 50.
		builder.add(menu, MenuBuilder.PRIORITY_NORMAL + 92);
		builder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 92);

		builder.add(getChartActions(), MenuBuilder.PRIORITY_NORMAL + 50);
	}

	@Override
	protected void createComponents()
	{
		super.createComponents();
		mouseHandler = new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent arg0)
			{
				showContextMenuOnTrigger(arg0);
			}

			@Override
			public void mouseReleased(MouseEvent arg0)
			{
				showContextMenuOnTrigger(arg0);
			}

			@Override
			public void mouseClicked(MouseEvent arg0)
			{
				showContextMenuOnTrigger(arg0);
			}
		};

		// The legend and context menu are created before the chart, and the action handler last.
		legend = createLegend();
		contextMenu = createContextMenu();
		chart = createChart();
		actionHandler = createActionHandler();
	}

	/**
	 * The handler of the chart's own context menu, created with the components.
	 */
	protected ActionHandler createActionHandler()
	{
		return new ActionHandler(this);
	}

	public ActionHandler getActionHandler()
	{
		return actionHandler;
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		// Needs fullZoomAction from initExportButton and chart from createComponents to exist
		// already.
		fullZoomAction.updateState();
		JPanel panel = getOwnerView();
		panel.setLayout(new BorderLayout());
		panel.add(asComponent(chart), BorderLayout.CENTER);
	}

	protected JComponent asComponent(T chart)
	{
		return chart;
	}

	protected BookmarkPopupMenu createContextMenu()
	{
		return new ChartPopupMenu(this);
	}

	protected void onRefresh()
	{
	}


	/**
	 * The trigger is tested on press, release and click because platforms raise popup triggers on
	 * different events. The menu opens at the event's position in its source component.
	 */
	private void showContextMenuOnTrigger(MouseEvent e)
	{
		if (!e.isPopupTrigger())
		{
			return;
		}
		int menuPosX = e.getX();
		int menuPosY = e.getY();

		contextMenu.show((Component)e.getSource(), menuPosX, menuPosY);
	}

	public boolean isPannable()
	{
		return false;
	}

	public void onLayoutChanged()
	{
	}

	public boolean isAutoScaled()
	{
		return false;
	}

	@Override
	public void viewDeactivated()
	{
		super.viewDeactivated();
		// Passes null to the chart's mouse-move handler when the view is deactivated.
		chart.onMouseMoved(null);
	}
}
