/*
 * Shows a DockableView undocked in its own top-level window, with a toolbar and a View menu built
 * from the view's GraphModel actions. The constructor steps run in this order because
 * configureWindow places the toolbar that createToolBar made, and setMenuItems edits the menu that
 * createMenuBar made. Showing the window moves the view into the content pane. Hiding it takes the
 * view back out and strips the menu items and tool buttons the view had added. All instances share
 * one static CascadeState, which initializeStatics resets.
 */
package com.zendeno.frontend.view;

import com.app.ui.CascadeFrame;
import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.SessionWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class ExportFrame extends SessionWindow {

    private static CascadeFrame.CascadeState frameSupport = new CascadeFrame.CascadeState();
    public static void initializeStatics() {
        frameSupport.reset();
    }

    private DockableView view;
    private JToolBar toolBar;
    private JMenu viewMenu;
    /**
     * These track what the view currently contributes, so the next replace call knows which
     * entries to remove. Both start empty.
     */
    private JMenuItem[] menuItems = GraphModel.EMPTY_MENU_ITEMS;
    private AbstractButton[] toolButtons = GraphModel.EMPTY_BUTTONS;

    public ExportFrame(DockableView view) {
        this.view = view;
        createToolBar();
        createMenuBar();
        configureWindow();
        addCloseListener();
    }

    public String getTitleText() {
        return view.getTitle();
    }

    public DockableView getView() {
        return view;
    }

    public CascadeFrame.CascadeState getWindowState() {
        return frameSupport;
    }

    public SessionWindow getOwner() {
        return view.getGraphModel();
    }

    /**
     * GraphModel swaps the old set for the new one, so the field may only change after the call,
     * which still needs the old array.
     */
    public void setToolButtons(AbstractButton[] buttons) {
        GraphModel.replaceToolBarButtons(toolBar, toolButtons, buttons);
        toolButtons = buttons;
    }

    public void setMenuItems(JMenuItem[] menuItems) {
        GraphModel.replaceMenuItems(viewMenu, this.menuItems, menuItems);
        this.menuItems = menuItems;
    }

    protected int getMinWidth() {
        return -1;
    }

    protected int getMinHeight() {
        return -1;
    }

    /**
     * On the hidden-to-visible change only, the view's current size becomes its preferred size, so
     * pack fits the window around the view as it was. The restored bounds then replace the packed
     * ones.
     */
    public void setWindowVisible(boolean visible) {
        if (visible && !isVisible()) {
            view.setVisible(true);
            view.setPreferredSize(view.getSize());
            getContentContainer().add(view, BorderLayout.CENTER);
            pack();
            setBounds(getRestoredBounds(false));
        }
        super.setWindowVisible(visible);
        // After hiding, the menu and toolbar fall back to the empty arrays, so nothing the view
        // added stays in this window.
        if (!visible) {
            getContentContainer().remove(view);
            setMenuItems(GraphModel.EMPTY_MENU_ITEMS);
            setToolButtons(GraphModel.EMPTY_BUTTONS);
        }
    }

    private void createToolBar() {
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        GraphModel graphModel = view.getGraphModel();
        toolBar.add(graphModel.getLicenseAction().createToolButton(true));
        toolBar.add(graphModel.getViewAction().createToolButton(true));
        toolBar.add(graphModel.getHelpAction().createToolButton(true));
        toolBar.addSeparator();
    }

    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        GraphModel graphModel = view.getGraphModel();
        viewMenu = new ShortcutMenu("View");
        viewMenu.setMnemonic('V');
        viewMenu.addSeparator();
        JMenuItem item;
        item = viewMenu.add(graphModel.getViewAction());
        // T together with the platform's menu shortcut modifier triggers the view action.
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ShortcutMenu.shortcutMask));
        menuBar.add(viewMenu);
        menuBar.add(getHelper());
        setJMenuBar(menuBar);
    }

    private void configureWindow() {
        setIconImages(view.getGraphModel().getIconImages());
        setTitle(view.getGraphModel().getAppTitle() + " - " + view.getName());
        // Swing does not close the window itself; the listener below sends the close request to
        // the view's closeView.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        Container contentPane = getContentContainer();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(toolBar, BorderLayout.NORTH);
    }

    private void addCloseListener() {
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                getViewOf(ExportFrame.this).closeView();
            }
        });
    }

    static DockableView getViewOf(ExportFrame exportFrame) {
        return exportFrame.view;
    }

}
