/*
 * Dialog that holds PagePanel tabs, shown either in a JTabbedPane or, when tabs are off, in one
 * plain panel. createButtons builds the components that layoutContent, createContent and
 * addListeners later use, so showTabs must be set before the dialog is built. Showing the dialog
 * resets every tab, selects the default tab and posts any pending callback to the event queue.
 * cancel first checks that every tab is complete, and confirm refreshes all tabs before it
 * delegates. An owning PageHostDialog can be stored in host, and addTabIfAbsent uses it to bring
 * this page's entry forward.
 */
package com.welneria.framework.gui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * A Dialog that hosts multiple PagePanels. When a Page is loaded it is 
 * automatically registered against the calling PageHostDialog.
 * 
 */
public abstract class Page extends OkCancelDialog
{
	private boolean showTabs = true;
	private PageHostDialog host;
	private JPanel rootPanel;
	JTabbedPane tabPane;
	private JPanel singlePanel;
	/**
	 * Every added PagePanel, in insertion order; TabChangeListener and all per-tab loops read this
	 * list.
	 */
	List tabs;
	/**
	 * One-shot flag: when it is set, the next resetTabs skips selecting the default tab and then
	 * clears the flag.
	 */
	private boolean suppressSelect;
	private boolean modified;
	private String defaultTabKey;
	/**
	 * Held until the next resetTabs, which clears it and posts it once through invokeLater.
	 */
	private PageCallback pendingCallback;

	public Page(AppFrame owner)
	{
		super(owner);
		tabs = new ArrayList();
	}

	public Page(AppDialog owner)
	{
		super(owner);
		tabs = new ArrayList();
	}
	
	public void setDefaultTabKey(String key) {
		defaultTabKey = key;
	}
	
	public void setPendingCallback(PageCallback callback) {
		pendingCallback = callback;
	}
	
	public PageHostDialog getHost() {
		return host;
	}
	public void setHost(PageHostDialog host) {
		this.host = host;
	}

