/*
 * Top-level window for comparing snapshots. It builds a status bar, a comparison model and a
 * comparison view, puts four comparison actions into the File menu and tool bar, and fills the
 * snapshot list from recent files when it is first shown. The model is the shared state, and
 * placeholders, panels and the navigation check reach it through getComparisonModel. View panels,
 * status text and help topics are forwarded to the controller held by the analysis cache
 * singleton. The overridden hooks read each other's fields, so actions and the model must exist
 * before the tool bar, menu and layout use them.
 */
package com.zendeno.frontend.comparison;

import com.sylanex.widgets.DialogResult;
import com.sylanex.widgets.KeyBindings;
import com.sylanex.ui.widgets.WindowChoice;
import com.sylanex.ui.widgets.options.Option;
import com.sylanex.ui.widgets.options.OptionList;
import com.zendeno.frontend.comparison.actions.ComparisonViewAction;
import com.zendeno.frontend.comparison.actions.CopyAction;
import com.zendeno.frontend.comparison.actions.DeleteAction;
import com.zendeno.frontend.comparison.actions.RefreshAction;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.window.StatusBar;
import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.window.view.NameFilter;
import com.zendeno.frontend.window.view.TableRowSource;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.actions.ViewAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.model.AnalysisCache;
import com.zendeno.model.control.Controller;
import com.zendeno.settings.HelpTopics;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class SnapshotComparisonFrame extends BaseWindow {
	public static final ImageIcon icon16 = GuiHelper.loadIcon("compare_16.png");
	public static final ImageIcon icon24 = GuiHelper.loadIcon("compare_24.png");
	private static final ImageIcon icon32 = GuiHelper.loadIcon("compare_32.png");
	/**
	 * Shared row source that is always available and adds no content. Its copy returns itself, so
	 * one instance serves every use.
	 */
	public static final TableRowSource<SnapshotComparisonFrame> alwaysAllowed = new EmptyPlaceholder();

	/**
	 * Fallback preferences key, used when the model supplies none.
	 */
	public static final String preferencesKey = "zendeno.comparisons";

	/**
	 * Last id handed out by nextId. It starts at zero.
	 */
	private int counter;

	private ComparisonStatusBar statusBar;
	private ComparisonView comparisonView;
	private RefreshAction refreshAction2;
	private ComparisonViewAction viewAction2;
	private CopyAction copyAction;
	private DeleteAction deleteAction;
	private ComparisonModel comparisonModel;
	/**
	 * Name patterns consulted by isAllowed. The field is null until setAllowedNames is called.
	 */
	private String[] allowedNames;

	public SnapshotComparisonFrame() {
		initWindow(false);
	}

	@Override
	public Icon getWindowIcon() {
		return icon16;
	}

	@Override
	public List<? extends Image> getWindowIcons() {
		return Arrays.asList(icon16.getImage(), icon32.getImage());
	}

	/**
	 * Pre-increments under the frame's lock, so the first call returns 1 and the second 2, and
	 * concurrent callers do not receive the same value.
	 */
	public synchronized int nextId() {
		return ++counter;
	}

	public void addSnapshot(File file) {
		comparisonView.getSnapshotList().addSnapshot(new SnapshotEntry(file));
	}

	public ComparisonModel getComparisonModel() {
		return comparisonModel;
	}

	@Override
	public boolean canClose() {
		// Closing goes ahead only if the user confirms with YES in the settings-backed dialog.
		return GuiHelper.selectEnumWithSettings(getDialogParent(), "Really close snapshot comparison window?", DialogResult.YES,
				DialogResult.NO, 3, HelpTopics.CLOSE_COMPARISONS).isConfirmed();
	}

	@Override
	public void setWindowVisible(boolean visible) {
		// The old state is captured before the superclass changes it. Setup and loading of recent
		// files then run only on a hidden-to-visible transition, not on every call with true.
		boolean wasVisible = isWindowVisible();
		super.setWindowVisible(visible);
		if (visible && !wasVisible) {
			com.zendeno.frontend.comparison.ui.setup.ComparisonSetup.initialize(AnalysisCache.getInstance().getController().getSettings().getComparisonSettings(), this);

			SnapshotList table = comparisonView.getSnapshotList();
			List<File> recentFiles = FrontendApplication.getInstance().getRecentFiles();
			// Each recent file becomes a new snapshot row. With no recent files the list switches
			// to its empty state instead.
			for (File file : recentFiles) {
				table.addSnapshot(new SnapshotEntry(file));
			}
			if (recentFiles.size() == 0) {
				table.showEmptyState();
			}
		}
	}

	public RefreshAction getRefreshAction() {
		return refreshAction2;
	}

	public ComparisonViewAction getViewAction2() {
		return viewAction2;
	}

	public CopyAction getCopyAction() {
		return copyAction;
	}

	public DeleteAction getDeleteAction() {
		return deleteAction;
	}

	@Override
	public void setBusy(boolean busy) {

	}

	@Override
	public void prepareClose() {

	}

	@Override
	public String getPreferencesKey() {
		// The model's key takes priority. A null key falls back to the shared constant, so every
		// frame without its own key uses the same preferences entry.
		String key = comparisonModel.getPreferencesKey();
		if (key == null) {
			return preferencesKey;
		}
		return key;
	}

	@Override
	public String getFrameName() {
		return "SnapshotFrame";
	}

	@Override
	public void addViewPanel(BaseView frame) {
		controller().addViewPanel(frame);
	}

	@Override
	public void removeViewPanel(BaseView frame) {
		controller().removeViewPanel(frame);
	}

	@Override
	public void setStatusText(String text) {
		controller().setStatusText(text);
	}

	@Override
	public void setHelpTopic(String topic) {
		controller().setHelpTopic(topic);
	}

	/**
	 * Looked up on each call rather than cached, so forwarding reaches whichever controller the
	 * cache holds at that moment.
	 */
	private Controller controller() {
		return AnalysisCache.getInstance().getController();
	}

	@Override
	public WindowChoice getNavigationMode() {
		// With no open comparisons, the window is reused without asking the user.
		if (comparisonModel.getComparisons().isEmpty()) {
			return WindowChoice.THIS_WINDOW;
		}

		// A new window is offered as the default, and reusing this window is described to the user
		// as closing all open comparisons.
		OptionList list = new OptionList(Arrays.asList(new Option[]{new Option(WindowChoice.NEW_WINDOW).setDefault(true), new Option(WindowChoice.THIS_WINDOW).setDescription("If you select this option, all open snapshot comparisons will be closed.")}));

		WindowChoice mode = (WindowChoice) GuiHelper.selectFromList(getDialogParent(), list.setTitle("The Current Window Is In Use").setMessage("How do you wish to proceed?"), true);
		// A null result, such as from a dismissed dialog, is treated as CANCEL, so callers never
		// receive null.
		if (mode == null) {
			mode = WindowChoice.CANCEL;
		}
		return mode;
	}

	@Override
	protected String getWindowTitle() {
		return "Snapshot comparison - " + FrontendApplication.VERSION_TITLE;
	}

	@Override
	protected String getFileMenuTitle() {
		return "File";
	}

	@Override
	public StatusBar getController() {
		return statusBar;
	}

	public ComparisonView getComparisonView() {
		return comparisonView;
	}

	@Override
	protected void addFileMenuItems(JMenu menu) {
		// The comparison actions take F5 to F8 in that order, ahead of the base File items. The
		// view action added after them uses the shortcut mask with F12.
		bindAccelerator(menu.add(refreshAction2), refreshAction2, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		bindAccelerator(menu.add(viewAction2), viewAction2, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		bindAccelerator(menu.add(copyAction), copyAction, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		bindAccelerator(menu.add(deleteAction), deleteAction, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		menu.addSeparator();

		super.addFileMenuItems(menu);

		menu.setMnemonic('F');

		ViewAction action = getViewAction();
		bindAccelerator(menu.add(action), action, KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyBindings.SHORTCUT_MASK));
		menu.addSeparator();
	}

	@Override
	protected void customizeToolBar(JToolBar bar) {

		// Uses the action fields set in createActions, which would still be null if that hook had
		// not already run.
		bar.add(refreshAction2.createButton(true));
		bar.add(viewAction2.createButton(true));
		bar.add(copyAction.createButton(true));
		bar.add(deleteAction.createButton(true));
		bar.addSeparator();
		bar.add(getExportAction().createButton(true));
		bar.addSeparator();
		bar.add(getThreadAction().createButton(true));
	}

	@Override
	protected void customizeMenuBar(JMenuBar menuBar) {
		super.customizeMenuBar(menuBar);
	}

	@Override
	protected void createActions() {
		// Base actions are created first because the thread and view menu actions adjusted below
		// come from the superclass.
		super.createActions();

		refreshAction2 = new RefreshAction(this);
		viewAction2 = new ComparisonViewAction(this);
		copyAction = new CopyAction(this);
		deleteAction = new DeleteAction(this);

		// For this window the thread action is made unavailable and the view menu action is kept
		// out of the menu.
		getThreadAction().setAvailable(false);
		getViewMenuAction().setShownInMenu(false);
	}

	@Override
	protected void createMainPanel() {
		super.createMainPanel();

		// Built here so that later hooks such as buildLayout, customizePanel and getPreferencesKey
		// find these fields set.
		statusBar = new ComparisonStatusBar(this);
		comparisonModel = new ComparisonModel(this);
		comparisonView = new ComparisonView(this);
	}

	@Override
	protected void buildLayout(boolean toolbar) {
		super.buildLayout(toolbar);

		// The model is initialised only after the base layout has been built.
		comparisonModel.initialize();

		// Without a GUI, the four comparison actions are deactivated.
		if (FrontendApplication.getInstance().isNoGui()) {
			refreshAction2.deactivate();
			viewAction2.deactivate();
			copyAction.deactivate();
			deleteAction.deactivate();
		}
	}

	@Override
	protected void customizePanel(JPanel panel) {
		panel.add(comparisonView, BorderLayout.CENTER);
		panel.add(statusBar, BorderLayout.SOUTH);
	}

	@Override
	public void writeState(PrintWriter writer) {
		// Requires a selected comparison, whose info supplies the snapshot list written below.
		ComparisonInfo info = comparisonModel.getSelectedComparison().getInfo();

		writer.print("<tr>");
		writer.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
		writer.print("<td>");

		List<SnapshotEntry> list = info.getSnapshots();
		// Snapshots are numbered from 1, so two files produce "1. name [time]<br />2. name
		// [time]<br />" inside one table cell.
		for (int i = 0, n = list.size(); i < n; i++) {
			SnapshotEntry snapshot = list.get(i);
			writer.print(i + 1);
			writer.print(". ");
			writer.print(snapshot.getFile().getName());
			writer.print(" [");
			writer.print(snapshot.getFileTime());
			writer.print("]");
			writer.print("<br />");
		}

		writer.print("</td></tr>\n");
		writer.print("<tr>");
		writer.print("<td><b>Time of export:</b></td> ");
		writer.print("<td>");
		// The export time is the moment of writing, formatted with the default locale's FULL date
		// and time style.
		writer.print(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date()));
		writer.print("</td></tr>\n");
	}

	/**
	 * This method specifies an array of allowed names.
	 */
	public void setAllowedNames(String[] allowedNames) {
		// The patterns are stored before updateViews runs, so the views it refreshes see the new
		// filter.
		this.allowedNames = allowedNames;
		updateViews();
	}

	/**
	 * Test whether the specified name is allowed.
	 */
	public boolean isAllowed(String name) {
		// Matching of the name against the stored patterns is delegated to NameFilter.
		return NameFilter.matches(name, allowedNames);
	}
}
