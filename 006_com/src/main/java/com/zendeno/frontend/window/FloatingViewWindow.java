/*
 * Shows one BaseViewPanel in a separate window with its own toolbar and View menu, built from the
 * actions of the panel and its owning session frame. setShown(true) moves the panel into the
 * content pane at its current size, and setShown(false) takes it out again and rebuilds the menu
 * and toolbar without a provider. Closing the window does not dispose it; WindowCloseHandler docks
 * the panel instead. Every instance returns one static WindowCascade, which resetSharedState
 * clears.
 */
package com.zendeno.frontend.window;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.BaseFrame.WindowCascade;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.toolbar.ButtonBarBuilder;
import com.welneria.framework.gui.toolbar.ButtonProvider;
import com.welneria.framework.gui.menutoolbar.GroupedToolBar;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.frontend.export.BaseViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Frame that shows a view panel on its own, outside of the base frame.
 */
public class FloatingViewWindow extends ManagedWindow {
    /**
     * Static, so every floating window returns this same cascade from getShortcuts.
     */
    private static WindowCascade sharedMenuState = new WindowCascade();

    /**
     * Package-private so that WindowCloseHandler can reach the panel when the window closes.
     */
    BaseViewPanel view;

    private GroupedToolBar toolbar;
    private ButtonBarBuilder dockLayout;
    private JMenu viewMenu;
    private MenuBuilder viewMenuOptions;

    public FloatingViewWindow(BaseViewPanel view) {
        this.view = view;
        // The toolbar must exist before buildContent, which adds it to the content pane.
        buildToolbar();
        buildMenuBar();
        buildContent();
        addCloseHandler();
    }

    public static void resetSharedState() {
        sharedMenuState.reset();
    }

    public String getViewName() {
        return view.getPanelTitle();
    }

    public String getWindowId() {
        return "FloatingViewFrame";
    }

    public BaseViewPanel getView() {
        return view;
    }

    public WindowCascade getShortcuts() {
        return sharedMenuState;
    }

    public ManagedWindow getParentWindow() {
        return view.getSession();
    }

    public void setShown(boolean shown) {
        // Only when a hidden window is shown is the panel added, with its current size as the
        // preferred size so that the pack keeps it. The bounds then come from
        // getNormalBounds(false).
        if (shown && !isVisibleWindow()) {
            view.setVisible(true);
            view.setPreferredSize(view.getSize());
            getContentPane().add(view, BorderLayout.CENTER);
            packWindow();
            setBounds(getNormalBounds(false));
        }

        // The base call shows or hides the frame and adds the window to, or removes it from,
        // WindowManager.
        super.setShown(shown);

        if (!shown) {
            getContentPane().remove(view);
            setMenuListener((MenuItemProvider)null);
            setItemListener((ButtonProvider)null);
        }
    }

    public void setItemListener(ButtonProvider view) {
        // Both rebuild methods combine the fixed builders made in buildToolbar and buildMenuBar
        // with the given provider, which may be null.
        BaseFrame.rebuildToolBar(toolbar, dockLayout, view);
    }

    public void setMenuListener(MenuItemProvider window) {
        BaseFrame.rebuildMenu(viewMenu, viewMenuOptions, window);
    }

    // no default size
    protected int getDefaultWidth() {
        return -1;
    }

    protected int getDefaultHeight() {
        return -1;
    }

    private void buildToolbar() {
        toolbar = new GroupedToolBar();
        dockLayout = new ButtonBarBuilder(true);

        // buttons for the actions of the base frame
        BaseFrame owner = view.getSession();
        // The view's own actions come first, then the owner's view-menu and extra actions, with
        // glue after them, all at normal priority.
        dockLayout.addAction(view.getActions(), ButtonBarBuilder.PRIORITY_NORMAL);
        dockLayout.addAction(owner.getViewMenuAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        dockLayout.addAction(owner.getExtraAction(), ButtonBarBuilder.PRIORITY_NORMAL);
        dockLayout.addGlue(ButtonBarBuilder.PRIORITY_NORMAL);
    }

    private void buildMenuBar() {
        // menu bar with the 'View' menu and the window menu
        JMenuBar menuBar = new JMenuBar();
        BaseFrame owner = view.getSession();
        viewMenu = new KeyBindings("View");
        viewMenu.setMnemonic('V');
        viewMenuOptions = new MenuBuilder();
        // A separator and the owner's view-menu action are added at low priority.
        viewMenuOptions.addSeparator(MenuBuilder.PRIORITY_LOW);
        viewMenuOptions.addAction(owner.getViewMenuAction(), MenuBuilder.PRIORITY_LOW);
        menuBar.add(viewMenu);
        // The window menu comes from getMenuManager, which creates it on first use.
        menuBar.add(getMenuManager());
        setMenuBar(menuBar);
    }

    private void buildContent() {
        setIconImages(view.getSession().getIconImages());
        setTitle(view.getSession().getTitle() + " - " + view.getName());
        // Nothing happens on close by default; the window listener added in addCloseHandler docks
        // the panel instead.
        setCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.setBackground(Color.WHITE);

        JPanel toolPanel = new JPanel(new MigLayout("insets 0, hidemode 2", "[grow]"));
        toolPanel.add(toolbar, "dock north");
        toolPanel.add(SwingUtils.horizontalSeparator(), "dock south");
        content.add(toolPanel, BorderLayout.NORTH);
    }

    private void addCloseHandler() {
        addWindowListener(new WindowCloseHandler(this));
    }
}