	public void addTabIfAbsent(PagePanel panel) {
		// Selects the host entry whose loaded page is this page, then brings the panel to the
		// front of the tab pane; nothing is added.
		if (host != null) {
			host.selectEntryOf(this);
		}
		wrapWithToolBar(panel);
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public void setModified(boolean value) {
		modified = value;
	}
	
	protected void revalidateContent() {
		for (Iterator iter = tabs.iterator(); iter.hasNext(); ) {
			((PagePanel)iter.next()).revalidatePanel();
		}
	}
	
	public boolean isTabsShown() {
		return showTabs;
	}

	public void setTabsShown(boolean value) {
		showTabs = value;
	}
	
	protected void setSuppressSelect(boolean suppressSelect)
	{
		this.suppressSelect = suppressSelect;
	}

	public void wrapWithToolBar(JPanel wrapper)
	{
		// Only selects the given panel as the current tab; without a tab pane this does nothing.
		if (tabPane != null)
			tabPane.setSelectedComponent(wrapper);
	}

	public JPanel createTabPanel(String title)
	{
		return createBoxPanel(title, BoxLayout.Y_AXIS);
	}

	public JPanel createBoxPanel(String title, int axis)
	{
		JPanel p = SwingUtils.createTitledPanel(title);
		p.setLayout(new BoxLayout(p, axis));
		return p;
	}
	
	protected void buildDialog() {
		super.buildDialog();
		if (showTabs)
			SwingUtils.applyTransparencyToTabs(tabPane);
	}

	/**
	 * Builds either the tab pane or the single panel, plus the root panel that createContent
	 * returns; later build steps read these fields, so this step must run first.
	 */
	protected void createButtons()
	{
		super.createButtons();
		
		if (showTabs) {
			tabPane = new JTabbedPane();
			tabPane.addChangeListener(new TabChangeListener(this));
		}
		else
			singlePanel = new JPanel();
		
		rootPanel = new JPanel(new BorderLayout());
		rootPanel.setMinimumSize(SwingUtils.ZERO_SIZE);
	}

	protected void layoutContent()
	{
		super.layoutContent();
		
		if (showTabs)
			rootPanel.add(tabPane, BorderLayout.CENTER);
		else
			rootPanel.add(singlePanel, BorderLayout.CENTER);

		if (showTabs)
			tabPane.requestFocus();
	}

	protected JComponent createContent()
	{
		return rootPanel;
	}
	
	protected void addListeners()
	{
		super.addListeners();
		if (showTabs)
			addComponentListener(new ShownFocusListener(this));
	}

	protected JPanel getRootPanel()
	{
		return rootPanel;
	}

	public JPanel getSinglePanel()
	{
		return singlePanel;
	}

	protected JPanel getSelectedPanel()
	{
		return (JPanel)tabPane.getSelectedComponent();
	}

	protected void addTab(String key, PagePanel panel)
	{
		// The panel is tracked even when there is no tab pane, so validation, refresh and reset
		// still cover it.
		if (tabPane != null)
			tabPane.addTab(key, panel);
		tabs.add(panel);
	}

	protected void continueValidation()
	{
		super.cancel();
	}
	
	protected void cancel() {
		// An incomplete tab stops cancel here, after allTabsValid has already selected that tab.
		if (! allTabsValid())
			return;
		
		onBeforeValidate();
		super.cancel();
	}
	
	boolean allTabsValid() {
		// Stops at the first tab whose isComplete is false and brings it to the front, so the user
		// sees the first failing tab in insertion order.
		for (Iterator iter = tabs.iterator(); iter.hasNext(); ) {
			PagePanel p = (PagePanel)iter.next();
			if (! p.isComplete()) {
				if (tabPane != null)
					tabPane.setSelectedComponent(p);
				return false;
			}
		}
		return true;
	}

	protected void onBeforeValidate() { }

	protected void confirm()
	{
		refreshTabs();
		super.confirm();
	}

	void refreshTabs()
	{
		for (Iterator iter = tabs.iterator(); iter.hasNext(); ) {
			PagePanel p = (PagePanel)iter.next();
			p.onRefresh();
		}
	}

	protected JPanel getDefaultTab()
	{
		PagePanel p = findTabByKey(defaultTabKey);
		// findTabByKey returns null here, so unless a subclass overrides it the first added tab is
		// used; with no tabs, get(0) throws.
		if (p == null)
			p = (PagePanel)tabs.get(0);
		return p;
	}
	
	protected PagePanel findTabByKey(String key) {
		return null;
	}

	public void setVisible(boolean visible)
	{
		// onShown runs before the window is shown, so the bounds and the tab state are already set
		// when it appears.
		if (visible)
			onShown();
		super.setVisible(visible);
	}

	private void onShown()
	{
		setBounds(computeBounds());
		resetTabs();
		setModified(false);
	}

	void resetTabs()
	{
		for (Iterator iter = tabs.iterator(); iter.hasNext(); ) {
			PagePanel p = (PagePanel)iter.next();
			p.onReset();
		}

		// The default tab is selected only when tabs exist, a tab pane exists and selection is not
		// suppressed; the suppress flag is cleared in every case.
		if (tabs.size() > 0 && tabPane != null && ! suppressSelect)
			wrapWithToolBar(getDefaultTab());
		suppressSelect = false;
		if (pendingCallback != null) {
			// The callback field is cleared before posting, so each pending callback runs once,
			// after the current event finishes.
			PageCallback q = pendingCallback;
			pendingCallback = null;
			SwingUtilities.invokeLater(new PageReadyTask(this, q));
		}
	}
	
	public void deactivate() {
		PagePanel selPanel;
		// Without a tab pane the first tab counts as the one shown, which requires at least one
		// tab.
		if (tabPane != null)
			selPanel = (PagePanel)getSelectedPanel();
		else
			selPanel = (PagePanel)tabs.get(0);
		selPanel.onHide();
	}
}
