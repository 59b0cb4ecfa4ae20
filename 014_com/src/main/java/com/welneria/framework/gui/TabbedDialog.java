package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * A {@link AbstractDialog} which contains a series of "pages".
 * <p>
 * This can be configured as a tabbed pane or simply a series of vertically stacked components.
 */
public abstract class TabbedDialog extends AbstractDialog {
	/**
	 * Indicates whether this dialog has tabs
	 */
	private boolean tabbed = true;

	// may or may not be available
	private NavigationDialog owner;

	private JPanel contentPanel;
	private JTabbedPane tabbedPane;
	private JPanel singlePanel;
	/**
	 * Kept in insertion order; the first entry is the fallback initial tab and must exist for
	 * getInitialTab.
	 */
	private List<TabPanel> tabs = new ArrayList<TabPanel>();
	private boolean keepSelection;
	private boolean dirty;
	private String pendingTabName;
	private ActivationListener activationListener;

	/**
	 * Creates a tabbed dialog.
	 * 
	 * @param parent The parent window
	 */
	protected TabbedDialog(Window parent) {
		super(parent);
	}

	/**
	 * Sets a pending tab name to select when the dialog is activated.
	 * 
	 * @param tabName The name of the tab to select
	 */
	public void setPendingTabName(String tabName) {
		this.pendingTabName = tabName;
	}

	/**
	 * Sets a one-shot listener to notify this dialog has been activated.
	 * 
	 * @param activationListener The listener to notify this dialog was activated
	 */
	public void setActivationListener(ActivationListener activationListener) {
		this.activationListener = activationListener;
	}

	/**
	 * Gets the navigation dialog owning this tabbed pane.
	 * 
	 * @return The navigation dialog, or null
	 */
	public NavigationDialog getNavigationDialog() {
		return owner;
	}

	/**
	 * Sets the navigation dialog owning this tabbed pane.
	 * 
	 * @param owner The navigation dialog
	 */
	public void setOwner(NavigationDialog owner) {
		this.owner = owner;
	}

	public void showTab(TabPanel panel) {
		if (owner != null) {
			// go up the chain, make sure we display the correct tab at the
			// top
			owner.selectPanel(this);
		}
		selectTab(panel);
	}

	/**
	 * Returns whether this dialog has been made dirty, that is, modified in some way.
	 * 
	 * @return Whether the dialog has been made dirty
	 */
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	protected void onLookAndFeelChanged() {
		Iterator<TabPanel> i = tabs.iterator();
		while (i.hasNext()) {
			i.next().refresh();
		}
	}

	public boolean isTabbed() {
		return tabbed;
	}

	public void setTabbed(boolean tabbed) {
		this.tabbed = tabbed;
	}

	public void setVisible(boolean b) {
		if (b) {
			prepareShow();
		}

		super.setVisible(b);
	}

	/**
	 * Sets whether the current tab selection should be kept the next time the dialog
	 * is activated.
	 * 
	 * @param keepSelection Whether the tab current selection should be maintained
	 */
	protected void setKeepSelection(boolean keepSelection) {
		this.keepSelection = keepSelection;
	}

	public void selectTab(JPanel panel) {
		if (tabbedPane != null) {
			tabbedPane.setSelectedComponent(panel);
		}
	}

	protected JPanel createVerticalPage(String s) {
		return ComponentFactory.createVerticalPanel(s);
	}

	protected JPanel createPanelPage(String s) {
		return ComponentFactory.createDefaultPanel(s);
	}

	public static JPanel createHorizontalPage(String s) {
		return ComponentFactory.createHorizontalPanel(s);
	}

	@Override
	protected void initialize2() {
		super.initialize2();
		if (tabbed) {
			SwingLafUtils.makeTabsTransparent(tabbedPane);
		}
	}

