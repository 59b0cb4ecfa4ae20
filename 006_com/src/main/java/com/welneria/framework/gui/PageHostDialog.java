/*
 * Dialog with a vertical section list on the left and the selected entry's card panel on the
 * right, one PageEntry per section. Entries must be added through addEntry before createButtons
 * copies them into the section list; createButtons also starts the shared single-thread executor
 * that builds pages in the background. The pending key, title and callback are one-shot values.
 * The key picks the entry on the next show, while the title and the callback go to the next page
 * that is created or selected. cancel and confirm act only on pages already loaded, so sections
 * never opened are neither validated nor refreshed.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.navtree.Orientation;
import com.welneria.framework.gui.navtree.ViewSelector;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * An OkCancelDialog that hosts one or more Page objects.
 * 
 */
public abstract class PageHostDialog extends OkCancelDialog implements ActionListener 
{
	static final Border TOP_PAD_BORDER = BorderFactory.createEmptyBorder(5, 0, 0, 0);
	/**
	 * Static, so every host dialog shares one loading thread, and pages load one at a time in
	 * submission order.
	 */
	static ExecutorService loadExecutor;
	private static final String LOADING_CARD = "$loading$";
	private List entries;
	ViewSelector sectionList;
	PageEntry activeEntry;
	private String pendingKey;
	private PageCallback pendingCallback;
	private String pendingTitle;

	public PageHostDialog(AppFrame owner)
	{
		super(owner);
	}

	public PageHostDialog(AppDialog owner)
	{
		super(owner);
	}

	protected void buildDialog()
	{
		entries = new ArrayList();
		// Called once entries exists and before super.buildDialog, so an override can already call
		// addEntry.
		getDialogTitle();
		super.buildDialog();
	}
	
	private static void ensureExecutor() {
		// Created lazily on the first build and never replaced; its threads come from
		// ExecutorThreadFactory.
		if (loadExecutor == null)
			loadExecutor = Executors.newSingleThreadExecutor(new ExecutorThreadFactory());
	}
	
	public void setPendingKey(String key) {
		pendingKey = key;
	}
	
	public void setPendingCallback(PageCallback callback) {
		pendingCallback = callback;
	}
	
	public void setPendingTitle(String title) {
		pendingTitle = title;
	}
	
	protected abstract void getDialogTitle();

	protected void addEntry(PageEntry entry)
	{
		entries.add(entry);
	}

	public void setVisible(boolean updateCards)
	{
		if (updateCards)
			activateSelection();
		super.setVisible(updateCards);
	}

	protected void createButtons()
	{
		super.createButtons();
		ensureExecutor();
		
		sectionList = new ViewSelector(90, null);

		sectionList.setOrientation(Orientation.VERTICAL);

		sectionList.setBorder(UIManager.getBorder("ScrollPane.border"));

		JPanel panel = sectionList.getCardPanel();
		panel.setOpaque(false);
		panel.setMinimumSize(SwingUtils.ZERO_SIZE);
		
		// Only entries added before this loop appear in the section list; later addEntry calls are
		// not shown there.
		for (Iterator iter = entries.iterator(); iter.hasNext(); )
			sectionList.addItem((PageEntry)iter.next());

	}

	protected void addListeners()
	{
		super.addListeners();
		addWindowListener(new HostWindowListener(this));
	}

	protected JComponent createContent()
	{
		// Two columns: the section list at its natural width, an unrelated gap, then the card
		// panel, which fills and grows; the single row fills the height.
		JPanel p = new JPanel(new MigLayout("insets 0", "[]unrel[fill, grow]", "[fill, grow]"));
		p.add(sectionList);
		p.add(sectionList.getCardPanel());

		return p;
	}
	
	public void selectEntryOf(Page p) {
		for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
			PageEntry e = (PageEntry)iter.next();
			// isPageLoaded is checked first, so getOrLoadPage returns at once instead of building
			// the page.
			if (e.isPageLoaded() && (e.getOrLoadPage() == p)) {
				sectionList.selectItem(e);
				break;
			}
		}
	}
	
	void applyPendingTitle(Page p) {
		// The pending title becomes the page's default tab key and is cleared even when null, so
		// each value reaches only one page.
		p.setDefaultTabKey(pendingTitle);
		pendingTitle = null;
	}
	
	void applyPendingCallback(Page p) {
		p.setPendingCallback(pendingCallback);
		pendingCallback = null;
	}

	protected void continueValidation()
	{
		super.cancel();
	}	
	
	/**
	 * Proceeds only when every loaded Page has valid tabs and canProceed() allows it.
	 */
	protected void cancel() {
		// The first loaded page with an incomplete tab stops cancel; that page has already
		// selected its failing tab.
		for (Iterator iter = getLoadedPages().iterator(); iter.hasNext(); ) {
			Page p = (Page)iter.next();
			if (!p.allTabsValid())
				return;
		}

		// canProceed is consulted only after every loaded page has passed.
		if (canProceed())
			super.cancel();
	}

	/**
	 * @return A collection of loaded Page objects
	 */
	protected Collection getLoadedPages() {
		// Keeps entry order; pages of entries that are still loading are left out.
		List result = new ArrayList(entries.size());
		for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
			PageEntry pe = (PageEntry)iter.next();
			if (pe.isPageLoaded())
				result.add(pe.getOrLoadPage());
		}
		return result;
	}
	
	public boolean hasDirtyPages() {
		for (Iterator iter = getLoadedPages().iterator(); iter.hasNext(); ) {
			if (((Page)iter.next()).isModified())
				return true;
		}
		return false;
	}

	/**
	 * Override to return false to stop cancel() from completing.
	 * @return true to proceed
	 */
	protected boolean canProceed()
	{
		return true;
	}

	protected void confirm()
	{
		for (Iterator iter = getLoadedPages().iterator(); iter.hasNext(); ) {
			Page p = (Page)iter.next();
			p.refreshTabs();
		}
		super.confirm();
	}

	private void activateSelection()
	{
		setBounds(computeBounds());

		// Select the pending entry, falling back to the first one
		if (activeEntry != null || pendingKey != null) {
			PageEntry entry = findEntryByName(pendingKey);
			if (entry == null)
				entry = (PageEntry)entries.get(0);
			sectionList.selectItem(entry);
			pendingKey = null;
		}
		
		// Resets only loaded pages; an entry selected above may still be loading, and its own
		// initPage resets it.
		for (Iterator iter = getLoadedPages().iterator(); iter.hasNext(); ) {
			Page p = (Page)iter.next();
			p.resetTabs();
		}
	}
	
	private PageEntry findEntryByName(String key) {
		for (Iterator iter = entries.iterator(); iter.hasNext(); ) {
			PageEntry e = (PageEntry)iter.next();
			// Exact, case-sensitive match; a null key matches nothing.
			if (e.getName().equals(key))
				return e;
		}
		return null;
	}
}
