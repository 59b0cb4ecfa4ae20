/*
 * Tab that shows monitor usage statistics grouped by monitor, thread or monitor class, holding one
 * MonitorUsageView per grouping in a card layout beside a record notice card. Choosing a grouping,
 * from the options dialog or the console's type option, switches the card and active view and
 * sends a MonitorTypeRequest whose id is kept in pendingRequestId. profilingDataAvailable accepts
 * a MonitorResult only when its id matches and hands its groups to the view chosen in the dialog.
 * Update events, export calls and console output are forwarded to the active view.
 */
package com.zendeno.frontend.monitorusage;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliApplication;
import com.zendeno.cli.CliOption;
import com.zendeno.core.config.data.DataRequest;
import com.zendeno.core.config.data.MonitorResult;
import com.zendeno.core.config.listener.ProfilingDataListener;
import com.zendeno.core.config.listener.ProfilingEvent;
import com.zendeno.core.config.monitor.MonitorType;
import com.zendeno.core.config.monitor.MonitorTypeRequest;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DisplayHost;
import com.zendeno.frontend.display.base.ExportRequest;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.TabPanel;
import com.zendeno.frontend.display.base.content.ContentElement;
import com.zendeno.frontend.display.base.content.RecordButton;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.TimeScaleSettings;
import com.zendeno.frontend.views.MonitorHistory;
import com.zendeno.frontend.views.MonitorUsagePanel;
import com.zendeno.frontend.views.ViewPage;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.monitors.actions.MonitorToolbarModel;
import com.zendeno.frontend.views.toolbar.panels.ToolbarPanel;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;

public class MonitorUsageTab extends ContentElement<MainWindow> implements ProfilingDataListener, ExportView.ViewProvider<MainWindow>, ViewPage {
	/**
	 * Page name, also returned as the title of the console command and of every MonitorUsageView.
	 */
	public final static String pageKey = ViewType.MONITOR_USAGE_STATISTICS.getPageName();

	private static final String RECORD_NOTICE_KEY        = "recordNotice";
	private static final String MONITOR_BY_MONITOR_KEY   = "monitor usage by monitor";
	private static final String MONITOR_BY_THREAD_KEY    = "monitor usage by thread";
	private static final String MONITOR_BY_CLASS_KEY     = "monitor usage by class";
	
	private StatisticsOptionsDialog usageOptions;
	private MonitorUsageView monitorsView;
	private MonitorUsageView threadsView;
	private MonitorUsageView classesView;
	private ToolbarPanel    monitorsPanel;
	private ToolbarPanel    threadsPanel;
	private ToolbarPanel    classesPanel;
	/**
	 * Id of the last request sent by switchView; -1 before any switch and after resetData, and
	 * responses with any other id are dropped.
	 */
	private int pendingRequestId = -1;
	/**
	 * Starts as monitorsView in createComponents; receives forwarded updates and export calls.
	 */
	private MonitorUsageView activeView;
	private MonitorUsageConsoleCommand consoleCommand;
	private RecordButton<MainWindow> recordButton;
	private TimeScaleSettings settings;

	private static TabPanel<MainWindow> createTabContent(MonitorHistory frontend) {
		MonitorUsagePanel panel = (MonitorUsagePanel)frontend.getContentFactory().createPanel();
		panel.setEmbedded(true);
		return panel;
	}
	
	public MonitorUsageTab(MonitorHistory frontend) {
		super(frontend, createTabContent(frontend));
		setTitle(ViewType.MONITOR_USAGE_STATISTICS.getTitle());
	}

	/**
	 * Built lazily on the first call and then reused; returns null while none exists and
	 * isSettingsAvailable() is false.
	 */
	public AbstractSettingsDialog getSettingsDialog() {
		if (settings == null && isSettingsAvailable()) {
			settings = new TimeScaleSettings((MainWindow) getOwner());
		}

		return settings;
	}

	public void handleUpdate(UpdateEvent event) {
		super.handleUpdate(event);
		
		if (activeView != null) {
			activeView.handleUpdate(event);
		}
	}

	public ExportView<MainWindow> getView() {
		return consoleCommand;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Only a change of "record" to true switches to the "enabled" card; a change to false and
		// every other property go to the base handler.
		if (evt.getPropertyName().equals("record") && (Boolean)evt.getNewValue()) {
			showCard("enabled");
		}
		else {
			super.propertyChange(evt);
		}
	}

