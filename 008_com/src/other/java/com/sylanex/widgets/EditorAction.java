/*
 * A dialog whose content is either a JTabbedPane of TabPage pages or one plain panel, chosen by
 * the tabbed flag before the content is laid out. Subclasses register pages with addTab. Switching
 * tabs makes every other page save its state and tells the new page it was selected. Showing the
 * dialog sets its bounds, calls beforeShow on each page, selects the default page unless a
 * selection was kept, and queues a one-time show callback. Validation stops at the first invalid
 * page and selects it, and disposal releases every page before the superclass disposes its tabs.
 */
package com.sylanex.widgets;


import com.welneria.framework.gui.BaseDialog;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for dialogs that provide an editor made up of a number of tabs, each with its own UI.
 */
public abstract class EditorAction extends StartupBaseDialog {

	public static interface ItemHook {
		public void onShown(EditorAction editorAction);
	}

	/**
	 * Read by layoutComponents and the other setup overrides, so it must be set before the content
	 * is built; only the matching component is created.
	 */
	private boolean tabbed = true;
	private TabbedPanel group;
	private JPanel contentPanel;
	private JTabbedPane tabbedPane;
	private JPanel simplePanel;
	private List<TabPage> pages = new ArrayList<TabPage>();
	private boolean keepSelection;
	private boolean ready;
	private String defaultPage;
	private ItemHook showCallback;

	public EditorAction(BaseFrame owner) {
		super(owner);
	}

	public EditorAction(BaseDialog owner) {
		super(owner);
	}

	public void setDefaultPage(String defaultPage) {
		this.defaultPage = defaultPage;
	}

	public void setShowCallback(ItemHook showCallback) {
		this.showCallback = showCallback;
	}

	public TabbedPanel getGroup() {
		return group;
	}

	public void setGroup(TabbedPanel group) {
		this.group = group;
	}

