/*
 * Serves as the shared base for the profiler's top-level frames. It builds the actions, the menu
 * bar, the tool bar and the start-center dialog, and turns start-center choices into new or reused
 * windows. initialize runs setup in a fixed order: actions first, because the menus and the tool
 * bar refer to them, then the frame and start-center dialog, then menus, tool bar, layout and
 * listeners. Subclasses supply the content panel, the titles, the window target and the busy
 * state, and can hook into the menu bar, the application menu and the tool bar model. Source code
 * opens either in an external viewer command or in a lazily created internal viewer, and archived
 * sources are extracted to the temp directory and cached in a static map.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.application.AboutDialog;
import com.welneria.framework.application.LaunchRequest;
import com.welneria.framework.gui.ApplicationMenu;
import com.welneria.framework.gui.BackgroundTask;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.ScreenUtils;
import com.welneria.framework.gui.ToolBarHost;
import com.welneria.framework.gui.WindowTarget;
import com.welneria.framework.gui.WindowUtils;
import com.welneria.framework.gui.commandlink.CommandLinkDialogBuilder;
import com.welneria.framework.gui.laf.LafFeatures;
import com.welneria.framework.gui.laf.MenuBarThemeUpdater;
import com.welneria.framework.gui.toolbar.CompositeToolBarEntry;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuEntry;
import com.welneria.framework.gui.toolbar.MenuPopulator;
import com.welneria.framework.gui.toolbar.ToolBarEntry;
import com.welneria.framework.gui.toolbar.ToolBarGroup;
import com.welneria.framework.gui.toolbar.ToolBarModel;
import com.welneria.framework.gui.toolbar.ToolBarPanel;
import com.welneria.framework.gui.toolbar.ToolBarStyleListener;
import com.welneria.framework.io.StreamUtils;
import com.welneria.framework.license.LicenseEvent;
import com.welneria.framework.license.LicenseType;
import com.welneria.framework.license.Lifecycle;
import com.welneria.framework.util.ToolBarStyle;
import com.welneria.framework.util.WeakSet;
import com.welneria.platform.os.integration.OsIntegration;
import com.install4j.api.Util;
import com.zendeno.attach.AttachTarget;
import com.zendeno.attach.HprofAttachTarget;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.core.snapshot.ImportFormat;
import com.zendeno.frontend.AppResources;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.common.SharedCaches;
import com.zendeno.frontend.comparison.ComparisonFrame;
import com.zendeno.frontend.dialogs.license.EvaluationDialog;
import com.zendeno.frontend.source.SourceLocation;
import com.zendeno.frontend.source.SourceViewer;
import com.zendeno.frontend.startcenter.QuickStartOption;
import com.zendeno.frontend.startcenter.SnapshotSelection;
import com.zendeno.frontend.startcenter.StartCenterDialog;
import com.zendeno.frontend.startcenter.StartCenterResult;
import com.zendeno.frontend.window.action.AboutAction;
import com.zendeno.frontend.window.action.ConfigAction;
import com.zendeno.frontend.window.action.ContactSalesAction;
import com.zendeno.frontend.window.action.ContactSalesLinkAction;
import com.zendeno.frontend.window.action.ContactSupportAction;
import com.zendeno.frontend.window.action.CustomHelpAction;
import com.zendeno.frontend.window.action.DataViewAction;
import com.zendeno.frontend.window.action.ExitAction;
import com.zendeno.frontend.window.action.GcAction;
import com.zendeno.frontend.window.action.HelpAction;
import com.zendeno.frontend.window.action.HelpIndexAction;
import com.zendeno.frontend.window.action.LicenseAction;
import com.zendeno.frontend.window.action.MacWindowAction;
import com.zendeno.frontend.window.action.MemoryAction;
import com.zendeno.frontend.window.action.NavigationAction;
import com.zendeno.frontend.window.action.OpenAction;
import com.zendeno.frontend.window.action.ProbeAction;
import com.zendeno.frontend.window.action.RecentFilesAction;
import com.zendeno.frontend.window.action.ReportAction;
import com.zendeno.frontend.window.action.SearchAction;
import com.zendeno.frontend.window.action.SessionAction;
import com.zendeno.frontend.window.action.SnapshotAction;
import com.zendeno.frontend.window.action.StartCenterAction;
import com.zendeno.frontend.window.action.ThreadAction;
import com.zendeno.frontend.window.action.ToolBarAction;
import com.zendeno.frontend.window.action.ToolbarSeparatorAction;
import com.zendeno.frontend.window.action.ToolsAction;
import com.zendeno.frontend.window.action.ViewAction;
import com.zendeno.frontend.window.action.ViewModeAction;
import com.zendeno.frontend.filter.FilterListener;
import com.zendeno.frontend.filter.RefreshListener;
import com.zendeno.frontend.filter.SearchOptions;
import com.zendeno.frontend.filter.SearchPanel;
import com.zendeno.frontend.filter.SearchPanel.SearchQuery;
import com.zendeno.frontend.filter.ViewRefresher;
import com.zendeno.frontend.window.view.listener.DataListener;
import com.zendeno.frontend.window.view.search.display.SearchDisplay.DisplayStyle;
import com.zendeno.frontend.window.view.search.results.ResultsRequest;
import com.zendeno.frontend.window.view.search.results.ResultsWindow;
import com.zendeno.session.ProfilerContext;
import com.zendeno.session.Session;
import com.zendeno.session.SourceLocator;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.settings.MessageFlag;
import com.zendeno.settings.ProfilerSettings;
import com.zendeno.session.startup.StartupMode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * Implements Lifecycle so that license changes reach licenseChanged, and ToolBarStyleListener so
 * that toolBarStyleChanged can switch tool bar labels on or off.
 */
public abstract class ApplicationWindow extends BaseWindow implements Lifecycle, ToolBarStyleListener
{
    /**
     * System property read through Boolean.getBoolean. When it is "true", showQuickStartDialog
     * skips its dialog and goes straight to the start center.
     */
    public static final String DISABLE_QUICK_START_PROPERTY = "zendeno.disableQuickStart";
    public static final Icon CLOSE_WINDOW_ICON = AppResources.getIcon("close_window_16.png");

    private final static Icon QUICKSTART_ICON = AppResources.getIcon("quickstart_48.png");

    /**
     * Window size in normal mode. The macOS resize timer in setWindowVisible also restores a
     * collapsed frame to this size.
     */
    private static final int DEFAULT_WIDTH = 1200;
    private static final int DEFAULT_HEIGHT = 900;
    /**
     * File name probed under the Java home, under its parent for a "jre" home, and under its lib
     * directory when showSource collects source paths.
     */
    public static final String SRC_ZIP_NAME = "src.zip";

    /**
     * Static, so every window shares one registry. clearWindowRegistry and clearCaches empty it.
     */
    private static WindowUtils.Registry windowRegistry = new WindowUtils.Registry();
    /**
     * Maps "archivePath!entryName" to the temp file an archive entry was extracted to, so a class
     * viewed again reuses the same file. The map is static, so all windows share it for the life
     * of the process.
     */
    private static Map<String, String> extractedSources = new HashMap<String, String>();