	/**
	 * Shows the dialog and, unless it was cancelled, switches to the grouping chosen in it; the
	 * result is true in both cases.
	 */
	public boolean showViewOptions() {
		ensureUsageOptions();
		
		usageOptions.showDialog(true);
		if (!usageOptions.isCanceled())
			switchView(usageOptions.getSelectedGroupBy());
		
		return true;
	}

	private void ensureUsageOptions() {
		if (usageOptions == null) {
			usageOptions = new StatisticsOptionsDialog((MainWindow)getOwner());
		}
	}

	public synchronized void profilingDataAvailable(ProfilingEvent evt) {
		// A response to a request made before the latest switchView carries an older id and is
		// ignored.
		if (evt.getRequestId() != pendingRequestId)
			return;

		MonitorResult response = (MonitorResult)evt.getData();

		// Routes by the dialog's selection, not by the response; anything other than MONITORS or
		// MONITOR_CLASSES goes to threadsView. When the id matched a switchView request,
		// usageOptions exists, since both callers of switchView create it first.
		if (usageOptions.getSelectedGroupBy() == MonitorType.MONITORS)
			monitorsView.setData(response.getGroups());
		else if (usageOptions.getSelectedGroupBy() == MonitorType.MONITOR_CLASSES)
			classesView.setData(response.getGroups());
		else
			threadsView.setData(response.getGroups());
	}

	public void resetData() {
		super.reset();
		// Clearing the id makes any late response to an earlier request be ignored.
		pendingRequestId = -1;
	}

	public void onShow() {
		super.onShow();
		// On a live connection with recording off, the record notice card is shown in place of the
		// statistics.
		if (!((MainWindow)getOwner()).getConnection().isSnapshot() && !getFrontend().getRecordModel().isRecording()) {
			showCard(RECORD_NOTICE_KEY);
		}
	}
	
	public void release() {
		super.release();
		
		if (settings != null) {
			settings.close();
		}
	}

	public MonitorHistory getFrontend() {
		return (MonitorHistory)super.getDisplayHost();
	}

	@Override
	protected void addToolbarActions(ToolBarBuilder toolbarBuilder) {
		super.addToolbarActions(toolbarBuilder);
		
		toolbarBuilder.add(getFrontend().getRecordModel(), ToolBarBuilder.PRIORITY_NORMAL);
		toolbarBuilder.addSeparator(ToolBarBuilder.PRIORITY_NORMAL);
	}
	
	protected void addPopupActions(MenuBuilder popupBuilder) {
		super.addPopupActions(popupBuilder);
		popupBuilder.addAction(getFrontend().getRecordModel(), MenuBuilder.DEFAULT_GROUP);
	}
	
	protected void createComponents() {
		super.createComponents();
		
		monitorsView   = new MonitorUsageView(this, getViewContext(), MonitorType.MONITORS);
		threadsView    = new MonitorUsageView(this, getViewContext(), MonitorType.THREADS);
		classesView    = new MonitorUsageView(this, getViewContext(), MonitorType.MONITOR_CLASSES);

		// A JFR snapshot labels the monitors panel with addresses instead of monitors.
		String format = ((MonitorHistory)getDisplayHost()).isJfrSnapshot() ? 
				FrontendMessages.getMessage("monitor.usage.statistics.addresses.label") :
				FrontendMessages.getMessage("monitor.usage.statistics.monitors.label");
		
		monitorsPanel  = new ToolbarPanel(this, monitorsView, format);
		threadsPanel   = new ToolbarPanel(this, threadsView, 
				FrontendMessages.getMessage("monitor.usage.statistics.threads.label"));
		classesPanel   = new ToolbarPanel(this, classesView,
				FrontendMessages.getMessage("monitor.usage.statistics.classes.label"));
		// The monitors grouping stays active until switchView selects another.
		activeView     = monitorsView;
		
		consoleCommand = new MonitorUsageConsoleCommand(getFrontend());

		MonitorToolbarModel model = getFrontend().getRecordModel();
		recordButton = new RecordButton(this, model,
				FrontendMessages.getMessage("press.button.prefix"),
				FrontendMessages.getMessage("press.record.monitors.suffix"));
  }

	protected void layoutComponents() {
		super.layoutComponents();
		addCard(monitorsPanel, MONITOR_BY_MONITOR_KEY);
		addCard(threadsPanel, MONITOR_BY_THREAD_KEY);
		addCard(classesPanel, MONITOR_BY_CLASS_KEY);
		addCard((JComponent)recordButton, RECORD_NOTICE_KEY);
		// finishCards() is called once, after all four cards are added.
		finishCards();
	}