	@Override
	protected void createButtons() {
		super.createButtons();

		if (tabbed) {
			tabbedPane = new JTabbedPane();
			tabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Assumes every tab component is a TabPanel and that something is selected
					// when this fires.
					TabPanel selected = (TabPanel) getSelectedPanel();
					
					// notify all panels that are NOT selected of deselection so
					// they can refresh if necessary
					Iterator<TabPanel> i = tabs.iterator();
					while (i.hasNext()) {
						TabPanel tab = i.next();
						if (tab != selected) {
							tab.onDeselected();
						}
					}
					selected.onSelected();
				}
			});
		} else {
			singlePanel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
		}

		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setMinimumSize(SwingLafUtils.ZERO_DIMENSION);
	}

	@Override
	protected void buildLayout() {
		super.buildLayout();

		if (tabbed) {
			contentPanel.add(tabbedPane, BorderLayout.CENTER);
		} else {
			contentPanel.add(singlePanel, BorderLayout.CENTER);
		}

		// give focus to the tabbed pane
		if (tabbed) {
			tabbedPane.requestFocus();
		}
	}

	@Override
	protected JComponent computeSize() {
		return contentPanel;
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// when the dialog is shown, focus the tabbed pane
		if (tabbed) {
			final TabbedDialog thisRef = this;
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					thisRef.tabbedPane.requestFocus();
				}
			});
		}
	}

	protected JPanel getContentPanel() {
		return contentPanel;
	}

	public JPanel getSinglePanel() {
		return singlePanel;
	}

	protected JPanel getSelectedPanel() {
		return (JPanel) tabbedPane.getSelectedComponent();
	}

	protected void addTab(String tabName, TabPanel panel) {
		if (tabbedPane != null) {
			tabbedPane.addTab(tabName, panel);
		}

		tabs.add(panel);
	}

	/**
	 * Calls the protected {@link #initialize()} method of
	 * the base dialog. 
	 */
	protected void initializeBase() {
		super.initialize();
	}
	
	/**
	 * Validates each tab by calling {@link TabPanel#isContentValid()}.
	 * The first invalid tab is selected and the initialize aborted.
	 */
	protected void initialize() {
		if (!validateTabs()) {
			return;
		}
		onBeforeInitialize();
		super.initialize();
	}

	/**
	 * Package-private so that NavigationDialog can validate each loaded panel before initializing
	 * itself.
	 */
	boolean validateTabs() {
		// check each tab one at a time, selecting the first invalid one
		Iterator<TabPanel> i = tabs.iterator();
		while (i.hasNext()) {
			TabPanel tab = i.next();
			if (!tab.isContentValid()) {
				if (tabbedPane != null) {
					tabbedPane.setSelectedComponent(tab);
				}
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Called when the dialog is about to be initialized, after all tabs
	 * have been validated.
	 */
	protected void onBeforeInitialize() {
		// default implementation empty
	}

	protected void cancelAndHide() {
		cancelTabs();
		super.cancelAndHide();
	}

	void cancelTabs() {
		Iterator<TabPanel> i = tabs.iterator();
		while (i.hasNext()) {
			TabPanel panel = i.next();
			panel.onCancel();
		}
	}

	/**
	 * Gets the initial tab to display.
	 * <p>
	 * This is the tab found for the pending tab name, or the first tab otherwise.
	 * 
	 * @return The JPanel representing the initial tab
	 */
	protected JPanel getInitialTab() {
		// findTabByName returns null by default, so without an override the first tab is always
		// used.
		TabPanel tab = findTabByName(pendingTabName);
		if (tab == null) {
			tab = tabs.get(0);
		}
		return tab;
	}
	
	/**
	 * Attempts to find a tab by name, or return null if the name is not
	 * known.
	 * 
	 * @param tabName The name of the tab to find. Previously set with
	 * 				  {@link #setPendingTabName(String)}
	 * @return The tab, or null
	 */
	protected TabPanel findTabByName(String tabName) {
		return null;
	}
	
	private void prepareShow() {
		// ensure we're properly sized first
		setBounds(computeBounds());

		// "activate" the tab
		activate();

		// not dirty
		setDirty(false);
	}

	void activate() {
		Iterator<TabPanel> i = tabs.iterator();
		while (i.hasNext()) {
			TabPanel panel = i.next();
			// Every tab is prepared and activated in order, not just the visible one.
			panel.onPrepare();
			panel.onActivated();
		}
		
		// select the initial tab unless the selection should be kept
		if (tabs.size() > 0 && tabbedPane != null) {
			// The keep flag is consumed by every activation, so it only protects a single
			// reopening.
			if (!keepSelection) {
				selectTab(getInitialTab());
			}
		}
		keepSelection = false;
		
		// notify it was loaded - this is a one shot listener
		if (activationListener != null) {
			final TabbedDialog.ActivationListener ac = activationListener;
			activationListener = null;
			// defer it until the gui is set
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					ac.dialogActivated(TabbedDialog.this);
				}
			});
		}
	}

	/**
	 * Convenience method for deselecting the visible tab.
	 * <p>
	 * If the dialog is not tabbed, the first tab is deselected.
	 */
	public void deselectCurrentTab() {
		TabPanel panel;
		if (tabbedPane != null) {
			panel = (TabPanel) getSelectedPanel();
		} else {
			// With no tab pane the first tab stands for the whole page; tabs must be non-empty.
			panel = tabs.get(0);
		}
		panel.onDeselected();
	}
	
	/**
	 * Notified when this {@link TabbedDialog} has been activated.
	 */
	public interface ActivationListener {
		/**
		 * Invoked after the dialog has been activated.
		 * 
		 * @param tab The tabbed dialog
		 */
		void dialogActivated(TabbedDialog tab);
	}
}