    /**
     * Drops the start-center dialog reference after the frame is disposed, so getStartCenterWindow
     * returns null afterwards.
     */
    @Override
    public void dispose() {
        super.dispose();
        startCenterWindow = null;
    }

    @Override
    public WindowUtils.Registry getWindowRegistry() {
        return windowRegistry;
    }

    /**
     * Screenshot mode is checked before compact mode. For example, screenshot mode on Windows
     * gives 1280 + 14 = 1294 and 1280 elsewhere, compact mode gives 1000, and any other case gives
     * 1200.
     */
    @Override
    protected int getDefaultWidth() {
        if (FrontendApplication.isScreenshotMode()) {
            return 1280 + (Util.isWindows() ? 14: 0);
        }
        else if (FrontendApplication.isCompactMode()) {
            return 1000;
        }
        else {
            return DEFAULT_WIDTH;
        }
    }

    @Override
    protected int getDefaultHeight() {
        return computeDefaultHeight();
    }

    /**
     * Static so that code without a window instance can size to match. Screenshot and compact mode
     * share one height: 780 + 7 = 787 on Windows and 780 elsewhere, otherwise 900.
     */
    public static int computeDefaultHeight() {
        if (FrontendApplication.isScreenshotMode() || FrontendApplication.isCompactMode()) {
            return 780 + (Util.isWindows() ? 7 : 0);
        }
        else {
            return DEFAULT_HEIGHT;
        }
    }
    
	@Override
	public void setWindowVisible(boolean flag) {
		super.setWindowVisible(flag);
		if (Util.isMacOS() && isMainWindow()) {
			// Works around macOS windows that come up shrunk to a tiny size:
			// while the window is shown, a timer restores the default size if that happens
			if (flag) {
				// The timer fires every second until it performs a restore, then stops itself.
				// Hiding the window stops it as well.
				_resizeTimer = new Timer(1000, event -> {
					Dimension size = getFrame().getSize();
					// A frame less than 30 pixels tall or 100 pixels wide counts as collapsed.
					if (size.height < 30 || size.width < 100) {
						getFrame().setSize(DEFAULT_WIDTH,
								DEFAULT_HEIGHT);
						_resizeTimer.stop();
					}
				});
				_resizeTimer.start();
			} else {
				_resizeTimer.stop();
			}
		}
	}



	/**
	 * Reports whether the window is busy with work of its own.
	 */
	public abstract boolean isBusy();

    public abstract void setAvailable(boolean flag);

    public abstract void refreshContent();

    public abstract void prepareClose();

    /**
     * openWindow reads this to decide whether to cancel, reuse this window or open a new one.
     */
    public abstract WindowTarget getTarget();

    protected abstract String getWindowTitle();

    protected abstract String getMenuTitle();

    /**
     * Gives the subclass's content panel. licenseChanged and layoutWindow call into it.
     */
    public abstract BasePanel getContentPanel();
    
    @Override
    public void toolBarStyleChanged()
	{
		// Only the large-with-text style shows labels on tool bar buttons; every other style hides
		// them. layoutWindow calls this once the panel exists.
		_toolBarPanel.setShowText(ProfilerContext.getInstance().getSettings().getToolBarStyle() == ToolBarStyle.LARGE_WITH_TEXT);
	}

    /**
     * @return the startCenterWindow
     */
    public StartCenterDialog getStartCenterWindow() {
		return startCenterWindow;
	}
    
    /**
	 * @return the sourceViewer
	 */
	public SourceViewer getSourceViewer() {
		return sourceViewer;
	}

	/**
	 * @return the toolBarPanel
	 */
	public ToolBarPanel getToolBarPanel() {
		return _toolBarPanel;
	}

    /**
	 * @return the startCenterAction
	 */
	public StartCenterAction getStartCenterAction() {
		return _startCenterAction;
	}

	/**
	 * @return the configAction
	 */
	public ConfigAction getConfigAction() {
		return _configAction;
	}

	/**
	 * @return the navigationAction
	 */
	public NavigationAction getNavigationAction() {
		return _navigationAction;
	}

	/**
	 * @return the snapshotAction
	 */
	public SnapshotAction getSnapshotAction() {
		return _snapshotAction;
	}
	
	/**
	 * @return the dataViewAction
	 */
	public DataViewAction getDataViewAction() {
		return _dataViewAction;
	}

    /**
	 * @return the memoryAction
	 */
	public MemoryAction getMemoryAction() {
		return _memoryAction;
	}

	/**
	 * @return the gcAction
	 */
	public GcAction getGcAction() {
		return _gcAction;
	}

	/**
	 * @return the sessionAction
	 */
	public SessionAction getSessionAction() {
		return _sessionAction;
	}
	
	/**
	 * @return the openAction
	 */
	public OpenAction getOpenAction() {
		return _openAction;
	}

	/**
	 * The host is the ToolBarAction instance, which createMenuBar also binds to F1 in the Help
	 * menu.
	 */
	public ToolBarHost getToolBarHost() {
        return _toolBarAction;
    }

    /**
	 * @return the toolsAction
	 */
	public ToolsAction getToolsAction() {
		return _toolsAction;
	}

	/**
	 * @return the viewAction
	 */
	public ViewAction getViewAction() {
		return _viewAction;
	}

	public void addRefreshListener(RefreshListener listener) {
        // The set is a synchronized weak set, so registering a listener does not keep it alive.
        _refreshListeners.add(listener);
    }

    public void notifyRefreshListeners()
	{
		for (final RefreshListener listener : _refreshListeners) {
			if (listener != null) {
				listener.refresh();
			}
		}
	}
    
	/**
	 * Rebuilds the tool bar from the window's model followed by the given entry. Null leaves only
	 * the model, which is how createToolBarPanel first renders it.
	 */
	public void setToolBarEntry(ToolBarEntry entry)
	{
		populateToolBar(_toolBarPanel, _toolBarModel, entry);
	}
	
	/**
	 * The left entry is merged into the View menu and the right entry into the Help menu. Each
	 * menu is cleared first, so repeated calls replace items rather than append them.
	 */
	public void populateMenus(MenuEntry left, MenuEntry right)
	{
		populateMenu(_viewMenu, _viewMenuBuilder, left);
		populateMenu(_helpMenu, _helpMenuBuilder, right);
	}

    public static void populateToolBar(ToolBarPanel panel, ToolBarEntry left, ToolBarEntry right)
	{
		// Clears the panel, adds both entries through a composite with separators between groups,
		// then adds a trailing separator. revalidate and repaint make Swing lay out and redraw the
		// changed children.
		panel.removeAll();
		final CompositeToolBarEntry composite = new CompositeToolBarEntry(left, right);
		composite.setSeparatorsEnabled(true);
		composite.addTo(panel);
    	panel.addSeparator();
    	panel.revalidate();
    	panel.repaint();
	}

