/*
 * Hosts one leaf view in a Swing panel that can move between its place in the owning frame and a
 * separate DetachedViewFrame. getDockPanel lazily builds a DetachableContainer whose card layout
 * shows either the view itself or a placeholder holding a button from the ItemGroup, and
 * setDetached swaps those cards while showing or hiding the detached frame. updateView sends the
 * view's settings dialog, properties action, menus and action bar to whichever frame hosts the
 * enclosing view that getRootView finds. The ItemGroup is built in beforeBuild, so initialize (via
 * bindViewData) must run before getDockPanel creates the placeholder. Event-bus listening starts
 * with attach and stops with unregisterListeners.
 */
package com.zendeno.frontend.display.base;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.actions.ActionContainer;
import com.welneria.framework.gui.actions.ProbeState;
import com.welneria.framework.gui.navigation.LeafViewNode;
import com.welneria.framework.gui.navigation.ViewNode;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.UpdateEvent;
import com.zendeno.backend.UpdateEventBus;
import com.zendeno.backend.UpdateListener;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.display.DetachedViewFrame;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.docking.ItemGroup;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.content.ContentElement;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class DockableView<F extends FrameSession> extends TitledPanel<F> implements LeafViewNode, UpdateListener, PropertyChangeListener
{
	private static final String VIEW_CARD = "view";
	private static final String PLACEHOLDER_CARD = "placeHolder";

	/**
	 * Monitor object handed out by getLock; nothing in this class synchronizes on it itself.
	 */
	private final Object lock = new Object();

	private SectionViewFilterPanel<F> parentGroup;
	private JPopupMenu popupMenu;
	/**
	 * Null until getDockPanel first runs; setDetached throws and refreshDisplay returns early
	 * while it is null.
	 */
	private DockableView<F>.DetachableContainer dock;
	private boolean detached = false;
	/**
	 * Created in beforeBuild and shared by the placeholder button, the popup menu and the
	 * navigator entry added in updateView.
	 */
	private ItemGroup toolbar2;
	/**
	 * Created on the first detach and reused for every later detach until unregisterListeners
	 * disposes it.
	 */
	private DetachedViewFrame detachedFrame;
	private MenuBuilder leftMenu;
	private MenuBuilder rightMenu;
	private ToolBarBuilder actionBar;
	private ViewType viewData;

	public DockableView(SectionViewFilterPanel<F> parentGroup)
	{
		this(parentGroup, parentGroup.getModel());
	}

	public DockableView(SectionViewFilterPanel<F> parentGroup, ViewDescriptor<F> model)
	{
		// The superclass only stores owner and model; no components exist until initialize runs
		// the build sequence.
		super(parentGroup.getOwner(), model);
		this.parentGroup = parentGroup;
	}

	/**
	 * initialize runs beforeBuild, createComponents, layoutComponents and registerListeners, so
	 * this binds and builds the view in one step.
	 */
	protected void bindViewData(ViewType viewData)
	{
		this.viewData = viewData;
		initialize(viewData.getTitle());
	}

	protected ViewType getViewData()
	{
		return viewData;
	}

	@Override
	public boolean isLeaf()
	{
		return true;
	}

	public DockableView<F> getView()
	{
		return this;
	}

	@Override
	public JComponent getViewComponent()
	{
		return getDockPanel();
	}

	@Override
	public Collection<? extends ViewNode> getChildViews()
	{
		return null;
	}

	@Override
	public Icon getViewIcon(boolean b)
	{
		return null;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
	}

	public ItemGroup getToolbar()
	{
		return toolbar2;
	}

	public boolean isDetached()
	{
		return detached;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * An existing detached frame only counts while it is open; once closed, the owner's frame is
	 * reported again.
	 */
	public BaseFrame getFrame()
	{
		if (detachedFrame != null && detachedFrame.isOpen())
			return detachedFrame.getFrame();
		else
			return getOwner().getFrame();
	}

	/**
	 * Requires getDockPanel to have run. Detaching shows the placeholder card, which also removes
	 * the view from the container, before the frame becomes visible. Docking hides the frame and
	 * re-adds the view to its card. The final updateView re-routes menus and actions to the frame
	 * that now hosts the view, but only while the view is showing.
	 */
	public void setDetached(boolean detached)
	{
		if (dock == null)
		{
			System.out.println(this);
			throw new IllegalStateException("view is not anchored in view selector");
		}
		this.detached = detached;
		if (detached)
		{
			if (detachedFrame == null)
				detachedFrame = new DetachedViewFrame(this);

			dock.showPlaceholder();
			detachedFrame.setFrameVisible(true);
		}
		else
		{
			detachedFrame.setFrameVisible(false);
			dock.restoreView();
		}
		if (isShowing())
			updateView();
	}

	public void dock()
	{
		setDetached(false);
		// Refreshes the ItemGroup after docking so its controls reflect the new state.
		toolbar2.updateState();
	}

	public SectionViewFilterPanel<F> getParentGroup()
	{
		return parentGroup;
	}

	@Override
	public String getTitle()
	{
		return null;
	}

	@Override
	protected ContentElement getViewType()
	{
		return ContentElement.VIEW;
	}

	/**
	 * Built once on first request; what populatePopupMenu adds later is not picked up.
	 */
	public JPopupMenu getPopupMenu()
	{
		if (popupMenu == null)
		{
			MenuBuilder menu = new MenuBuilder();
			populatePopupMenu(menu);
			popupMenu = menu.createPopupMenu();
		}
		return popupMenu;
	}

	protected void populatePopupMenu(MenuBuilder menu)
	{
		menu.add(toolbar2, MenuBuilder.GROUP_DEFAULT);
	}

	public void refreshView()
	{
		updateView();
	}

	@Override
	public void updateView()
	{
		// With a delegate the whole update goes to it; otherwise this view refreshes itself,
		// clears the properties delegate with null, adds its navigator entry only once the dock
		// container exists, and applies its menus. updateOwner runs in both cases.
		DockableView delegate = getDelegate();
		if (delegate != null)
			delegate.updateView();
		else
		{
			super.updateView();
			applySettingsDialog(getSettingsDialog());
			applyAction(null);

			FrameSession owner = getOwner();
			if (dock != null)
				owner.addEntryToNavigator(toolbar2, this);

			applyMenus();
		}
		updateOwner();
	}

	@Override
	public boolean isContainerView()
	{
		return false;
	}

	public void updateOwner()
	{
		getOwner().hideDialog();
	}

	protected DockableView getDelegate()
	{
		return null;
	}

	@Override
	protected String getLayoutName()
	{
		return VIEW_CARD;
	}

	/**
	 * Final so that menus and action bar always reach the frame chosen by the root view's detached
	 * state.
	 */
	public final void applyMenus()
	{
		setSelectionStates(getLeftMenuPanel(), getRightMenuPanel());
		setOwnerListener(getActionBarPanel());
	}

	/**
	 * Hides and disposes the detached frame only if one was ever created.
	 */
	public void unregisterListeners()
	{
		getOwner().applyFilter(this);
		getEventBus().removeListener((UpdateListener) this);
		if (detachedFrame != null)
		{
			detachedFrame.setFrameVisible(false);
			detachedFrame.disposeFrame();
		}
	}

	public void attach()
	{
		registerEventListener();
	}

	public void registerEventListener()
	{
		getEventBus().addListener((UpdateListener) this);
	}

	public void onActivate()
	{
	}

	public void setDefaultCursor()
	{
		setCursor(Cursor.getDefaultCursor());
	}

	public void onDetach()
	{
	}

	public void reattach()
	{
		attach();
	}

	public void activate()
	{
		onActivate();
	}

	/**
	 * Updates arriving while the view is not on screen are ignored.
	 */
	@Override
	public void onUpdate(UpdateEvent event)
	{
		if (isShowing())
			updateOwner();
	}

	@Override
	public void onRemove(UpdateEvent event)
	{
	}

	/**
	 * The superclass panels are built first; each populate hook then fills its freshly created
	 * builder, so subclass overrides run during initialize.
	 */
	@Override
	protected void createComponents()
	{
		super.createComponents();

		leftMenu = new MenuBuilder();
		populateLeftMenu(leftMenu);

		rightMenu = new MenuBuilder();
		populateRightMenu(rightMenu);

		actionBar = new ToolBarBuilder(true);
		populateActionBar(actionBar);
	}

	public AbstractSettingsDialog getSettingsDialog()
	{
		return null;
	}

	public ActionContainer getLeftMenuPanel()
	{
		return getLeftMenu();
	}

	public ActionContainer getRightMenuPanel()
	{
		return getRightMenu();
	}

	public ProbeState getActionBarPanel()
	{
		return getActionBar();
	}

	public MenuBuilder getLeftMenu()
	{
		return leftMenu;
	}

	public MenuBuilder getRightMenu()
	{
		return rightMenu;
	}

	public ToolBarBuilder getActionBar()
	{
		return actionBar;
	}

	protected void populateLeftMenu(MenuBuilder menu)
	{
	}

	protected void populateRightMenu(MenuBuilder menu)
	{
	}

	protected void populateActionBar(ToolBarBuilder actionBar)
	{
	}

	protected boolean canUndock()
	{
		// Undocking is refused whenever the application runs in command-line mode.
		return !FrontendApplication.getInstance().isCommandLineMode();
	}

	@Override
	protected void layoutComponents()
	{
		super.layoutComponents();
		FrontendUi.getUiSettings().registerView(this, getTitle());
	}

	public int getPriority()
	{
		return 0;
	}

	/**
	 * The dialog goes to the owner's view action unless the root view is detached, in which case
	 * the root's detached frame receives it; a view nested inside a detached view therefore uses
	 * the outer view's frame.
	 */
	protected void applySettingsDialog(AbstractSettingsDialog dialog)
	{
		DockableView rootView = getRootView();
		if (!rootView.isDetached())
			parentGroup.getOwner().getViewAction().setSettingsDialog(dialog);
		else
			rootView.detachedFrame.getViewAction().setSettingsDialog(dialog);
	}

	protected void applyAction(Action action)
	{
		DockableView rootView = getRootView();
		if (!rootView.isDetached())
			parentGroup.getOwner().getPropertiesAction().setDelegate(action);
		else
			rootView.detachedFrame.getPropertiesAction().setDelegate(action);
	}

	public void showWaitCursor()
	{
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		setCursor(cursor);
		parentGroup.setCursor(cursor);
	}

	public void clearCursor()
	{
		setCursor(null);
		parentGroup.setCursor(null);
	}

	@Override
	protected void beforeBuild()
	{
		super.beforeBuild();
		toolbar2 = new ItemGroup(this);
	}

	/**
	 * The first call creates the container and immediately adds this view as its visible card.
	 */
	public DockableView<F>.DetachableContainer getDockPanel()
	{
		if (dock == null)
		{
			dock = new DetachableContainer();
			dock.restoreView();
		}
		return dock;
	}

	/**
	 * When docked, the owner window is fronted and the parent group is asked to make this view
	 * visible and selected.
	 */
	public void refreshDisplay()
	{
		if (dock == null)
			return;

		if (detached)
		{
			detachedFrame.bringToFront();
			detachedFrame.requestViewFocus();
		}
		else
		{
			FrameSession owner = getOwner();
			owner.bringToFront();
			owner.requestViewFocus();

			SectionViewFilterPanel<F> group = getParentGroup();
			group.ensureVisible();
			group.addSectionFilter(this);
		}
	}

	private void setSelectionStates(ActionContainer left, ActionContainer right)
	{
		DockableView rootView = getRootView();
		if (!rootView.isDetached())
			getOwner().updateMenuGroups(left, right);
		else
			rootView.detachedFrame.updateMenuGroups(left, right);
	}

	/**
	 * When the root view is detached but its placeholder container is still showing in the owner,
	 * the owner's toolbar group is cleared before the detached frame receives the panel.
	 */
	private void setOwnerListener(ProbeState panel)
	{
		DockableView rootView = getRootView();
		if (!rootView.isDetached())
			getOwner().updateToolBarGroup(panel);
		else
		{
			if (rootView.dock.isShowing())
				getOwner().updateToolBarGroup((ProbeState) null);
			rootView.detachedFrame.updateToolBarGroup(panel);
		}

	}

	/**
	 * A detached root view clears its detached frame's toolbar instead of the owner's.
	 */
	@Override
	protected void clearOwnerStatus()
	{
		DockableView rootView = getRootView();
		if (!rootView.isDetached())
			super.clearOwnerStatus();
		else
			rootView.detachedFrame.updateToolBarGroup((ProbeState) null);
	}

	// nested views act through the outermost enclosing view
	private DockableView getRootView()
	{
		// getAncestorOfClass returns the nearest DockableView above this component, or null when
		// there is none, in which case this view itself is used.
		DockableView rootView = (DockableView) SwingUtilities.getAncestorOfClass(DockableView.class, this);
		if (rootView == null)
			rootView = this;
		return rootView;
	}

	public void onDockChanged()
	{
	}

	/**
	 * A view with no frame counts as active whenever it is showing.
	 */
	public boolean isActiveView()
	{
		BaseFrame frame = getFrame();
		return isShowing() && (frame == null || frame.isActive());
	}

	protected void applyDefaultBorder()
	{
		setBorder(GuiUtils.emptyBorder());
	}

	public Window getParentWindow()
	{
		return SwingUtilities.getWindowAncestor(this);
	}

	protected UpdateEventBus getEventBus()
	{
		return ConfigManager.getInstance().getUpdateEventBus();
	}

	@Override
	public Object getUserObject()
	{
		return getView();
	}

	/**
	 * Two cards: the placeholder, added once in the constructor, and the view card, which is added
	 * and removed as the view is docked and detached.
	 */
	public class DetachableContainer extends JPanel
	{
		private CardLayout cardLayout;

		public DetachableContainer()
		{
			setLayout(cardLayout = new CardLayout());
			add(createPlaceholder(), PLACEHOLDER_CARD);
		}

		public DockableView<F> getView()
		{
			return DockableView.this;
		}

		public void showView()
		{
			// Adding the view here takes it out of any previous Swing parent.
			add(DockableView.this, VIEW_CARD);
			cardLayout.show(this, VIEW_CARD);
		}

		private JPanel createPlaceholder()
		{
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			panel.setBackground(SwingLafUtils.getPanelBackground());
			panel.add(new JLabel(FrontendMessages.getMessage("view.undocked.prefix")));
			panel.add(toolbar2.createButton(true));
			panel.add(new JLabel(FrontendMessages.getMessage("view.undocked.suffix")));
			return panel;
		}

		/**
		 * The placeholder is shown first, then the view is taken out so another window can hold
		 * it.
		 */
		private void showPlaceholder()
		{
			cardLayout.show(this, PLACEHOLDER_CARD);
			remove(DockableView.this);
		}

		private void restoreView()
		{
			showView();
		}
	}

}
