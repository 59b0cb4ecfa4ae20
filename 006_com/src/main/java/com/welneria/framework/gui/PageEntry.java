/*
 * Section of a PageHostDialog whose page is built lazily and shown in its own card panel. That
 * panel holds a loading card and, later, the page card under the entry name. Selecting the entry
 * deactivates the page of the previously active entry and marks this entry active. It then either
 * shows the existing page, or shows the loading card and submits a PageLoadTask to the host's
 * single background executor. That task gets the page through getOrLoadPage, which builds it on
 * the event thread with PageCreateTask.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.navtree.ViewItem;

import java.awt.CardLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/**
 * Contains a Page. The Page is created when the entry is selected.
 * PageEntry is also an item in a PageHostDialog's ViewSelector.
 */
public abstract class PageEntry implements ViewItem
{
	String name;
	private Icon icon;
	private String title;
	Page page;
	private JToggleButton tabButton;
	JPanel cardPanel;
	CardLayout cardLayout;
	final PageHostDialog host;

	protected PageEntry(PageHostDialog host, String name, Icon icon, String title)
	{
		this.host = host;
		this.name = name;
		this.icon = icon;
		this.title = title;
		cardLayout = new CardLayout();
		cardPanel = new JPanel(cardLayout);
		// The loading card is added first, so CardLayout shows it until the page card is added and
		// shown.
		cardPanel.add(createLoadingPanel(), "$loading$");
	}
	
	protected abstract Page createPage();
	
	private JPanel createLoadingPanel() {
		JPanel p = new JPanel(new MigLayout("fill"));
		p.add(new JLabel("Loading ..."), "align 50% 50%");
		return p;
	}

	public Collection getChildren()
	{
		return null;
	}

	public String getTitle()
	{
		return title;
	}

	public Icon getIcon(boolean lg)
	{
		return icon;
	}

	public JComponent getComponent()
	{
		return cardPanel;
	}

	public void onSelected()
	{
		if (host.activeEntry != null && host.activeEntry != this) {
			host.activeEntry.getOrLoadPage().deactivate();
		}
		
		host.activeEntry = this;
		
		if (! isPageLoaded()) {
			cardLayout.show(cardPanel, "$loading$");
			// Loading happens off the event thread; PageShowTask later switches the card to the
			// page.
			PageHostDialog.loadExecutor.submit(new PageLoadTask(this));
		}
		else {
			Page p = getOrLoadPage();
			host.applyPendingTitle(p);
			// For a page that is already built, the callback is only stored; it runs at that
			// page's next resetTabs.
			host.applyPendingCallback(p);
			cardLayout.show(cardPanel, name);
		}
	}

	public boolean shouldTintIcon()
	{
		return false;
	}

	public String getName()
	{
		return name;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public String getTitle2()
	{
		return title;
	}

	
	/**
	 * Toggle button associated with this entry.
	 */
	public JToggleButton getTabButton()
	{
		return tabButton;
	}

	public void setTabButton(JToggleButton tabButton)
	{
		this.tabButton = tabButton;
	}

	public boolean isPageLoaded()
	{
		return page != null;
	}

	public Page getOrLoadPage()
	{
		// When page is null this must run off the event dispatch thread, because invokeAndWait
		// throws an Error there. Interruption or a failure during creation is printed, and page
		// may stay null.
		if (page == null) {
			try	{
				SwingUtilities.invokeAndWait(new PageCreateTask(this));
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		return page;
	}
	
	protected void initPage(Page newPage) {
		// Host is set before resetTabs, and resetTabs posts any callback that PageCreateTask
		// applied just before.
		newPage.setHost(host);
		newPage.resetTabs();
	}
}