	public static void populateMenu(JMenu menu, MenuEntry menuBuilder, MenuEntry itemToInsert)
	{
		// Locks on the menu so that two repopulations cannot interleave their removal and
		// insertion steps. MenuPopulator merges the builder's items with the inserted entry.
		synchronized (menu) {
			menu.removeAll();
			final MenuPopulator menuPopulator = new MenuPopulator(itemToInsert, menuBuilder);
			menuPopulator.populate(menu);
		}
	}

	public static void clearWindowRegistry() {
		windowRegistry.clear();
	}

	/**
	 * Empties every static cache the windows share, including the window registry and the source
	 * viewer cache.
	 */
	public static void clearCaches() {
		SharedCaches.clear();
		ViewStateCache.clear();
		clearWindowRegistry();
		SourceViewer.clearCache();
	}

	public void refreshToolBar()
	{
    	if (_toolBarPanel != null) {
	        _toolBarPanel.revalidate();
	        _toolBarPanel.repaint();
	    }
	}
	
	public void repaintPanels() {
        // paintImmediately paints synchronously instead of queuing a repaint, so the content and
        // the menu bar are drawn before the method returns. It needs the menu bar set by
        // createMenuBar.
        final JComponent contentPanel = (JComponent) getContentContainer();
        contentPanel.paintImmediately(0, 0, contentPanel.getWidth(), contentPanel.getHeight());
        final JMenuBar menuBar = getMenuBar();
        menuBar.paintImmediately(0, 0, menuBar.getWidth(), menuBar.getHeight());
    }

    /**
     * Shows the evaluation dialog only for an evaluation license. The method returns true in every
     * case.
     */
    public boolean checkEvalLicense() {
        if (ProfilerContext.getInstance().getLicense().getType() == LicenseType.EVAL) {
            final EvaluationDialog dialog = new EvaluationDialog(this);
            dialog.setVisible(true);
        }
        return true;
    }

    public SearchPanel getSearchPanel() {
        return _searchPanel;
    }

    /**
     * These overloads default to plain display and no search options, and all of them end in the
     * four-argument form.
     */
    public void search(final String text) {
        search(text, DisplayStyle.PLAIN, null);
    }

    public void search(final SearchQuery searchQuery) {
        search(searchQuery, DisplayStyle.PLAIN, null);
    }

    public void search(final String text, final DisplayStyle displayStyle, final SearchOptions searchOptions) {
        search(new SearchQuery(text), displayStyle, searchOptions);
    }

    public void search(final SearchQuery searchQuery, final DisplayStyle displayStyle, final SearchOptions searchOptions) {
        // The search panel is created on first use and kept. Later searches replace the query and
        // raise the existing panel instead of opening another one.
        if (_searchPanel == null) {
            _searchPanel = new SearchPanel(this);
        }
        _searchPanel.setSearch(searchQuery, displayStyle, searchOptions);
        if (_searchPanel.isDisplayed()) {
            _searchPanel.bringToFront();
        }
        else {
            _searchPanel.display(true);
        }
    }
    
    public ResultsWindow getResultsWindow() {
        return _resultsWindow;
    }

    public void showResults(final ResultsRequest resultsRequest, final Set<Object> set) {
        // Follows the same pattern as search: the results window is created once, then refilled
        // and brought to the front, or displayed if it is hidden.
        if (_resultsWindow == null) {
            _resultsWindow = new ResultsWindow(this);
        }
        _resultsWindow.setResults(resultsRequest, set);
        if (_resultsWindow.isDisplayed()) {
            _resultsWindow.bringToFront();
        }
        else {
            _resultsWindow.display(true);
        }
    }

    public void clearResults() {
        // Passing nulls empties the results. Nothing happens if the window was never created or is
        // not displayed.
        if (_resultsWindow != null && _resultsWindow.isDisplayed()) {
            _resultsWindow.setResults(null, null);
        }
    }

    /**
     * Builds two path lists before choosing a viewer. Sources are the JDK source archive, if one
     * is found, followed by the session's source paths. The classpath is the JVM runtime jar for
     * launched sessions, then the session classpath, then an executable main jar. Both lists are
     * resolved through ProfilerPaths.
     */
    public void showSource(String packageName, String className, String fileName, String sourcePaths, boolean forceInternalViewer, Session session) {
        final ProfilerContext instance = ProfilerContext.getInstance();
        final ProfilerSettings settings = instance.getSettings();
        final JvmConfiguration jvmConfiguration = settings.getJvmConfiguration(session.getJvmConfigurationId());
        final List<String> allSourcePaths = new ArrayList<String>();
        String javaHome = null;
        // The configured JVM's home is used only for a launched session on a non-default JVM.
        // Otherwise SourceLocator derives the Java home from the session.
        if (jvmConfiguration != null && session.getAttachMode().getStartupMode() == StartupMode.LAUNCH && !jvmConfiguration.isDefaultJvm()) {
            javaHome = jvmConfiguration.getJavaHome();
        }
        else {
            final SourceLocator sourceLocator = new SourceLocator(session);
            javaHome = sourceLocator.getJavaHome().getPath();
        }
        if (javaHome != null) {
            File sourceZip = new File(javaHome, SRC_ZIP_NAME);
            // For a home ending in "jre", dropping the last three characters probes the parent
            // directory, e.g. "/opt/jdk/jre" becomes "/opt/jdk/", so "/opt/jdk/src.zip" is tried
            // next.
            if (!sourceZip.exists() && javaHome.endsWith("jre")) {
                sourceZip = new File(javaHome.substring(0, javaHome.length() - 3), SRC_ZIP_NAME);
            }
            // The last probe is javaHome/lib/src.zip. Only a file that exists is added, so a JDK
            // without sources simply contributes nothing.
            if (!sourceZip.exists()) {
                sourceZip = new File(javaHome, "lib" + File.separator + SRC_ZIP_NAME);
            }
            if (sourceZip.exists()) {
                allSourcePaths.add(sourceZip.toString());
            }
        }
        allSourcePaths.addAll(session.getSourcePaths());
        final List<String> allClasspathPaths = new ArrayList<String>();
        // The runtime jar is added only for launched sessions that have a JVM configuration, and
        // only if it exists on disk.
        if (jvmConfiguration != null && session.getAttachMode().getStartupMode() == StartupMode.LAUNCH) {
            final File runtimeJar = jvmConfiguration.getRuntimeJar();
            if (runtimeJar.exists()) {
                allClasspathPaths.add(runtimeJar.getPath());
            }
        }
        allClasspathPaths.addAll(session.getClassPath());
        final String mainClassOrJar = session.getMainClass();
        // A main class ending in ".jar", in any letter case, is treated as an executable jar and
        // put on the classpath.
        if (mainClassOrJar.toLowerCase().endsWith(".jar")) {
            allClasspathPaths.add(mainClassOrJar);
        }
        final List<String> allResolvedClasspathPaths = this.resolvePaths(allClasspathPaths);
        final List<String> allResolvedSourcePaths = this.resolvePaths(allSourcePaths);
        final String externalViewerCommand = settings.getExternalSourceViewer().trim();
        // A blank external viewer command, or forceInternalViewer, sends the request to the
        // internal viewer.
        if (!externalViewerCommand.trim().isEmpty() && !forceInternalViewer) {
            this.openSourceFile(externalViewerCommand, packageName, className, fileName, sourcePaths, allResolvedSourcePaths, javaHome, allResolvedClasspathPaths);
        }
        else {
            this.showSourceViewer(packageName, className, fileName, sourcePaths, allResolvedSourcePaths, javaHome, allResolvedClasspathPaths, forceInternalViewer, true);
        }
    }

