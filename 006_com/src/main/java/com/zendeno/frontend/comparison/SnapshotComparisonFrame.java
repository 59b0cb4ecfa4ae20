/*
 * Main window for comparing snapshots. It holds a ComparePanel with the snapshot list, a
 * ComparisonsTab startup page and a ComparisonsView of open comparisons, and wires four comparison
 * actions to the File menu (F5 to F8) and to the button bar. The actions and panels are created
 * only in the createActions and createOfflineState hooks, so the menu, button-bar, content and
 * finishInit code that uses them depends on those hooks having run first. The first time the
 * window becomes visible, it adds every file the application has open to the snapshot list. A
 * TokenFilter decides which package names are accepted.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.WindowChoice;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.gui.commandlink.CommandLinkButton;
import com.welneria.framework.gui.commandlink.OptionPanel;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.GroupLabel;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.f.actions.CpuComparisonAction;
import com.zendeno.frontend.f.actions.MemoryComparisonAction;
import com.zendeno.frontend.f.actions.ProbeComparisonAction;
import com.zendeno.frontend.f.actions.TelemetryComparisonAction;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.view.diff.ListSelectionAction;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.window.MessagePanel;
import com.zendeno.frontend.actions2.GeneralSettingsAction;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.TokenFilter;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.ItemListener;
import com.zendeno.settings.HelpTopic;
import com.zendeno.settings2.ExtraSettings;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class SnapshotComparisonFrame extends BaseFrame {

	public static final ImageIcon smallIcon = FrontendUtil.loadImage("compare_16.png");
	public static final ImageIcon mediumIcon = FrontendUtil.loadImage("compare_24.png");
	
	private static final ImageIcon largeIcon = FrontendUtil.loadImage("compare_32.png");
	
	/**
	 * Shared instance of the filter that accepts every frame.
	 */
	public static final IconResources defaultFilter = new DefaultSnapshotFilter();

	/**
	 * Fallback view name, used when no comparison title is selected.
	 */
	public static final String COMPARISONS_KEY = "zendeno.comparisons";

	private ComparisonsTab snapshotTable;
	private ComparePanel summaryView;
	
	private MemoryComparisonAction classView;
	private CpuComparisonAction objectView;
	private TelemetryComparisonAction referenceView;
	private ProbeComparisonAction threadView;

	/**
	 * Holds the open comparisons; getCloseMode, getViewName and writeState all read it.
	 */
	private ComparisonsView toolbarModel;

	/**
	 * Last id handed out by nextId; it starts at 0, so the first id is 1.
	 */
	private int idCounter;

	private TokenFilter filter;

	public SnapshotComparisonFrame() {
		initialize(false);
	}

	@Override
	public Icon getIcon() {
		return smallIcon;
	}

	@Override
	public List getIconImageList() {
		return Arrays.asList(smallIcon.getImage(), largeIcon.getImage());
	}

	/**
	 * Synchronized so concurrent callers each get a distinct, increasing id: 1, 2, 3 and so on.
	 */
	public synchronized int nextId() {
		idCounter++;
		return idCounter;
	}

	public void addSnapshot(File file) {
		getSummaryView().getSnapshotList().addSnapshot(new SnapshotFile(file));
	}

	/**
	 * True when more than one snapshot is listed in the comparison window.
	 */
	public boolean isMultiSnapshot() {
		// Counts the selected snapshots in the list: two selected gives true, one gives false.
		return getSummaryView().getSnapshotList().getSelectedCount() > 1;
	}

	public ComparisonsView getSnapshots() {
		return toolbarModel;
	}

	@Override
	public boolean isReady() {
		// Returns true only when the user answers Yes to the confirmation.
		YesNo yesNo = (YesNo) FrontendUtil.askEnumOption(getWindowHandle(), "Really close snapshot comparison window?",
				YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE, HelpTopic.CLOSE_COMPARISONS);
		return yesNo.isYes();
	}

	@Override
	public void setShown(boolean val) {
		// Visibility is read before the base call so the block below runs only on a
		// hidden-to-shown change, not on repeated show calls.
		boolean oldVal = isVisibleWindow();

		super.setShown(val);

		if (val && !oldVal) {
			// Memory filter settings from the extra store are applied to this frame on each such
			// change.
			ListSelectionAction.loadFilters(ConfigStore.getInstance().getExtraStore().getMemory().getFilters(), this);
			
			// initial load
			SnapshotListPanel listPanel = getSummaryView().getSnapshotList();

			List files = FrontendApplication.getInstance().getOpenedFiles();
			for (Iterator it = files.iterator(); it.hasNext();) {
				File file = (File) it.next();
				listPanel.addSnapshot(new SnapshotFile(file));
			}

			// With no open files to add, the list is activated instead.
			if (files.size() == 0) {
				listPanel.onActivate();
			}

		}
	}

	public MemoryComparisonAction getClassView() {
		return classView;
	}

	public CpuComparisonAction getObjectView() {
		return objectView;
	}

	public TelemetryComparisonAction getReferenceView() {
		return referenceView;
	}

	public ProbeComparisonAction getThreadView() {
		return threadView;
	}

	public ComparePanel getSummaryView() {
		return summaryView;
	}

	/**
	 * The listener and page-name methods below forward to this shared settings store rather than
	 * keeping their own state.
	 */
	private ExtraSettings frameModel() {
		return ConfigStore.getInstance().getExtraStore();
	}
	
	@Override
	public void closeSession(boolean query) {
	}
	
	@Override
	public void onWindowClose() {
	}
	
	@Override
	public String getViewName() {
		String name = toolbarModel.selectedTitle();
		
		// fixed name if no comparison name is available
		if (name == null)
			return COMPARISONS_KEY;
		
		return name;
	}
	
	@Override
	public String getWindowId() {
		return "SnapshotFrame";
	}

	@Override
	public void addListener(final BaseViewPanel listener) {
		// The panel must also be an ItemListener, or this cast throws ClassCastException.
		frameModel().addListener((ItemListener) listener);
	}

	@Override
	public void removeListener(final BaseViewPanel listener) {
		frameModel().removeListener((ItemListener) listener);
	}

	@Override
	public void setPageName(final String name) {
		// Page names go to the store's fireBefore and detail text to fireAfter.
		frameModel().fireBefore(name);
	}

	@Override
	public void setDetailText(final String name) {
		frameModel().fireAfter(name);
	}

	@Override
	public WindowChoice getCloseMode() {
		// With no comparisons open, the current window is reused without asking.
		if (toolbarModel.getComparisons().isEmpty()) {
			return WindowChoice.THIS_WINDOW;
		} else {
			// Otherwise the user chooses: a new window is the default, and reusing this one closes
			// all open comparisons.
			OptionPanel optionPanel = new OptionPanel(Arrays.asList(new CommandLinkButton[] {
					new CommandLinkButton(WindowChoice.NEW_WINDOW).setDefaultChoice(true),
					new CommandLinkButton(WindowChoice.THIS_WINDOW)
							.withDescription("If you select this option, all open snapshot comparisons will be closed."), }))
					.setTitle("The Current Window Is In Use").setMessage("How do you wish to proceed?");
			WindowChoice result = (WindowChoice) FrontendUtil.showCommandLinkOptions(getWindowHandle(), optionPanel, true);
			// A null answer from the dialog is treated as CANCEL.
			if (result == null)
				result = WindowChoice.CANCEL;
			return result;
		}
	}

	@Override
	protected String getAppName() {
		return "Snapshot comparison" + " - " + FrontendApplication.FULL_PRODUCT_NAME;
	}

	@Override
	protected String getMenuTitle() {
		return "File";
	}

	@Override
	public MessagePanel getStartupPage() {
		return snapshotTable;
	}

	@Override
	protected void populateFileMenu(JMenu menu) {
		// Each comparison action is added to the menu and bound to a function key, F5 through F8,
		// with no modifier.
		registerAccelerator(menu.add(classView), classView, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
		registerAccelerator(menu.add(objectView), objectView, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
		registerAccelerator(menu.add(referenceView), referenceView, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		registerAccelerator(menu.add(threadView), threadView, KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		menu.addSeparator();

		// The base entries come after the comparison actions and before the help-centre action.
		super.populateFileMenu(menu);

		menu.setMnemonic('F');
		GeneralSettingsAction newWinAction = getHelpCenterAction();
		// The help-centre action is bound to F12 with the platform's menu modifier.
		registerAccelerator(menu.add(newWinAction), newWinAction, KeyStroke.getKeyStroke(KeyEvent.VK_F12, KeyBindings.MENU_MASK));
		menu.addSeparator();
	}

	@Override
	protected void configureButtonBar(ButtonBarBuilder builder) {
		builder.addAction(classView, ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addAction(objectView, ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addAction(referenceView, ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addAction(threadView, ButtonBarBuilder.PRIORITY_NORMAL);
		// The comparison actions come first, then a group label; the new-session action sits
		// between two glues, and help goes last at low priority.
		builder.addGroup(new GroupLabel().setEnabled(true), ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addAction(getNewSessionAction(), ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);
		builder.addAction(getHelpAction(), ButtonBarBuilder.PRIORITY_LOW);
	}

	@Override
	protected boolean showViewHint() {
		return false;
	}

	@Override
	protected void populateMenuBar(JMenuBar bar) {
		super.populateMenuBar(bar);
	}

	@Override
	protected void createActions() {
		super.createActions();

		classView = new MemoryComparisonAction(this);

		objectView = new CpuComparisonAction(this);

		referenceView = new TelemetryComparisonAction(this);

		threadView = new ProbeComparisonAction(this);

		// The help and view-menu actions get no button of their own.
		getHelpAction().setButtonVisible(false);
		getViewMenuAction().setButtonVisible(false);
	}

	@Override
	protected void createOfflineState() {
		super.createOfflineState();

		// These panels are built in this hook, so they are null until it runs; getStartupPage,
		// getSnapshots and addContent return or place them.
		snapshotTable = new ComparisonsTab(this);

		toolbarModel = new ComparisonsView(this);
		
		summaryView = new ComparePanel(this);
	}

	@Override
	protected void finishInit() {
		super.finishInit();

		// Refreshes the comparisons view once all panels exist.
		toolbarModel.refreshCard();

		// In console mode each of the four comparison views is opened at once.
		if (FrontendApplication.getInstance().isConsoleMode()) {
			classView.openComparison();
			objectView.openComparison();
			referenceView.openComparison();
			threadView.openComparison();
		}
	}

	@Override
	protected void addContent(JPanel content) {
		content.add(summaryView, BorderLayout.CENTER);
		content.add(snapshotTable, BorderLayout.SOUTH);
	}

	@Override
	public void writeState(PrintWriter writer) {
		// Requires a selected comparison, since its result is dereferenced directly; the output is
		// HTML table rows for the snapshots and the export time.
		ComparisonData data = toolbarModel.getSelectedComparison().getData();
		writer.print("<tr>");
		writer.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
		writer.print("<td>");
		List items = data.getItems();
		// Items are numbered from 1, so the first prints as "1. name [time]<br />".
		for (int i = 0, size = items.size(); i < size; i++) {
			SnapshotFile sf = (SnapshotFile) items.get(i);
			writer.print((i + 1));
			writer.print(". ");
			writer.print(sf.getFile().getName());
			writer.print(" [");
			writer.print(sf.getFormattedTime());
			writer.print("]");
			writer.print("<br />");
		}
		writer.print("</td></tr>\n");
		writer.print("<tr>");
		writer.print("<td><b>Time of export:</b></td> ");
		writer.print("<td>");
		// The export time uses the default locale's full date and time format.
		writer.print(DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL).format(new Date()));
		writer.print("</td></tr>\n");

	}

	public void setFilter(TokenFilter filter) {
		this.filter = filter;
		// Views are notified so they re-filter with the new filter.
		notifyViewListeners();
	}

	public boolean accepts(String packageName) {
		// A null filter accepts every package name.
		return filter == null ? true : filter.matches(packageName);
	}
}