	/**
	 * Asks the owning group, if any, to bring this editor's tab forward, then selects the page
	 * within this dialog.
	 */
	public void addPage(TabPage page) {
		if (group != null) {
			group.selectTabFor(this);
		}
		selectTab(page);
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	@Override
	protected void cleanUp() {
		for (TabPage page : pages) {
			page.disposePage();
		}
	}

	public boolean isTabbed() {
		return tabbed;
	}

	public void setTabbed(boolean tabbed) {
		this.tabbed = tabbed;
	}

	@Override
	public void setVisible(boolean value) {
		if (value) {
			arrange();
		}
		super.setVisible(value);
	}

	/**
	 * Tells that the selection is already set to the desired page, so the default page is not
	 * selected the next time the dialog is shown.
	 */
	protected void setKeepSelection(boolean value) {
		this.keepSelection = value;
	}

	public void selectTab(JPanel o) {
		if (tabbedPane != null){
			tabbedPane.setSelectedComponent(o);
		}
	}

	public JPanel createVerticalPanel(String title) {
		return createBoxPanel(title, BoxLayout.Y_AXIS);
	}

	public JPanel createBoxPanel(String title, int boxAxis) {
		JPanel result = SwingLafUtils.createTitledPanel(title);
		result.setLayout(new BoxLayout(result, boxAxis));
		return result;
	}

	@Override
	protected void initialize() {
		super.initialize();
		if (tabbed) {
			// Expects layoutComponents to have created tabbedPane already.
			SwingLafUtils.makeTabsTransparent(tabbedPane);
		}
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		if (tabbed) {
			tabbedPane = new JTabbedPane();
			tabbedPane.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					// Every tab component must be a TabPage for this cast to work.
					TabPage selection = (TabPage) getSelectedPanel();
					for (TabPage p : pages) {
						// Only pages other than the newly selected one save their state.
						if (p != selection) {
							p.saveState();
						}
					}
					selection.onSelected();
				}
			});
		} else {
			simplePanel = new JPanel();
		}
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setMinimumSize(CommonIcons.MINIMUM_SIZE);
	}

	@Override
	protected void addContentPanel() {
		super.addContentPanel();
		if (tabbed) {
			contentPanel.add(tabbedPane, BorderLayout.CENTER);
		} else {
			contentPanel.add(simplePanel, BorderLayout.CENTER);
		}
		if (tabbed) {
			// Focus is requested here and again when the dialog is shown, through the listener
			// added in addListeners.
			tabbedPane.requestFocus();
		}
	}
	@Override
	protected JComponent createContentPanel() {
		return contentPanel;
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		if (tabbed) {
			// transfer focus to the tabbedPane as soon as the dialog is shown
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					tabbedPane.requestFocus();
				}
			});
		}
	}

	protected JPanel getContentPanel() {
		return contentPanel;
	}

	public JPanel getSimplePanel() {
		return simplePanel;
	}

	protected JPanel getSelectedPanel() {
		return (JPanel) tabbedPane.getSelectedComponent();
	}

	/**
	 * Pages are recorded even without a tabbed pane, so validation, showing and disposal still
	 * reach them; in that mode they are not added to any panel here.
	 */
	protected void addTab(String title, TabPage panel) {
		if (tabbedPane != null) {
			tabbedPane.addTab(title, panel);
		}
		pages.add(panel);
	}

	/**
	 * Runs the superclass validation directly, skipping the page checks and beforeValidate.
	 */
	protected void validateSuper() {
		super.validateTabs();
	}

	@Override
	protected void validateTabs() {
		// An invalid page aborts validation; allPagesValid has already selected it.
		if (!allPagesValid()) {
			return;
		}
		beforeValidate();
		super.validateTabs();
	}

	boolean allPagesValid() {
		for (TabPage page : pages) {
			// For example, if the second of three pages is invalid, it is selected and the third
			// is not checked.
			if (!page.isPageValid()) {
				if (tabbedPane != null) {
					tabbedPane.setSelectedComponent(page);
				}
				return false;
			}
		}
		return true;
	}

	protected void beforeValidate() {
	}

	@Override
	protected void disposeTabs() {
		// Pages are released before the superclass disposes its tabs.
		releasePages();
		super.disposeTabs();
	}

	void releasePages() {
		for (TabPage page : pages) {
			page.releasePage();
		}
	}

	protected JPanel getDefaultPage() {
		// try to find specific
		TabPage result = findPage(defaultPage);
		if (result == null) {
			// fall back to the first page
			result = pages.get(0);
		}
		return result;
	}

	/**
	 * Returns the page with the given name, or null if there is none.
	 */
	protected TabPage findPage(String name) {
		return null;
	}

	private void arrange() {
		// Runs just before the superclass shows the window, so bounds and page preparation happen
		// on every show.
		setBounds(getInitialBounds());
		finishShow();
		setReady(false);
	}

	void finishShow() {
		for (TabPage page : pages) {
			page.beforeShow();
		}
		// keepSelection skips the default page for this one show and is cleared right after.
		if (pages.size() > 0 && tabbedPane != null && !keepSelection) {
			selectTab(getDefaultPage());
		}
		keepSelection = false;
		if (showCallback != null) {
			final ItemHook callback = showCallback;
			// The field is cleared before queueing, so the callback runs only on the first show
			// after it was set.
			showCallback = null;
			Runnable r = new Runnable() {
				@Override
				public void run() {
					callback.onShown(EditorAction.this);
				}
			};
			// Queued on the event dispatch thread instead of running inside setVisible.
			SwingUtilities.invokeLater(r);
		}
	}

	public void activateCurrentPage() {
		TabPage tab;
		if (tabbedPane != null) {
			tab = (TabPage) getSelectedPanel();
		} else {
			// Without a tabbed pane the first page counts as current, so at least one page must
			// exist.
			tab = pages.get(0);
		}
		tab.saveState();
	}
}