    /**
     * Resolves each path through ProfilerPaths, keeping the order and the count of the input list.
     */
    private List<String> resolvePaths(final List<String> paths) {
        final List<String> resolvedPaths = new ArrayList<String>(paths.size());
        for (final String path : paths) {
            resolvedPaths.add(ProfilerPaths.resolve(path).getPath());
        }
        return resolvedPaths;
    }

    public void showQuickStartDialog() {
        final CommandLinkDialogBuilder commandLink = new CommandLinkDialogBuilder(QuickStartOption.getCommandLinks())
                .setTitle(WindowMessages.get("quickstart.title"))
                .setHeader(WindowMessages.get("quickstart.header", "There are many things you can do with ZendeNo. Choose below from a selection of common use cases."))
                .setIcon(ApplicationWindow.QUICKSTART_ICON);
        QuickStartOption quickStartCategory;
        // With the property set, the dialog is skipped and the start center opens with STARTCENTER
        // preselected.
        if (Boolean.getBoolean(DISABLE_QUICK_START_PROPERTY)) {
            quickStartCategory = QuickStartOption.STARTCENTER;
        }
        else {
            // A null result means the dialog was dismissed, and then neither branch below runs.
            quickStartCategory = (QuickStartOption) AppResources.showCommandLinkDialog(this.getFrame(), commandLink, true, MessageFlag.QUICKSTART, 600);
        }
        if (quickStartCategory == QuickStartOption.SNAPSHOT) {
            // The snapshot option bypasses the start center. handleWindowType gets a null dialog,
            // so MainFrame.chooseSnapshot asks the user for the file in this window.
            this.handleWindowType(StartCenterResult.TYPE_SNAPSHOT, this, null);
        }
        else if (quickStartCategory != null) {
            this.runStartCenter(quickStartCategory);
        }
    }

    public void showStartCenterDialog() {
        this.runStartCenter(null);
    }

    /**
     * Makes the window visible before the dialog, so the dialog has a showing owner.
     * openQuickStart and showAbout do the same.
     */
    public void openStartCenter() {
        this.setWindowVisible(true);
        this.showStartCenterDialog();
    }

    public void openQuickStart() {
        this.setWindowVisible(true);
        this.showQuickStartDialog();
    }

    public void showAbout() {
        this.setWindowVisible(true);
        AboutDialog.show(FrontendApplication.getInstance());
    }

    /**
     * Loops around the start-center dialog. Each pass shows it, reads the result and maps it to a
     * window class. It then opens or reuses a window and hands over the chosen action. A failed
     * action shows the dialog again, but only while the target window is still this one. For
     * example, choosing to compare snapshots maps to ComparisonFrame, handleWindowType returns
     * true for it, and the loop ends.
     */
    public void runStartCenter(final QuickStartOption quickStartCategory) {
        final StartCenterDialog startCenterWindow = this.getStartCenterWindow();
        startCenterWindow.setBounds(startCenterWindow.getPreferredBounds());
        startCenterWindow.setQuickStartOption(quickStartCategory);
        ApplicationWindow applicationWindow = this;
        StartCenterResult resultType;
        do {
            if (applicationWindow != this) {
                applicationWindow.setWindowVisible(false);
            }
            startCenterWindow.setVisible(true);
            resultType = startCenterWindow.getResultType();
            if (resultType == StartCenterResult.TYPE_SNAPSHOT) {
                final SnapshotSelection snapshotSelection = startCenterWindow.getSnapshotSelection();
                // If the chosen snapshot file is already open in another window, the application
                // switches to that window and this method returns early.
                if (snapshotSelection != null && FrontendApplication.openInExistingWindow(snapshotSelection.getFile(), this)) {
                    return;
                }
            }
            final Class<? extends ApplicationWindow> classForType = this.classForType(resultType);
            // A result without a window class, such as TYPE_NONE after a cancel, leaves the loop.
            if (classForType == null) {
                break;
            }
            final ApplicationWindow openWindow = this.openWindow(classForType, applicationWindow);
            if (openWindow == null) {
                // When openWindow cancels, the result is forced to TYPE_NONE. handleWindowType
                // then returns false, and since the window is still this one, the dialog comes up
                // again.
                resultType = StartCenterResult.TYPE_NONE;
            }
            else {
                applicationWindow = openWindow;
            }
        } while (!this.handleWindowType(resultType, applicationWindow, startCenterWindow) && applicationWindow == this);
        // If this window ended the loop hidden, for example after transferTo moved its work to
        // another window, it is closed through the application.
        if (!this.isWindowShowing()) {
            FrontendApplication.getInstance().closeWindow(this, true);
        }
    }

    @Override
    public void licenseChanged(final LicenseEvent event) {
        // License events may arrive on any thread, so the panel update is posted to the event
        // dispatch thread.
        EventQueue.invokeLater(() -> this.getContentPanel().updateLicenseState());
    }