	protected void addListeners() {
		super.addListeners();
		((MainWindow)getOwner()).getConnection().addDataListener(MonitorResult.class, this);	
		getFrontend().getRecordModel().addPropertyChangeListener(this);
	}
	
	/**
	 * Synchronized with profilingDataAvailable so the active view and pendingRequestId change
	 * together with respect to an incoming result.
	 */
	private synchronized void switchView(MonitorType type) {
		if (type == MonitorType.MONITORS) {
			// Each branch clears and shows the chosen view, selects its card and makes it active;
			// any type other than MONITORS or THREADS selects the classes view.
			monitorsView.clearView(); 
			monitorsView.showView();
			selectCard(MONITOR_BY_MONITOR_KEY);
			activeView = monitorsView;
		}
		else if (type == MonitorType.THREADS) {
			threadsView.clearView();
			threadsView.showView();
			
			selectCard(MONITOR_BY_THREAD_KEY);
			activeView = threadsView;
		}
		else {
			classesView.clearView();;
			classesView.showView();
			
			selectCard(MONITOR_BY_CLASS_KEY);
			activeView = classesView;
		}

		// The request is sent after the view is switched, and its id replaces the previous one, so
		// only its answer is accepted.
		MonitorTypeRequest request = new MonitorTypeRequest(type);
		pendingRequestId = ((MainWindow)getOwner()).getConnection().sendRequest(request);
	}

	private void refreshData() {
		((MainWindow)getOwner()).getConnection().requestUpdate();
		
		SwingUtils.runOnEdt(() -> {});
	}
	
	/**
	 * Restricted filters are refused and every other filter is accepted; each MonitorUsageView
	 * defers to this check.
	 */
	public boolean acceptsFilter(DataRequest.Filter filter) {
		return !filter.isRestricted();
	}
	
	/**
	 * Console and export front end for the tab: it adds a type option to the active view's format
	 * options and passes content writing, exports and the remaining properties to whichever view
	 * is active.
	 */
	private class MonitorUsageConsoleCommand extends ExportView<MainWindow> {
		private static final String TYPE_OPTION = "type";
		
		public MonitorUsageConsoleCommand(DisplayHost<MainWindow> host) {
			super(host);
			initialize();
		}
		
		public String getViewTitle() {
			return pageKey;
		}
		
		protected void addFormatOption(List<CliOption> formatOptions) {
			activeView.addFormatOption(formatOptions);
			
			formatOptions.add(new CliOption(TYPE_OPTION, "monitors|threads|classes",
					FrontendMessages.getMessage("monitor.type.help.console")));
		}
		
		protected boolean writeContent(PrintWriter w, File exportDir) {
			return activeView.writeContent(w, exportDir);
		}
		
		public boolean acceptProperties(Properties p, ConsoleInput consoleInput) {
			MonitorType type;
			// The type option is matched case-insensitively and defaults to monitors when absent;
			// e.g. "Threads" selects THREADS, while "foo" prints an error and returns false.
			String typeString = p.getProperty(TYPE_OPTION, null);
			
			if (typeString == null || typeString.equalsIgnoreCase("monitors")) {
				type = MonitorType.MONITORS;
			}
			else if (typeString.equalsIgnoreCase("threads")) {
				type = MonitorType.THREADS;
			}
			else if (typeString.equalsIgnoreCase("classes")) {
				type = MonitorType.MONITOR_CLASSES;
			}
			else {
				CliApplication.printError(FrontendMessages.getMessage("statistics.type.0.invalid.console", new Object[] {typeString}));
				return false;
			}
			
			// The dialog's selection is set before switching because profilingDataAvailable routes
			// incoming results by that selection, not by the view that was switched to.
			ensureUsageOptions();
			usageOptions.setSelectedGroupBy(type);
			switchView(type);

			// Requests fresh data through GuiUtils.runUnchecked once the new type request has been
			// sent.
			GuiUtils.runUnchecked(() -> refreshData());
			
			// The remaining properties go to the newly active view, whose result becomes the
			// command's result.
			return activeView.acceptProperties(p, consoleInput);
		}
		
		public File writeExport(ExportRequest exportRequest) {
			return activeView.writeExport(exportRequest);
		}
	}

	public DisplayHost getDisplayHost() {
		return getFrontend();
	}

}
