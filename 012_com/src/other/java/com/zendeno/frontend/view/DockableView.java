/*
 * Lets a view live either inside its section or in a separate FloatingWindow. In the section it is
 * wrapped in a DockPanel, which a ViewTabbedPane places in a tab. The docked flag is true while
 * the view floats: the section's DockPanel then shows a placeholder card and the view is removed
 * from it, and clearing the flag puts the view back and shows it. Menu and toolbar contents are
 * built once in buildPanels through the buildMenu and buildToolBar hooks. Each refresh pushes them
 * either to the host window or to the floating window of the nearest enclosing dockable view.
 */
package com.zendeno.frontend.view;

import com.zendeno.app.ApplicationUtil;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendUtil;
import com.app.ui.CascadeFrame;
import com.app.ui.InsetCardLayout;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.classpath.ConfigListener;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.view.detail.io.ExportContext;
import com.zendeno.frontend.view.detail.io.ImportContext;
import com.zendeno.frontend.view.detail.panels.ContextMenuModel;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class DockableView<F extends GraphModel>
    extends ViewContainer<F>
    implements ConfigListener, ViewNames, PropertyChangeListener
{
    /*
     ******************************************************************************
     * CONSTANTS
     ******************************************************************************
     */

    private static final String PLACEHOLDER_CARD = "placeHolder";
    private static final String VIEW_CARD = "view";

    /*
     ******************************************************************************
     * VARIABLES
     ******************************************************************************
     */

    private AbstractTabbedView<F> section; // The host in which the view has been anchored
    private JPopupMenu popupMenu;
    private DockPanel dockPanel;
    /**
     * True while the view sits in the floating window rather than in its section.
     */
    private boolean docked = false;

    private ContextMenuModel contextMenu;

    private FloatingWindow floatingWindow;

    private ImportContext menu;
    private ExportContext toolBar;

    /*
     ******************************************************************************
     * LISTENERS
     ******************************************************************************
     */

    public void propertyChange(PropertyChangeEvent event)
    {
    }

    /*
     ******************************************************************************
     * ACCESSORS
     ******************************************************************************
     */

    public DockPanel getDockPanel()
    {
        // Created lazily on first call. setDocked and toggleDock depend on this having been
        // called, which ViewTabbedPane.insertTab does when the view is added as a tab.
        if (dockPanel == null) {
            dockPanel = new DockPanel();
        }
        return dockPanel;
    }

    /**
     * Returns true if the view is currently shown in its floating window.
     *
     * @return True if floating
     */
    public boolean isDocked()
    {
        return docked;
    }

    public CascadeFrame getCurrentState()
    {
        // Returns the floating window's frame while it is open, otherwise the host frame.
        return floatingWindow != null && floatingWindow.isOpen() ? floatingWindow.getFrame() : getContext().getFrame();
    }

    public ContextMenuModel getContextMenuState()
    {
        return contextMenu;
    }

    /**
     * Moves the view into a floating window or back into its section.
     * The floating window is created on first use.
     *
     * @see #docked
     */
    public void setDocked(boolean value)
    {
        // The view must already be anchored through getDockPanel before it can float or return.
        if (dockPanel == null) {
            System.out.println(this);
            throw new IllegalStateException("view is not anchored in section");
        }
        docked = value;
        if (docked) {
            if (floatingWindow == null) {
                floatingWindow = new FloatingWindow(this);
            }
            // The placeholder is shown and the view removed from the dock panel, so the floating
            // window can take it; a Swing component has only one parent.
            dockPanel.showPlaceholder();
            floatingWindow.setActive(true);
        } else {
            floatingWindow.setActive(false);
            // restoreView re-adds the view under the view card and shows it.
            dockPanel.restoreView();
        }

        // Refresh runs in both directions, so menus and toolbars are pushed to whichever window
        // now shows the view.
        refresh();
    }

    public void closeView()
    {
        setDocked(false);
        // The context menu model is reset only after the view is back in its section.
        contextMenu.reset();
    }

    public AbstractTabbedView<F> getSection()
    {
        return section;
    }

    public String getTitle()
    {
        return null;
    }

    @Override public JPopupMenu getPopupMenu()
    {
        // Built once and cached, so items that fillMenu would add after the first call do not
        // appear.
        if (popupMenu == null) {
            ImportContext items = new ImportContext();
            fillMenu(items);
            popupMenu = items.build();
        }
        return popupMenu;
    }

    protected void fillMenu(ImportContext items)
    {
        // Embedded runs get no context-menu entry, just as the DockPanel then gets no placeholder
        // card.
        if (!ApplicationUtil.isEmbedded()) {
            items.add(contextMenu, ImportContext.CONTEXT_MENU);
        }
    }

    public void onConfigLoaded(NamedEvent event)
    {
    }

    @Override public void refresh()
    {
        // super.refresh applies the host defaults and updates the card state. After that, the view
        // model (null unless overridden) is pushed, the action bar is cleared, and updateToolbars
        // routes the menus and toolbar.
        super.refresh();

        setViewModel(getViewModel());
        setAction(null);

        getContext().updateRequest(contextMenu, this);
        updateToolbars();
    }

    /**
     * Sets the menu and toolbar items in the appropriate window.
     */
    public final void updateToolbars()
    {
        updateMenuItems(getMenuItems());
        updateToolbarButtons(getToolbarButtons());
    }

    public void onConfigSaved(NamedEvent event)
    {
    }

    public void detach()
    {
        // Registers this view with the section's context and, if a floating window was ever made,
        // deactivates and releases it.
        section.getContext().addItem(this);
        if (floatingWindow != null) {
            floatingWindow.setActive(false);
            floatingWindow.release();
        }
    }

    public void removeView()
    {
        removeFromSection();
    }

    @Override public boolean hasView(String view)
    {
        return false;
    }

    public void removeFromSection()
    {
        section.getContext().removeItem(this);
    }

    public void onRefresh()
    {
    }

    public void resetCursor()
    {
        setCursor(Cursor.getDefaultCursor());
    }

    public void onLoad()
    {
    }

    /*
     ******************************************************************************
     * LAYOUT
     ******************************************************************************
     */

    public DockableView(AbstractTabbedView<F> section)
    {
        // Reuses the section's own state rules.
        this(section, section.getStateRules());
    }

    public DockableView(AbstractTabbedView<F> section, ViewContext<F> rules)
    {
        // The container's context is the section's context at construction time.
        super(section.getContext(), rules);
        this.section = section;
    }

    protected void buildPanels()
    {
        super.buildPanels();

        // Menu and toolbar are created after the base panels and then filled by the subclass
        // hooks. getMenuItems and getToolbarButtons read these fields, so those methods need
        // init() to have run first.
        menu = new ImportContext();
        buildMenu(menu);

        toolBar = new ExportContext(getContext().getDataSource());
        buildToolBar(toolBar);
    }

    public LegendModel getViewModel()
    {
        return null;
    }

    public JMenuItem[] getMenuItems()
    {
        return getMenu().getItems();
    }

    public AbstractButton[] getToolbarButtons()
    {
        return getToolBar().getButtons();
    }

    public final ImportContext getMenu()
    {
        return menu;
    }

    public final ExportContext getToolBar()
    {
        return toolBar;
    }

    /**
     * Fills the menu items to be displayed.
     * Override to add custom items.
     */
    protected void buildMenu(ImportContext items)
    {
    }

    protected void buildToolBar(ExportContext toolBar)
    {
    }

    protected boolean canDock()
    {
        // Docking needs a display; in a headless environment this returns false.
        return !SwingUtils.isHeadless();
    }

    protected void buildLayout()
    {
        super.buildLayout();

        // Help is keyed by the title, which is null unless a subclass overrides getTitle.
        FrontendUtil.enableHelp(this, getTitle());
    }

    public int getDefaultPosition()
    {
        return 0;
    }

    protected void setViewModel(LegendModel model)
    {
        // The view model and the action go through the section's context, not this container's own
        // field.
        section.getContext().getModelHolder().setModel(model);
    }

    protected void setAction(Action action)
    {
        section.getContext().getActionBar().setAction(action);
    }

    public void showWaitCursor()
    {
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        setCursor(cursor);
        // Both the view and its section show the wait cursor. clearWaitCursor sets both back to
        // null, which in AWT means each inherits its parent's cursor.
        section.setCursor(cursor);
    }

    protected void clearWaitCursor()
    {
        setCursor(null);
        section.setCursor(null);
    }

    protected void buildHeader()
    {
        super.buildHeader();
        // The DockPanel placeholder calls contextMenu.createButton, so the dock panel must be
        // created after init() has run this.
        contextMenu = new ContextMenuModel(this);
    }

    /**
     * Shows the view, either in its floating window or selected in its section.
     */
    public void toggleDock()
    {
        // Does nothing for a view that was never anchored.
        if (dockPanel == null) {
            return;
        }
        if (docked) {
            // A floating view has its window hidden and shown again. A view in its section has the
            // host context hidden and shown, the section model reset, and this panel selected.
            floatingWindow.hide();
            floatingWindow.show();
        } else {
            F context = getContext();
            context.hide();
            context.show();
            AbstractTabbedView toFocus = getSection();
            toFocus.resetModel();
            toFocus.selectPanel(this);
        }
    }

    private void updateMenuItems(JMenuItem[] items)
    {
        // getAncestorOfClass searches parents only, so a view nested inside another dockable view
        // routes its items by the outer view's state, and a top-level view falls back to itself.
        // For example, an inner view whose outer view is floating sends its menu items to the
        // outer view's floating window.
        DockableView dock =
            (DockableView) SwingUtilities.getAncestorOfClass(DockableView.class, this);
        if (dock == null) {
            dock = this;
        }
        if (!dock.isDocked()) {
            getContext().update(items);
        } else {
            dock.floatingWindow.updateMenuItems(items);
        }
    }

    private void updateToolbarButtons(AbstractButton[] buttons)
    {
        // Same routing as updateMenuItems, applied to toolbar buttons.
        DockableView dock =
            (DockableView) SwingUtilities.getAncestorOfClass(DockableView.class, this);
        if (dock == null) {
            dock = this;
        }
        if (!dock.isDocked()) {
            getContext().updateToolbar(buttons);
        } else {
            dock.floatingWindow.updateButtons(buttons);
        }
    }

    public class DockPanel
        extends JPanel
    {
        /**
         * Always the enclosing DockableView; kept so getView can return it.
         */
        final DockableView view;

        private CardLayout cardLayout;

        public DockPanel()
        {
            view = DockableView.this;
            setLayout(cardLayout = new InsetCardLayout());
            // In embedded mode the placeholder card is never added.
            if (!ApplicationUtil.isEmbedded()) {
                add(createPlaceholder(), PLACEHOLDER_CARD);
            }
        }

        public DockableView<F> getView()
        {
            return view;
        }

        public void showView()
        {
            // Adding the view here also takes it out of any other container, since a Swing
            // component has one parent.
            add(view, VIEW_CARD);
            cardLayout.show(this, VIEW_CARD);
        }

        private JPanel createPlaceholder()
        {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            panel.setBackground(Color.white);
            panel.setBorder(BorderFactory.createLoweredBevelBorder());

            panel.add(new JLabel("This view has been undocked. Press"));
            panel.add(contextMenu.createButton(true));
            panel.add(new JLabel("to dock the view again."));

            return panel;
        }

        private void showPlaceholder()
        {
            cardLayout.show(this, PLACEHOLDER_CARD);
            remove(view);
        }

        private void restoreView()
        {
            showView();
        }
    }

    public static class VerticalToolBarSeparator
        extends JToolBar.Separator
    {
        public VerticalToolBarSeparator()
        {
            // 1 is the value of SwingConstants.VERTICAL, so the separator is drawn as a vertical
            // line.
            setOrientation(1);
        }

    }
}