    /**
     * Every session, attach and snapshot result opens in a MainFrame, and comparing snapshots
     * opens a ComparisonFrame. Any other result gives null, which ends the start-center loop.
     */
    private Class<? extends ApplicationWindow> classForType(final StartCenterResult resultType) {
        switch (resultType) {
            case TYPE_SESSION:
            case TYPE_ATTACH:
            case TYPE_ATTACH_HPROF:
            case TYPE_ATTACH_JFR:
            case TYPE_ATTACH_REMOTE:
            case TYPE_SNAPSHOT: {
                return MainFrame.class;
            }
            case TYPE_COMPARE_SNAPSHOTS: {
                return ComparisonFrame.class;
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Carries out the start-center choice in the given window. True means it was handled; false
     * lets runStartCenter show the dialog again. The casts rely on the classForType mapping.
     * TYPE_NONE gives false, and unlisted results such as a snapshot comparison give true.
     */
    private boolean handleWindowType(final StartCenterResult resultType, final ApplicationWindow applicationWindow, final StartCenterDialog startCenterDialog) {
        switch (resultType) {
            case TYPE_SESSION:
            case TYPE_ATTACH:
            case TYPE_ATTACH_REMOTE: {
                return ((MainFrame) applicationWindow).startSession(resultType, startCenterDialog);
            }
            case TYPE_ATTACH_HPROF: {
                // HPROF handling needs an HprofAttachTarget. Any other target, or none, gives
                // false.
                final AttachTarget hprofTarget = startCenterDialog.getAttachTarget();
                if (hprofTarget instanceof HprofAttachTarget) {
                    return ((MainFrame) applicationWindow).openHprof((HprofAttachTarget) hprofTarget);
                }
                return false;
            }
            case TYPE_ATTACH_JFR: {
                final AttachTarget jfrTarget = startCenterDialog.getAttachTarget();
                // JFR needs a target that reports JFR support. The JFR settings are read from the
                // same dialog.
                if (jfrTarget != null && jfrTarget.supportsJfr()) {
                    return ((MainFrame) applicationWindow).openJfr(jfrTarget, startCenterDialog.getJfrSettings());
                }
                return false;
            }
            case TYPE_SNAPSHOT: {
                // The dialog is null when this is reached from the quick start. Then
                // chooseSnapshot asks for the file instead. With a selection, a non-null import
                // format marks the file as an import, and success means openSnapshot returned a
                // non-null value.
                final SnapshotSelection snapshotSelection = (startCenterDialog != null) ? startCenterDialog.getSnapshotSelection() : null;
                if (snapshotSelection != null) {
                    final ImportFormat importFormat = snapshotSelection.getImportFormat();
                    final File file = snapshotSelection.getFile();
                    return ((MainFrame) applicationWindow).openSnapshot(file, false, importFormat != null, importFormat, false) != null;
                }
                return ((MainFrame) applicationWindow).chooseSnapshot();
            }
            case TYPE_NONE: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Decides which window handles the choice, based on the given window's target. CANCEL gives
     * null. THIS_WINDOW first calls prepareClose, then reuses that window if it already has the
     * requested class, or this window if this has the class. Otherwise a new instance is built
     * through its no-argument constructor, marked managed and registered. NEW_WINDOW shows the
     * result beside the old window; other targets move into it through transferTo. Construction
     * failures are rethrown unchecked.
     */
    public <F extends ApplicationWindow> F openWindow(final Class<F> clazz, final ApplicationWindow applicationWindow) {
        final WindowTarget target = applicationWindow.getTarget();
        if (target == WindowTarget.CANCEL) {
            return null;
        }
        if (target == WindowTarget.THIS_WINDOW) {
            applicationWindow.prepareClose();
        }
        ApplicationWindow applicationWindow2;
        if (target != WindowTarget.THIS_WINDOW || !clazz.isInstance(applicationWindow)) {
            if (target == WindowTarget.THIS_WINDOW && clazz.isInstance(this)) {
                applicationWindow2 = (ApplicationWindow) clazz.cast(this);
            }
            else {
                try {
                    applicationWindow2 = clazz.getDeclaredConstructor().newInstance();
                    applicationWindow2.getFrame().setManaged(true);
                    FrontendApplication.getInstance().registerWindow(applicationWindow2);
                }
                catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
            if (target == WindowTarget.NEW_WINDOW) {
                applicationWindow2.setWindowVisible(true);
            }
            else {
                this.transferTo(applicationWindow2, applicationWindow);
            }
            return (F) clazz.cast(applicationWindow2);
        }
        return (F) clazz.cast(applicationWindow);
    }

    /**
     * The new window takes the old bounds and is shown before the old one goes away, so one window
     * stays on screen. This window is only hidden, while any other window is closed through the
     * application.
     */
    private void transferTo(final ApplicationWindow applicationWindow, final ApplicationWindow applicationWindow2) {
        applicationWindow.setBounds(applicationWindow2.getBounds());
        applicationWindow.setWindowVisible(true);
        if (applicationWindow2 == this) {
            applicationWindow2.setWindowVisible(false);
        }
        else {
            FrontendApplication.getInstance().closeWindow(applicationWindow2, true);
        }
    }


    /**
     * The order matters. Actions must exist before the menus and tool bar that use them. The frame
     * and start-center dialog must exist before layout, and layout needs the tool bar panel.
     */
    protected void initialize(final boolean maximize) {
        createActions();
        createStartCenterWindow();
        createMenuBar();
        createToolBarPanel();
        layoutWindow(maximize);
        attachListeners();
    }

    /**
     * Each action is stored by its class in actionsByClass, so a later action of the same class
     * replaces the earlier one. The custom help action and the close and exit WindowActions are
     * created here but not registered.
     */
    protected void createActions() {
        registerAction(_startCenterAction = new StartCenterAction(this));
        registerAction(_configAction = new ConfigAction(this));
        registerAction(_navigationAction = new NavigationAction(this));
        registerAction(_snapshotAction = new SnapshotAction(this));
        registerAction(_dataViewAction = new DataViewAction(this));
        registerAction(_memoryAction = new MemoryAction(this));
        registerAction(_gcAction = new GcAction(this));
        registerAction(_toolbarSeparator = new ToolbarSeparatorAction());
        registerAction(_toolsAction = new ToolsAction());
        registerAction(_viewAction = new ViewAction());
        registerAction(_sessionAction = new SessionAction(getFrame()));
        registerAction(_searchAction = new SearchAction(this));
        registerAction(_openAction = new OpenAction(this));
        registerAction(_recentFilesAction = new RecentFilesAction(this));
        registerAction(_viewModeAction = new ViewModeAction(getFrame()));
        registerAction(_exitAction = new ExitAction(FrontendApplication.WEBSITE_URL));
        registerAction(_reportAction = new ReportAction());
        registerAction(_helpIndexAction = new HelpIndexAction());
        registerAction(_contactSupportAction = new ContactSupportAction(WindowMessages.get("contact.support.action")));
        registerAction(_contactSalesAction = new ContactSalesLinkAction(WindowMessages.get("contact.sales.action")));
        registerAction(_threadAction = new ThreadAction(getFrame()));
		registerAction(_toolBarAction = new ToolBarAction(this));
		// The custom help action exists only when all three system properties are set. If any one
		// is missing, the menu and the tool bar leave it out.
		final String customHelpUrl = System.getProperty("custom.help.url");
		final String customHelpToolBarText = System.getProperty("custom.help.toolBarText");
		final String customHelpActionName = System.getProperty("custom.help.actionName");
		if (customHelpUrl != null && customHelpToolBarText != null && customHelpActionName != null) {
            _customHelpAction = new CustomHelpAction(customHelpActionName, customHelpToolBarText, customHelpUrl);
		}
        registerAction(_helpAction = new HelpAction());
        registerAction(_aboutAction = new AboutAction());
        registerAction(_licenseAction = new LicenseAction());
        registerAction(_probeAction = new ProbeAction(getFrame()));
        registerAction(_macWindowAction = new MacWindowAction());
        _closeWindowAction = new WindowAction(FrontendMessages.getMessage("close.window.action"), CLOSE_WINDOW_ICON);
        // "ShortDescription" is the key behind Action.SHORT_DESCRIPTION, which Swing components
        // built from the action show as their tooltip.
        _closeWindowAction.putValue("ShortDescription", WindowMessages.get("close.window.description"));
        _exitZendeNoAction = new WindowAction(WindowMessages.get("exit.zendeno.action"), AppResources.EXIT_ICON);
        _exitZendeNoAction.putValue("ShortDescription", WindowMessages.get("exit.zendeno.description", new Object[]{ "ZendeNo" }));
    }

    protected void createStartCenterWindow() {
        // Creates the frame here because the dialog below takes this window as its owner. In
        // headless mode no dialog is made, so getStartCenterWindow returns null.
        createFrame();
        if (!FrontendApplication.getInstance().isHeadless()) {
            startCenterWindow = new StartCenterDialog(this);
        }
	}
    
	/**
	 * Menu order is application menu, View, any subclass menus, Window, then Help. View and Help
	 * are created empty; their builders hold the items, and populateMenus fills them.
	 */
	private void createMenuBar() {
        final JMenuBar menuBar = new JMenuBar();
        final ApplicationMenu applicationMenu = new ApplicationMenu(getMenuTitle());
        populateApplicationMenu(applicationMenu);
        this.bindAccelerator(applicationMenu.add(_closeWindowAction), _closeWindowAction, KeyStroke.getKeyStroke('W', ApplicationMenu.MENU_SHORTCUT_MASK));
        this.bindAccelerator(applicationMenu.add(_exitZendeNoAction), _exitZendeNoAction, KeyStroke.getKeyStroke('X', ApplicationMenu.MENU_SHORTCUT_MASK | 0x200));
        menuBar.add(applicationMenu);
        _viewMenu = new ApplicationMenu(WindowMessages.get("view.menu"));
        menuBar.add(_viewMenu);
        (_viewMenuBuilder = new MenuBuilder()).addSeparator(MenuBuilder.PRIORITY_LOW + 40);
        _viewMenuBuilder.add(_toolsAction, MenuBuilder.PRIORITY_LOW + 40);
        customizeMenuBar(menuBar);
        menuBar.add(getWindowMenu());
        _helpMenu = new ApplicationMenu(WindowMessages.get("help.menu"));
        _helpMenuBuilder = new MenuBuilder();
        // F1 is bound to the tool bar action. The remaining help items go into the help and
        // miscellaneous groups, split by separators.
        this.bindAccelerator(_helpMenuBuilder.add(_toolBarAction, MenuBuilder.GROUP_HELP), _toolBarAction, KeyStroke.getKeyStroke("F1"));
        if (_customHelpAction != null) {
            _helpMenuBuilder.add(_customHelpAction, MenuBuilder.GROUP_HELP);
        }
        _helpMenuBuilder.add(_helpAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_licenseAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_aboutAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_searchAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_reportAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.addSeparator(MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_threadAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.addSeparator(MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_helpIndexAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_contactSalesAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_contactSupportAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_exitAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.addSeparator(MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_viewModeAction, MenuBuilder.GROUP_MISC);
        _helpMenuBuilder.add(_probeAction, MenuBuilder.GROUP_MISC);
        menuBar.add(_helpMenu);
        // A theme updater exists only when the look and feel supports a custom menu bar.
        // windowActivated and windowDeactivated forward to it.
        if (LafFeatures.CUSTOM_MENU_BAR) {
            lafBinding = new MenuBarThemeUpdater(ProfilerContext.getInstance().getSettings(), menuBar);
        }
        setMenuBar(menuBar);
    }
	
	@Override
	protected void windowActivated(final WindowEvent windowEvent, final WindowUtils windowUtils)
	{
		super.windowActivated(windowEvent, windowUtils);
		if (lafBinding != null) {
			lafBinding.activate();
		}
	}
	@Override
	protected void windowDeactivated(final WindowEvent windowEvent)
	{
		super.windowDeactivated(windowEvent);
		if (lafBinding != null) {
			lafBinding.deactivate();
		}
	}
    /**
     * Hook called between the View menu and the Window menu, so menus a subclass adds appear
     * there.
     */
    protected void customizeMenuBar(JMenuBar menuBar) {
    }

    /**
     * Open and Recent Files share the O key, with Recent Files adding an extra modifier. The
     * window action is added only on macOS. The closing separator divides these items from the
     * Close and Exit entries that createMenuBar appends.
     */
    protected void populateApplicationMenu(JMenu menu) {
		this.bindAccelerator(menu.add(_openAction), _openAction, KeyStroke.getKeyStroke('O', ApplicationMenu.MENU_SHORTCUT_MASK));
    	this.bindAccelerator(menu.add(_recentFilesAction), _recentFilesAction, KeyStroke.getKeyStroke('O', ApplicationMenu.MENU_SHORTCUT_MASK | 0x200));
    	menu.add(_toolbarSeparator);
        if (Util.isMacOS()) {
            menu.add(_macWindowAction);
        }
        menu.addSeparator();
	}
	
	protected void bindAccelerator(final JMenuItem menuItem, final Action action, final KeyStroke keyStroke) {
        // Setting the key on both the menu item and the action keeps the shortcut shown
        // consistently wherever the action is used.
        menuItem.setAccelerator(keyStroke);
        action.putValue("AcceleratorKey", keyStroke);
    }

    protected void createToolBarPanel() {
    	_toolBarPanel = new ToolBarPanel();
    	_toolBarModel = new ToolBarModel(true);
    	// The subclass customizes the model first, so its entries come before the specific group
    	// and the global actions added below.
    	customizeToolBarModel(_toolBarModel);
        if (hasSpecificMenu()) {
        	_toolBarModel.addGroup(new ToolBarGroup(WindowMessages.get("view.specific.menu")).
					 setDescription(WindowMessages.get("view.specific.toolbar.group.description")), ToolBarModel.SECTION_SPECIFIC);
        }
        _toolBarModel.addAction(_toolsAction, ToolBarModel.SECTION_GLOBAL);
        _toolBarModel.addSeparator(ToolBarModel.SECTION_GLOBAL);
        _toolBarModel.addAction(_toolBarAction, ToolBarModel.SECTION_GLOBAL);
        if (_customHelpAction != null) {
            _toolBarModel.addAction(_customHelpAction, ToolBarModel.SECTION_GLOBAL);
        }
        _toolBarModel.addSeparator(ToolBarModel.SECTION_GLOBAL);
        // Renders the model with no extra entry. Subclasses later call setToolBarEntry to add
        // their own.
        setToolBarEntry(null);
	}
        
    /**
     * By default a group for view-specific tool bar entries is added. Subclasses return false to
     * leave it out.
     */
    protected boolean hasSpecificMenu() {
    	return true;
    }

    protected void customizeToolBarModel(ToolBarModel model) {
    	
    }
    
    protected void layoutWindow(final boolean maximize)
    {
        setTitle(getWindowTitle());
        // Screenshot mode always computes maximized bounds.
        Rectangle bounds = computeBounds(maximize || FrontendApplication.isScreenshotMode());
        if (FrontendApplication.isCompactMode() && !FrontendApplication.getInstance().isHeadless()) {
            final Rectangle bounds2 = ScreenUtils.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
            // Compact mode puts the window near the right edge of the default screen. For example,
            // a screen at x = 0 with width 1920 gives x = 1920 - 1250 - 5 = 665. A maximized
            // compact window also starts at y = 50.
            bounds.x = bounds2.x + bounds2.width - 1250 - 5;
            if (maximize) {
                bounds.y = 50;
            }
        }
        setBounds(bounds);
        JPanel contentPanel;
        // Headless runs use OffscreenPanel so components can get a Graphics without a screen.
        if (FrontendApplication.getInstance().isHeadless()) {
            contentPanel = new OffscreenPanel();
        }
        else {
            contentPanel = new JPanel();
        }
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(this._toolBarPanel, "North");
        // The tool bar sits at the top and the subclass fills the rest through addPanelContent.
        // The launch request is forwarded only after the content pane is set.
        addPanelContent(contentPanel);
        setContentPane(contentPanel);
        toolBarStyleChanged();
        final LaunchRequest launchRequest = FrontendApplication.getInstance().getLaunchRequest();
        if (launchRequest != null) {
            getContentPanel().handleLaunchRequest(launchRequest, true);
        }
    }
	
	

	protected void addPanelContent(final JPanel contentPanel) {
	}

	/**
     * Attaches the window listeners.
     */
    protected void attachListeners() 
    {
		// The frame does nothing by itself on close. The listener below routes the close to the
		// application's closeWindow, the same way the Close action does.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() 
		{
			@Override
			public void windowClosing(WindowEvent event)
			{
				FrontendApplication.getInstance().closeWindow(ApplicationWindow.this, false);
			}
		});
		// Adds a context menu to the tool bar panel, which createToolBarPanel must already have
		// built.
		new ToolBarContextMenu().install(_toolBarPanel);
    }
    
    protected void registerAction(Action action) {
    	actionsByClass.put(action.getClass(), action);
    }

    /**
     * Finds the outer class's source in the source paths or classpath; an archive entry is first
     * extracted to a temp file. $FILE is replaced by the quoted path, and quoteReplacement keeps
     * backslashes and dollar signs in the path literal. For example, "editor $FILE" with
     * /tmp/A.java becomes editor "/tmp/A.java".
     */
    private void openSourceFile(final String command, final String packageName, final String className, final String fileName,
            final String sourcePaths, final List<String> allSourcePaths,
            final String javaHome, final List<String> allClasspathPaths) {
        String outerClassName = className;
        // strip the inner class part after '$'
        final int index = className.indexOf(36);
        if (index > -1) {
            outerClassName = className.substring(0, index);
        }
        final SourceLocation location = SourceLocation.find(packageName, outerClassName, allSourcePaths, allClasspathPaths, javaHome, null, null);
        if (location == null) {
            // The message names the class with its package, or just the class name when the
            // package is empty.
            final String qualifiedName = (packageName.isEmpty()) ? className : (packageName + "." + className);
            AppResources.showMessage(this.getFrame(), WindowMessages.pattern("class.not.found.in.source.path.alert", "The class {0}\ncould not be found in the source path.").format(qualifiedName), null, 0);
            return;
        }
        String sourceFile;
        if (location.isArchiveEntry()) {
            final String archivePath = location.getArchivePath();
            String entryPrefix = location.getEntryPrefix();
            // The prefix gets a slash only when it is not empty. For example, prefix "src",
            // package "java.util" and class "List" give "src/java/util/List.java".
            if (!entryPrefix.isEmpty()) {
                entryPrefix += "/";
            }
            sourceFile = this.extractSourceEntry(archivePath, entryPrefix + packageName.replace('.', '/') + "/" + outerClassName + ".java");
            if (sourceFile == null) {
                return;
            }
        }
        else {
            sourceFile = location.getFile().getPath();
        }
        String commandLine = command.replaceAll("\\$FILE", "\"" + Matcher.quoteReplacement(sourceFile) + "\"");
        // When the command uses $LINE after its first two characters, the internal viewer loads
        // the class without taking focus so its caret line can fill in the value.
        if (commandLine.indexOf("$LINE") > 1) {
            this.showSourceViewer(packageName, className, fileName, sourcePaths, allSourcePaths, javaHome, allClasspathPaths, false, false);
            commandLine = commandLine.replaceAll("\\$LINE", String.valueOf(this.sourceViewer.getSourcePanel().getCaretLine()));
        }
        try {
            Runtime.getRuntime().exec(commandLine);
        }
        catch (IOException ex) {
            AppResources.showMessage(this.getFrame(), WindowMessages.get("external.viewer.not.launched.alert"),
                    WindowMessages.pattern("external.viewer.not.launched.message", "The external source viewer command:\n\n{0}\n\nfailed with the following error message:\n\n{1}").format(commandLine, ex.getMessage()), 0);
        }
    }

    /**
     * A cache hit returns at once without opening the archive. On a miss the entry is copied to
     * java.io.tmpdir under a flat name, e.g. "java/util/List.java" becomes "java_util_List.java",
     * and the file is deleted when the JVM exits. A missing entry or an I/O error shows a message
     * and returns null without caching, so a later call tries again.
     */
    private String extractSourceEntry(final String archivePath, final String entryName) {
        final String cacheKey = archivePath + "!" + entryName;
        String extractedPath = ApplicationWindow.extractedSources.get(cacheKey);
        if (extractedPath == null) {
            try {
                try (ZipFile zipFile = new ZipFile(archivePath)) {
                    final ZipEntry entry = zipFile.getEntry(entryName);
                    if (entry == null) {
                        AppResources.showMessage(this.getFrame(), WindowMessages.get("source.archive.not.extracted.alert"),
                                WindowMessages.pattern("source.archive.zip.entry.error.message", "Could not find ZIP entry\n\n{0,comment:file path}\n\nin archive\n\n{1,comment:file path}").format(entryName, archivePath), 0);
                        return null;
                    }
                    final File file = new File(System.getProperty("java.io.tmpdir"), entryName.replace('/', '_'));
                    StreamUtils.copyToFile(zipFile.getInputStream(entry), file);
                    file.deleteOnExit();
                    extractedPath = file.getPath();
                    ApplicationWindow.extractedSources.put(cacheKey, extractedPath);
                }
                return extractedPath;
            }
            catch (IOException ex) {
                AppResources.showMessage(this.getFrame(), WindowMessages.get("source.archive.not.extracted.alert"),
                        WindowMessages.pattern("source.archive.extract.error.message", "Error when extracting\n\n{0}\n\nfrom archive\n\n{1}\n\nErrorMessage: {2}").
                                format(entryName, archivePath, ex.getMessage()), 0);
                return null;
            }
        }
        return extractedPath;
    }

    /**
     * The viewer is built on the event dispatch thread while a progress dialog runs, then reused.
     * loadSourceViewer takes the classpath before the Java home, the reverse of this method's
     * parameter order.
     */
    private void showSourceViewer(String finalClassName, String finalClassName2, final String finalFileName,
                                  final String finalFileName1, final List<String> finalSourcePaths,
                                  final String finalRuntimeLibraryPath,
                                  final List<String> finalClasspathPaths, final boolean selectSourceView,
                                  final boolean requestFocus) {
        if (this.sourceViewer == null) {
            this.sourceViewer = BackgroundTask.runWithProgress(() -> ComponentBinder.invokeOnEdt(() -> new SourceViewer(this)), WindowMessages.get("loading.source.and.bytecode.viewer.label"), this.getFrame());
        }
        this.loadSourceViewer(sourceViewer, requestFocus, finalClassName, finalClassName2, finalFileName, finalFileName1, finalSourcePaths, finalClasspathPaths, finalRuntimeLibraryPath, selectSourceView);
    }

    private void loadSourceViewer(final SourceViewer sourceViewer, final boolean requestFocus, final String finalClassName,
                                  final String finalClassName2, final String finalFileName, final String finalFileName1,
                                  final List<String> finalSourcePaths, final List<String> finalClasspathPaths,
                                  final String finalRuntimeLibraryPath, final boolean selectSourceView) {
        // When requestFocus is false, as on the $LINE path, the viewer loads the source without
        // being shown or raised.
        if (requestFocus) {
            sourceViewer.setWindowVisible(true);
            sourceViewer.bringToFront();
        }
        sourceViewer.showSource(finalClassName, finalClassName2, finalFileName, finalFileName1, finalSourcePaths, finalClasspathPaths, finalRuntimeLibraryPath, selectSourceView);
    }

    public void writeHtmlHeader(PrintWriter pw) {
	}

    /**
     * Writes one HTML table row with the export time, in the default locale's long date and time
     * format.
     */
    protected void writeExportInfo(final PrintWriter printWriter) {
		printWriter.print("<tr>");
		printWriter.print("<td><b>" + WindowMessages.get("time.of.export.label") + "</b></td> ");
		printWriter.print("<td>");
		printWriter.print(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()));
		printWriter.print("</td></tr>\n");
    }

    public void registerDataListener(final DataListener dataListener, final ViewRefresher viewRefresher) {
        // Only the data listener is passed to the window menu.
        getWindowMenu().addDataListener(dataListener);
    }
    
	public boolean isNewWindowAllowed()
	{
		return true;
	}

    public void releaseResources() {
        // Shuts OS integration down when it is active, except in compact mode.
        if (OsIntegration.isActive() && !FrontendApplication.isCompactMode()) {
            OsIntegration.shutdown();
        }
    }

    public boolean acceptFilter(final FilterListener filterListener) {
        return true;
    }

    public boolean acceptPath(final String path) {
        return true;
    }

    /**
     * Empty by default; subclasses return their own status line.
     */
    public String getStatusText() {
        return "";
    }

    public <F extends ApplicationWindow> void addViewRefresher(final ViewRefresher<F> viewRefresher) {
    }

	/**
	 * One class serves both Close and Exit. actionPerformed tells them apart by comparing identity
	 * with the two fields, so any other instance does nothing.
	 */
	protected class WindowAction extends AbstractAction
	{
		public WindowAction(final String name, final Icon icon) {
			super(name, icon);
		}
		
		@Override
		public void actionPerformed(final ActionEvent actionEvent) {
			final FrontendApplication application = FrontendApplication.getInstance();
			if (this == _closeWindowAction) {
				application.closeWindow(ApplicationWindow.this, false);
			}
			else if (this == _exitZendeNoAction) {
				// The frame is passed as the parent for the exit.
				application.exit(ApplicationWindow.this.getFrame(), false);
			}
		}
	}

    /**
     * Stands in for the content pane in headless mode. getGraphics draws into a 100 by 100 ARGB
     * image, and calling addNotify in the constructor makes the panel displayable without a window
     * on screen.
     */
    private static class OffscreenPanel extends JPanel
    {
        private BufferedImage _image;
        
        public OffscreenPanel()
        {
            _image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            addNotify();
        }
        
        @Override
        public Graphics getGraphics()
        {
            final Graphics graphics = _image.getGraphics();
            // Copies the panel font into the image graphics, so text measured with it matches the
            // panel's settings.
            graphics.setFont(getFont());
            return graphics;
        }
    }

	// ApplicationWindow fields
	private Map<Class, Action> actionsByClass = new HashMap<Class, Action>();
	private OpenAction _openAction;
	private ToolbarSeparatorAction _toolbarSeparator;
	private StartCenterAction _startCenterAction;
	private ConfigAction _configAction;
	private NavigationAction _navigationAction;
	private SnapshotAction _snapshotAction;
	private DataViewAction _dataViewAction;
	private MemoryAction _memoryAction;
	private GcAction _gcAction;
	private SearchAction _searchAction;
	private RecentFilesAction _recentFilesAction;
	
	/**
	 * Compared by identity in WindowAction.actionPerformed, and not registered in actionsByClass.
	 */
	private ApplicationWindow.WindowAction _closeWindowAction;
	private ApplicationWindow.WindowAction _exitZendeNoAction;
	private ViewModeAction _viewModeAction;
	private ToolBarAction _toolBarAction;
	/**
	 * Null unless all three custom.help properties were set; the menu and the tool bar skip it
	 * when null.
	 */
	private CustomHelpAction _customHelpAction;
	private HelpAction _helpAction;
	private AboutAction _aboutAction;
	private LicenseAction _licenseAction;
	private ExitAction _exitAction;
	private ReportAction _reportAction;
	private HelpIndexAction _helpIndexAction;
	private ContactSalesAction _contactSupportAction;
	private ContactSalesAction _contactSalesAction;
	private ThreadAction _threadAction;
	private ProbeAction _probeAction;
	private SessionAction _sessionAction;
	private ToolsAction _toolsAction;
	private ViewAction _viewAction;
	private MacWindowAction _macWindowAction;
	
	private ToolBarPanel _toolBarPanel;
	private ToolBarModel _toolBarModel;
	private JMenu _viewMenu;
	private MenuBuilder _viewMenuBuilder;
	private JMenu _helpMenu;
	private MenuBuilder _helpMenuBuilder;
	/**
	 * Null in headless mode and after dispose.
	 */
	private StartCenterDialog startCenterWindow;
	/**
	 * Created by the first showSourceViewer call and reused afterwards.
	 */
	private SourceViewer sourceViewer;
	private SearchPanel _searchPanel;
	private ResultsWindow _resultsWindow;
	/**
	 * Weak, so registered listeners can be collected. Synchronized because registration and
	 * notification go through the same set.
	 */
	private Set<RefreshListener> _refreshListeners = Collections.synchronizedSet(new WeakSet<>());
	/**
	 * Set only once a macOS main window has been shown.
	 */
	private Timer _resizeTimer;
	/**
	 * Null unless the look and feel supports a custom menu bar; the activation handlers check for
	 * that.
	 */
	private MenuBarThemeUpdater lafBinding;
}
