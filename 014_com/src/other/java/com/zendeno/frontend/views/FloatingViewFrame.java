/*
 * Separate window that hosts an AutoUpdatable view while it is undocked. The constructor builds a
 * toolbar with export, view settings and contact actions, then a View menu plus the window menu,
 * then a content pane with that toolbar as a header, then window listeners. initMenuBar reuses the
 * settings action created by initDockLayout, so this order is required. Showing the window moves
 * the view into the center and sizes it from stored bounds; hiding it removes the view and clears
 * the toolbar and menu contributions. Closing it redocks the view.
 */
package com.zendeno.frontend.views;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.menutoolbar.ButtonSource;
import com.welneria.framework.gui.menutoolbar.GroupedToolBar;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.MenuItemProvider;
import com.zendeno.frontend.views.actions.ExportViewAction;
import com.zendeno.frontend.views.actions.ViewSettingsAction;
import com.zendeno.frontend.widgets.AutoUpdatable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

public class FloatingViewFrame extends BaseWindow
{
    /**
     * One cascade position is shared by all floating frames and returned by getCloseAction, so
     * outside test mode HelpProvider positions every such frame from it.
     */
    private static CascadingFrame.CascadePosition closeAction = new CascadingFrame.CascadePosition();

    public static void releaseCloseAction()
    {
        closeAction.reset();
    }

    /**
     * Floating frames are arranged on the event dispatch thread only.
     */
    public static void assertEdt()
    {
        // Checks only when assertions are enabled; otherwise the call does nothing.
        assert SwingUtilities.isEventDispatchThread() : "not on the event dispatch thread";
    }

    private AutoUpdatable view;
    private GroupedToolBar headerBar;
    private ToolBarBuilder dockLayout;
    private JMenu viewMenu;
    private MenuBuilder viewMenuGroup;
    private ExportViewAction statusPanel;
    private ViewSettingsAction viewPanel;

    public FloatingViewFrame(AutoUpdatable view)
    {
        super();

        this.view = view;
        initDockLayout();
        initMenuBar();
        initContent();
        initListeners();
    }

    @Override
    public String getViewTitle()
    {
        return view.getTitle();
    }

    @Override
    public String getKey()
    {
        return "FloatingViewFrame";
    }

    public AutoUpdatable getView()
    {
        return view;
    }

    @Override
    public CascadingFrame.CascadePosition getCloseAction()
    {
        return closeAction;
    }

    @Override
    public BaseWindow getParentFrame()
    {
        return view.getFrame();
    }

    @Override
    public void setWindowVisible(boolean visible)
    {
        // Only when becoming visible and not already shown, so the view is not added twice.
        // Setting its preferred size to its current size lets pack size the window around it. The
        // stored bounds then replace the packed bounds.
        if (visible && !isShown())
        {
            view.setVisible(true);
            view.setPreferredSize(view.getSize());
            getContentPane().add(view, BorderLayout.CENTER);
            pack();
            setBounds(getStoredBounds(false));
        }
        // The base class shows or hides the frame and registers it with WindowManager or removes
        // it.
        super.setWindowVisible(visible);
        if (!visible)
        {
            // After hiding, the view is removed from the frame, and the toolbar and View menu are
            // rebuilt with null configurations.
            getContentPane().remove(view);
            applyMenuLayout(null, null);
            applyDockLayout(null);
        }
    }

    public void applyDockLayout(ButtonSource tabConfig)
    {
        // Rebuilds the header toolbar from the fixed actions plus whatever tabConfig contributes.
        ProfilerWindow.rebuildMenu(headerBar, dockLayout, tabConfig);
    }

    public void applyMenuLayout(MenuItemProvider tabConfig, MenuItemProvider tabConfig2)
    {
        // Rebuilds the View menu from the fixed group plus tabConfig; tabConfig2 is not used here.
        ProfilerWindow.rebuildJMenu(viewMenu, viewMenuGroup, tabConfig);
    }

    @Override
    protected int getPreferredWidth()
    {
        return -1;
    }

    @Override
    protected int getPreferredHeight()
    {
        return -1;
    }

    public ExportViewAction getStatusPanel()
    {
        return statusPanel;
    }

    public ViewSettingsAction getViewPanel()
    {
        return viewPanel;
    }

    private void initDockLayout()
    {
        headerBar = new GroupedToolBar();
        dockLayout = new ToolBarBuilder(true);
        // Toolbar actions and the window's icons and title all come from the ProfilerWindow that
        // owns the view.
        final ProfilerWindow profilerWindow = view.getFrame();
        statusPanel = new ExportViewAction();
        statusPanel.setSuppressed(false);
        dockLayout.addAction(statusPanel, ToolBarBuilder.PRIORITY_MEDIUM);
        viewPanel = new ViewSettingsAction(profilerWindow);
        viewPanel.setSuppressed(false);
        dockLayout.addAction(viewPanel, ToolBarBuilder.PRIORITY_MEDIUM);
        dockLayout.addAction(profilerWindow.getContactAction(), ToolBarBuilder.PRIORITY_MEDIUM);
        dockLayout.addSeparator(ToolBarBuilder.PRIORITY_MEDIUM);
    }

    private void initMenuBar()
    {
        final JMenuBar menuBar = new JMenuBar();
        viewMenu = new KeyBindings("View");
        viewMenu.setMnemonic('V');
        viewMenuGroup = new MenuBuilder();
        viewMenuGroup.addSeparator(MenuBuilder.DEFAULT_GROUP);
        // viewPanel must already be created by initDockLayout at this point.
        viewMenuGroup.addAction(viewPanel, MenuBuilder.DEFAULT_GROUP);
        menuBar.add(viewMenu);
        menuBar.add(getWindowMenu());
        setMenuBar(menuBar);
    }

    private void initContent()
    {
        setIconImages(view.getFrame().getIconImages());
        // Title is the owning window's title, " - ", and the view's name.
        setTitle(view.getFrame().getWindowTitle() + " - " + view.getName());
        // Closing does not hide or dispose the frame by itself; the windowClosing listener redocks
        // the view instead.
        setCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.setBackground(Color.WHITE);
        JPanel header = new JPanel(new MigLayout("insets 0, hidemode 2", "[grow]"));
        header.add(headerBar, "dock north");
        header.add(SwingLafUtils.createHorizontalSeparator(), "dock south");
        contentPane.add(header, BorderLayout.NORTH);
    }

    private void initListeners()
    {
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Redocking the view is the only action taken when the user closes the window.
                view.setUndocked(false);
            }

            public void windowActivated(WindowEvent e)
            {
                // Activating this window tells the hosted view it became active.
                view.viewActivated();
            }
        });
    }
}
