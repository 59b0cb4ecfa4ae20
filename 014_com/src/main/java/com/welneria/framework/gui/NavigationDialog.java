package com.welneria.framework.gui;

import com.welneria.framework.gui.navigation.NavigationList;
import com.welneria.framework.gui.navigation.NavigationNode;

import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for a dialog which has a left-hand list and a right-hand pane with each
 * item in the list.
 * 
 * @param <T> The type of tabbed dialog to show in the right hand pane
 */
public abstract class NavigationDialog<T extends TabbedDialog> extends AbstractDialog implements
		ActionListener {
	/**
	 * Card name for the placeholder panel, shown until an item's real panel has been built.
	 */
	private static final String LOADING_KEY = "$loading$";
	private static final Border CONTENT_BORDER = BorderFactory.createEmptyBorder(5, 0, 0, 0);
	/**
	 * One worker thread shared by every navigation dialog, so panels are built one at a time in
	 * request order.
	 */
	private static ExecutorService executor;
	private NavigationList list;
	private List<NavigationItem> items;
	private NavigationItem activeItem;

	public NavigationDialog(Window parent) {
		super(parent);
	}

	@Override
	protected void initialize2() {
		items = new ArrayList<NavigationItem>();
		createItems();
		super.initialize2();
	}

	private String pendingSelection;
	private String pendingTabName;
	private TabbedDialog.ActivationListener pendingActivationListener;

	/**
	 * Sets the pending item selection, which is applied the next time the dialog is shown.
	 * 
	 * @param name The internal name of the item to select
	 */
	public void selectByName(String name) {
		// force the selection to reset
		list.getButtonGroup().clearSelection();
		pendingSelection = name;
	}

	/**
	 * Sets a one-shot listener to notify when tabs have been activated.
	 * <p>
	 * This will be propagated to {@link TabbedDialog#setActivationListener(com.welneria.framework.gui.TabbedDialog.ActivationListener)} when
	 * the next panel is created or activated.
	 * <p>
	 * Note that the passed listener will be cleared immediately after being passed to the
	 * {@link TabbedDialog}.
	 * <p>
	 * This is safe to call with a null argument in order to clear any previously set listener.
	 * 
	 * @param listener The listener to notify
	 */
	public void setPendingActivationListener(TabbedDialog.ActivationListener listener) {
		this.pendingActivationListener = listener;
	}

	/**
	 * Sets a name of a tab in which to show to the user.
	 * <p>
	 * This will be propagated to {@link TabbedDialog#setPendingTabName(String)} when the next
	 * {@link TabbedDialog} is created or activated and <em>only</em> applies to that dialog.
	 * 
	 * @param name The name of the tab to show to the user
	 */
	public void setPendingTabName(String name) {
		this.pendingTabName = name;
	}

	protected abstract void createItems();

	protected void addItem(NavigationItem item) {
		items.add(item);
	}

	@Override
	public void setVisible(boolean b) {
		if (b) {
			onShow();
		}
		super.setVisible(b);
	}

	@Override
	protected void createButtons() {
		super.createButtons();
		ensureExecutor();

		list = new NavigationList(100, null);
		list.setOrientation(NavigationList.Orientation.VERTICAL);
		list.setBorder(UIManager.getBorder("ScrollPane.border"));
		JPanel lp = list.getContentPanel();
		lp.setOpaque(false);
		lp.setMinimumSize(SwingLafUtils.ZERO_DIMENSION);

		Iterator<NavigationItem> i = items.iterator();
		while (i.hasNext()) {
			list.addNode(i.next());
		}
	}

	/**
	 * Created lazily and never shut down, so the same worker outlives individual dialogs.
	 */
	private static void ensureExecutor() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r);
					// Slightly above normal priority so that panel building keeps up with the
					// user's clicks.
					t.setPriority(Thread.NORM_PRIORITY + 2);
					return t;
				}
			});
		}
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Only when nothing has been chosen yet, so that a restored selection is not
				// overridden.
				if (activeItem == null) {
					list.selectFirst();
				}
			}
		});
	}

	@Override
	protected JComponent computeSize() {
		JPanel contentPanel = new JPanel(new MigLayout("insets 0", "[]unrel[fill, grow]", "[fill, grow]"));
		contentPanel.add(list);
		contentPanel.add(list.getContentPanel());
		return contentPanel;
	}

	public void selectPanel(TabbedDialog panel) {
		Iterator<NavigationItem> i = items.iterator();
		while (i.hasNext()) {
			NavigationItem item = i.next();
			if (item.isCreated() && item.getPanel() == panel) {
				list.select(item);
				break;
			}
		}
	}

	/**
	 * Convenience method for applying {@link #setPendingTabName(String)} on tab panels. The pending
	 * name will be reset to null.
	 * 
	 * @param panel The tab panel instance to set the pending tab name.
	 */
	private void applyPendingTabName(TabbedDialog panel) {
		panel.setPendingTabName(pendingTabName);
		// make sure it's only applied once
		pendingTabName = null;
	}

	/**
	 * Convenience method for applying {@link #setPendingActivationListener(TabbedDialog.ActivationListener)}
	 * on tab panels. The pending activation will be reset to null.
	 * 
	 * @param panel The tab panel instance to set the pending activation.
	 */
	private void applyPendingActivation(TabbedDialog panel) {
		panel.setActivationListener(pendingActivationListener);
		// make sure it's only applied once
		pendingActivationListener = null;
	}

	protected void initializeBase() {
		super.initialize();
	}

	@Override
	protected void initialize() {
		// A tab failing validation aborts the whole dialog's initialize; validateTabs has already
		// selected the bad tab.
		Iterator<T> i = getLoadedPanels().iterator();
		while (i.hasNext()) {
			if (!i.next().validateTabs()) {
				return;
			}
		}

		if (canInitialize()) {
			super.initialize();
		}
	}

	/**
	 * Gets a snapshot of the list of panels that have already been loaded.
	 * 
	 * @return A list of panels that have been loaded
	 */
	protected Collection<T> getLoadedPanels() {
		// Only panels that have been created are included; unvisited items are never built just to
		// be checked.
		List<T> l = new ArrayList<T>(items.size());
		Iterator<NavigationItem> i = items.iterator();
		while (i.hasNext()) {
			NavigationItem item = i.next();
			if (item.isCreated()) {
				l.add(item.getPanel());
			}
		}
		return l;
	}

	/**
	 * Checks if any loaded panel has been marked as dirty.
	 * 
	 * @return Whether any panel has been marked dirty
	 */
	public boolean isAnyDirty() {
		Iterator<T> i = getLoadedPanels().iterator();
		while (i.hasNext()) {
			T item = i.next();
			if (item.isDirty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Called upon attempting to finish initialization. Subclasses should override this if there
	 * is a reason to prohibit final initialization of the dialog (ie, input validation).
	 * 
	 * @return Whether the returned panel should be initialized.
	 */
	protected boolean canInitialize() {
		return true;
	}

	protected void cancelAndHide() {
		Iterator<T> i = getLoadedPanels().iterator();
		while (i.hasNext()) {
			T panel = i.next();
			panel.cancelTabs();
		}
		super.cancelAndHide();
	}

	/**
	 * Called as soon as the dialog is shown, we prepare state.
	 */
	private void onShow() {
		setBounds(computeBounds());

		// if the dialog was shown before or a selection is pending, select the
		// pending item or the first one
		if (activeItem != null || pendingSelection != null) {
			NavigationItem item = findItemByName(pendingSelection);
			// An unknown pending name falls back to the first item; items must not be empty here.
			if (item == null) {
				item = items.get(0);
			}
			// this will make it properly active
			list.select(item);
			pendingSelection = null;
		}

		Iterator<T> i = getLoadedPanels().iterator();
		while (i.hasNext()) {
			T panel = i.next();
			panel.activate();
		}
	}

	/**
	 * Finds a {@link NavigationItem} by internal name, or null if not found.
	 * 
	 * @param name Internal name of the item
	 * @return The item, if found, otherwise null
	 */
	private NavigationItem findItemByName(String name) {
		Iterator<NavigationItem> i = items.iterator();
		while (i.hasNext()) {
			NavigationItem item = i.next();
			// Calls equals on the item's key, so a null key throws here; a null name simply
			// matches nothing.
			if (item.getKey().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A base implementation of an item which can be selected from the navigation dialog.
	 */
	public abstract class NavigationItem implements NavigationNode {
		private String key;
		private Icon icon;
		private String title;
		private T panel;
		private JToggleButton toggle;
		private JPanel host;
		private CardLayout cards;

		protected NavigationItem(String key, Icon icon, String title) {
			this.key = key;
			this.icon = icon;
			this.title = title;

			// we have a card layout for the loading panel first, then the other one
			cards = new CardLayout();
			host = new JPanel(cards);
			host.add(createLoadingPanel(), LOADING_KEY);
		}

		protected abstract T createPanel();

		private JPanel createLoadingPanel() {
			JPanel pan = new JPanel(new MigLayout("fill"));
			JLabel lbl = new JLabel("Loading ...");
			pan.add(lbl, "align 50% 50%");
			return pan;
		}

		public Collection<? extends NavigationNode> getChildren() {
			return null;
		}

		public String getDisplayName() {
			return title;
		}

		public Icon getIcon(boolean selected) {
			return icon;
		}

		public JComponent getComponent() {
			return host;
		}

		public void activate() {
			// Only panels that exist are told to deselect; activeItem is always created once it
			// has been shown.
			if (activeItem != null && activeItem != this) {
				activeItem.getPanel().deselectCurrentTab();
			}
			activeItem = this;

			// The first activation builds the panel off the event thread and shows the loading
			// card meanwhile.
			if (!isCreated()) {
				// show the loading panel until created
				cards.show(host, LOADING_KEY);

				executor.submit(new Runnable() {
					@Override
					public void run() {
						try {
							// getPanel blocks this worker until the panel has been created on the
							// event thread.
							final T loaded = getPanel();
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									JComponent c = loaded.getContentComponent();
									// we already have an outer border - the inner border should be removed
									c.setBorder(null);
									if (!loaded.isTabbed()) {
										loaded.getInitialTab().setBorder(CONTENT_BORDER);
									}
									host.add(c, key);
									// Switches cards only if the user has not moved to another
									// item while this one was loading.
									if (activeItem == NavigationItem.this) {
										EventQueue.invokeLater(new Runnable() {
											@Override
											public void run() {
												cards.show(host, key);
												host.invalidate();
												host.validate();
											}
										});
									}
								}
							});
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			} else {
				T panel = getPanel();
				// A panel that is already built receives pending state here; a new one receives it
				// in getPanel.
				applyPendingTabName(panel);
				applyPendingActivation(panel);

				cards.show(host, key);
			}
		}

		public void deactivate() {
		}

		public boolean isExpanded() {
			return false;
		}

		public void expand() {

		}

		public boolean isSeparator() {
			return false;
		}

		public String getKey() {
			return key;
		}

		public Icon getIcon() {
			return icon;
		}

		public String getTitle() {
			return title;
		}

		public JToggleButton getToggle() {
			return toggle;
		}

		public void setToggle(JToggleButton toggle) {
			this.toggle = toggle;
		}

		public boolean isCreated() {
			return panel != null;
		}

		/**
		 * Gets the backing implementation for this navigation item, creating it first if
		 * necessary.
		 * <p>
		 * This will ensure that the panel is created on the Swing thread.
		 * 
		 * @return The panel, after creation if necessary
		 */
		public T getPanel() {
			// Not synchronized; only the single worker and the event thread are expected to call
			// this.
			if (panel == null) {
				try {
					// invokeAndWait throws if called on the event thread itself, so the first call
					// must come from another thread.
					SwingUtilities.invokeAndWait(new Runnable() {
						@Override
						public void run() {
							panel = createPanel();
							
							applyPendingTabName(panel);
							applyPendingActivation(panel);
							
							initPanel(panel);
						}
					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (InvocationTargetException ite) {
					ite.printStackTrace();
				}
			}
			return panel;
		}
		
		/**
		 * Initializes the panel for use. 
		 * 
		 * @param panel The panel to initialize
		 */
		protected void initPanel(T panel) {
			// bind it to the parent dialog
			panel.setOwner(NavigationDialog.this);

			// make sure the panel is brought up to speed
			panel.activate();
		}
	}
}
