/*
 * Abstract base for the frontend's session windows. initView builds actions, the view switcher,
 * the menu bar, the tool bar, the window bounds and the content pane, then adds listeners, in that
 * order. The menus and the tool bar use the actions, createToolBar may wrap the View menu, and
 * initWindow puts the tool bar into the root panel. Subclasses plug in through the add* hooks and
 * the abstract methods. The static replace helpers swap the View menu items and tool bar buttons,
 * tracking separators through client properties. runViewSwitcher loops on the switcher dialog to
 * create or reuse main and comparison windows, and openSource builds source and class paths for
 * the internal ClassViewer or an external command.
 */
package com.zendeno.frontend;

import com.zendeno.app.ApplicationUtil;
import com.welneria.framework.gui.SwingUtils;
import com.app.core.LicenseMode;
import com.app.core.Model;
import com.app.core.ModelListener;
import com.app.ui.CascadeFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.MenuButton;
import com.app.ui.ShortcutMenu;
import com.app.ui.WindowState;
import com.zendeno.frontend.actions2.AboutAction;
import com.zendeno.frontend.actions2.CompareSnapshotsAction;
import com.zendeno.frontend.actions2.ConvertToOfflineSessionAction;
import com.zendeno.frontend.actions2.ConvertToRedistributedSessionAction;
import com.zendeno.frontend.actions2.ConvertToRemoteAction;
import com.zendeno.frontend.actions2.EnterLicenseKeyAction;
import com.zendeno.frontend.actions2.ExportViewAction;
import com.zendeno.frontend.actions2.GeneralSettingsAction;
import com.zendeno.frontend.actions2.HelpContentsAction;
import com.zendeno.frontend.actions2.ZendeNoWebAction;
import com.zendeno.frontend.actions2.MailAction;
import com.zendeno.frontend.actions2.NewAppletIntegrationAction;
import com.zendeno.frontend.actions2.NewRemoteIntegrationAction;
import com.zendeno.frontend.actions2.NewServerIntegrationAction;
import com.zendeno.frontend.actions2.NewSessionAction;
import com.zendeno.frontend.actions2.NewWindowAction;
import com.zendeno.frontend.actions2.QuickstartAction;
import com.zendeno.frontend.actions2.SalesMailAction;
import com.zendeno.frontend.actions2.StartCenterAction;
import com.zendeno.frontend.actions2.SupportMailAction;
import com.zendeno.frontend.actions2.ViewSettingsAction;
import com.zendeno.frontend.browser.ClassViewer;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.settings2.JvmConfig;
import com.zendeno.frontend.settings2.JvmRegistry;
import com.zendeno.frontend.license.EvaluationDialog;
import com.zendeno.frontend.config.session.SessionConfig;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.jvm.JvmVendor;
import com.zendeno.frontend.jvm.JvmVersion;
import com.zendeno.frontend.jvm.VendorRegistry;
import com.zendeno.frontend.dialogs.HelpDialog;
import com.zendeno.frontend.dialogs.ViewSwitcher;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.detail.events.Event;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import net.sf.retrotranslator.runtime.java.lang._Integer;

import org.apache.oro.text.regex.Perl5Compiler;

public abstract class GraphModel extends SessionWindow implements ModelListener {
    /**
     * The replace helpers insert a separator before any button or item carrying a non-null value
     * under this key.
     */
    public static final String SPACER_KEY = "spacer";
    /**
     * Records the container index where that separator went, so that a later replace call can
     * remove it by position.
     */
    public static final String SPACER_INDEX_KEY = "spacerIndex";
    /**
     * Used as the initial current items and buttons, so the first setMenuItems or
     * setToolBarButtons call has nothing to remove.
     */
    public static final JMenuItem[] EMPTY_MENU_ITEMS = new JMenuItem[0];
    public static final JButton[] EMPTY_BUTTONS = new JButton[0];
    public static final Icon CLOSE_ICON = FrontendUtil.loadImage("close_window_16.png");

    private static final int DEFAULT_WIDTH = 1000;
    private static final int DEFAULT_HEIGHT = 780;
    /**
     * Static, so every window returns this same cascade state from getWindowState.
     */
    private static CascadeFrame.CascadeState cascadeState = new CascadeFrame.CascadeState();

    /**
     * Keyed by the concrete class, so registering a second action of the same class replaces the
     * first; closeWindowAction and exitAction are never registered.
     */
    private Map<Class, Action> actionsByClass = new HashMap<Class, Action>();
    private StartCenterAction openAction;
    private CompareSnapshotsAction compareAction;
    private NewSessionAction newAction;
    private NewServerIntegrationAction saveAction;
    private NewRemoteIntegrationAction exportAction;
    private NewAppletIntegrationAction printAction;
    private ConvertToRemoteAction sessionsAction;
    private ConvertToOfflineSessionAction settingsAction;
    private ConvertToRedistributedSessionAction snapshotAction;
    private QuickstartAction contextHelpAction;
    private NewWindowAction newWindowAction;
    private WindowAction closeWindowAction;
    private WindowAction exitAction;
    private EnterLicenseKeyAction updateAction;
    private HelpContentsAction helpAction;
    private ZendeNoWebAction webAction;
    private MailAction contactSupportAction;
    private MailAction contactSalesAction;
    private AboutAction feedbackAction;
    private GeneralSettingsAction registerAction;
    private ViewSettingsAction viewAction;
    private ExportViewAction licenseAction;

    private JToolBar toolBar;
    private JMenu viewMenu;
    /**
     * The items and buttons last installed, kept so the next replace call knows what to remove.
     */
    private JMenuItem[] menuItems = EMPTY_MENU_ITEMS;
    private AbstractButton[] toolBarButtons = EMPTY_BUTTONS;
    private ViewSwitcher viewSettings;
    private HelpDialog helpDialog;
    private ClassViewer sourceViewer;

    /**
     * Lazily filled by getViewClass and shared by all windows.
     */
    static Class comparisonWindowClass;
    static Class mainWindowClass;

    public static void replaceToolBarButtons(JToolBar toolBar, AbstractButton[] oldButtons, AbstractButton[] newButtons) {
        // Removal runs backwards so that the stored separator indexes of earlier buttons are still
        // valid. For example, with A's separator at 3 and B's at 6, removing B's separator first
        // leaves index 3 untouched, while going forwards would shift B's separator to 5.
        for (int i = oldButtons.length - 1; i >= 0; i--) {
            AbstractButton b = oldButtons[i];
            Integer index = (Integer) b.getClientProperty(SPACER_INDEX_KEY);
            if (index != null) {
                toolBar.remove(index.intValue());
                toolBar.putClientProperty(SPACER_INDEX_KEY, null);
            }
            toolBar.remove(b);
        }

        for (AbstractButton b : newButtons) {
            if (b.getClientProperty(SPACER_KEY) != null) {
                // The index is the component count before addSeparator, which is exactly where the
                // separator lands: with 5 components, the separator goes to 5 and the button to 6.
                b.putClientProperty(SPACER_INDEX_KEY, _Integer.valueOf(toolBar.getComponentCount()));
                toolBar.addSeparator();
            }
            toolBar.add(b);
            b.setRolloverEnabled(true);
        }

        // Revalidate and repaint because components change while the tool bar may already be on
        // screen.
        toolBar.revalidate();
        toolBar.repaint();
    }

    public static void replaceMenuItems(JMenu viewMenu, JMenuItem[] oldItems, JMenuItem[] newItems) {
        // Backwards for the same reason as in replaceToolBarButtons: each removal by stored index
        // must not shift the separators still waiting to be removed.
        for (int i = oldItems.length - 1; i >= 0; i--) {
            JMenuItem item = oldItems[i];
            Integer index = (Integer) item.getClientProperty(SPACER_INDEX_KEY);
            if (index != null) {
                viewMenu.remove(index.intValue());
            }

            viewMenu.remove(item);
        }

        // New items are inserted from the top, above the separator and the viewAction item that
        // createMenuBar puts into the View menu. For X, then Y with a spacer: X goes to 0, the
        // separator to 1 (stored on Y), and Y to 2.
        int index = 0;
        for (JMenuItem item : newItems) {
            if (item.getClientProperty(SPACER_KEY) != null) {
                viewMenu.insertSeparator(index);
                item.putClientProperty(SPACER_INDEX_KEY, _Integer.valueOf(index++));
            }
            viewMenu.insert(item, index++);

            item.setToolTipText(null);
        }
    }

    // ===================
    // =  Public Methods =
    // ===================

    public CascadeFrame.CascadeState getWindowState() {
        return cascadeState;
    }

    protected int getMinWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getMinHeight() {
        return DEFAULT_HEIGHT;
    }

    public abstract boolean canClose();
    public abstract void refreshView();
    public abstract void activate();
    public abstract void handleEvent(DockableView source);
    public abstract void handleUpdate(DockableView source);
    public abstract void setStatus(String text);
    public abstract void setCaption(String caption);
    public abstract WindowState getState();

    protected abstract String getTitle();
    protected abstract String getMenuTitle();
    public abstract LicenseBanner getViewModel();


    public ViewSwitcher getViewSettings() {
        return viewSettings;
    }

    public ClassViewer getSourceViewer() {
        return sourceViewer;
    }

    public JToolBar getToolBar() {
        return toolBar;
    }

    public JMenu getViewMenu() {
        return viewMenu;
    }

    public NewSessionAction getNewAction() {
        return newAction;
    }

    public NewServerIntegrationAction getSaveAction() {
        return saveAction;
    }

    public NewRemoteIntegrationAction getExportAction() {
        return exportAction;
    }

    public NewAppletIntegrationAction getPrintAction() {
        return printAction;
    }

    public ConvertToRemoteAction getSessionsAction() {
        return sessionsAction;
    }

    public ConvertToOfflineSessionAction getSettingsAction() {
        return settingsAction;
    }

    public ConvertToRedistributedSessionAction getSnapshotAction() {
        return snapshotAction;
    }

    public ZendeNoWebAction getWebAction() {
        return webAction;
    }

    public GeneralSettingsAction getRegisterAction() {
        return registerAction;
    }

    public StartCenterAction getOpenAction() {
        return openAction;
    }

    public ToolbarAction getHelpAction() {
        return helpAction;
    }

    public MailAction getContactSupportAction() {
        return contactSupportAction;
    }

    public MailAction getContactSalesAction() {
        return contactSalesAction;
    }

    public ViewSettingsAction getViewAction() {
        return viewAction;
    }

    public ExportViewAction getLicenseAction() {
        return licenseAction;
    }

    public void setToolBarButtons(AbstractButton[] buttons) {
        // Needs createToolBar to have run, since toolBar is used without a null check.
        replaceToolBarButtons(toolBar, toolBarButtons, buttons);
        toolBarButtons = buttons;
    }

    public void setMenuItems(JMenuItem[] items) {
        replaceMenuItems(viewMenu, menuItems, items);
        menuItems = items;
    }

    public void revalidateToolBar() {
        if (toolBar != null) {
            toolBar.revalidate();
        }
    }

    public void showWindow() {
        setWindowVisible(true);
    }

    public void showViewSwitcher() {
        setWindowVisible(true);
        runViewSwitcher();
    }

    public void showHelpWindow() {
        setWindowVisible(true);
        showHelpDialog();
    }

    public void repaintImmediately() {
        // Assumes the content pane is a JComponent and that a menu bar exists, which initWindow
        // and createMenuBar provide; both are painted synchronously.
        JComponent component = (JComponent) getContentPane();
        component.paintImmediately(0, 0, component.getWidth(), component.getHeight());
        JMenuBar menuBar = getJMenuBar();
        menuBar.paintImmediately(0, 0, menuBar.getWidth(), menuBar.getHeight());
    }

    public boolean confirmClose() {
        // Outside embedded mode closing always needs no confirmation; createToolBar passes this
        // result to the button factories.
        if (ApplicationUtil.isEmbedded()) {
            return FrontendApplication.getInstance().getEmbeddedEngine().confirmClose();
        }
        return true;
    }
   
    public boolean checkLicense() {
        // Shows the evaluation dialog in evaluation mode, yet the method returns true in every
        // case.
        if (AppServices.getInstance().getLicenseManager().getMode() == LicenseMode.EVALUATION) {
            new EvaluationDialog(this).setVisible(true);
        }
       
        return true;
    }
   
    public void openSource(String packageName, String className, String classFileName, String sourceFileName, boolean prefereInternalViewer, SessionConfig session) {
        JvmRegistry jvmRegistry = AppServices.getInstance().getJvmRegistry();
        // config is dereferenced only for non-remote sessions, and the && ordering below keeps
        // remote sessions from touching it in the source-path branch.
        JvmConfig config = jvmRegistry.findJvmConfiguration(session.getJvmConfigurationId());
       
        ArrayList<String> sourcePath = new ArrayList<String>();
       
        if (session.getType() != SessionType.REMOTE && !config.isJre()) {
            /*
             * Determine source file name from registry
             */
            JvmVendor vendor = VendorRegistry.getDefault().findVendor(config.getVendor());
            if (vendor != null) {
                JvmVersion version = vendor.matchVersion(config.getVersion());
                if (version != null) {
                    String srcFileName = version.getSrcFileName();
                    String srcFileDirPrefix = version.getSrcFileDirPrefix();
                    // A non-empty directory prefix is appended after "!", so name src.zip with
                    // prefix lib gives src.zip!lib, resolved under the Java home; the JDK source
                    // archive comes ahead of the session's own source path.
                    if (srcFileDirPrefix.length() > 0) {
                        srcFileName += "!" + srcFileDirPrefix;
                    }
                    sourcePath.add(new File(config.getJavaHome(), srcFileName).toString());
                }
            }
        }

        sourcePath.addAll(session.getSourcePath());

        ArrayList<String> classPath = new ArrayList<String>();
        // The class path starts with the runtime jar for non-remote sessions, then the session
        // class path, then the main class when it ends in .jar in any letter case.
        if (session.getType() != SessionType.REMOTE) {
            classPath.add(config.getRtJarPath());
        }
        classPath.addAll(session.getClassPath());

        String mainClass = session.getMainClass();
        if (mainClass.toLowerCase().endsWith(".jar")) {
            classPath.add(mainClass);
        }

        /*
         * Determine external source viewer command.
         */
        String externalSourceViewerCommand = jvmRegistry.getExternalSourceViewerCommand();
        externalSourceViewerCommand = externalSourceViewerCommand.trim();
        // An empty or blank command, or prefereInternalViewer, selects the internal viewer, which
        // is shown, and that flag also forces a new view.
        if (externalSourceViewerCommand.trim().length() == 0 || prefereInternalViewer) {
            showSourceViewer(packageName, className, classFileName, sourceFileName, sourcePath, classPath, prefereInternalViewer, true);
        } else {
            openExternalSource(externalSourceViewerCommand, packageName, className, classFileName, sourceFileName, sourcePath, classPath);
        }
    }

    public void showHelpDialog() {
        // One help dialog per window, created on first use and reused afterwards.
        if (helpDialog == null) {
            helpDialog = new HelpDialog(this);
        }
        helpDialog.setVisible(true);
    }

    /**
     * Requires viewSettings, which createViewSettings leaves null in embedded or headless mode.
     */
    public void runViewSwitcher() {
        ViewSwitcher vs = getViewSettings();
        int result;
        vs.setBounds(vs.getCenteredBounds());

        GraphModel curView = this;
        do {
            // A window created in an earlier pass whose open step failed is hidden before the
            // dialog is shown again.
            if (curView != this) {
                curView.setWindowVisible(false);
            }

            vs.setVisible(true);
            result = vs.getSelectedIndex();
            Class clazz = getViewClass(result);
            // Any selection other than 1, 2 or 3 has no class and ends the loop without switching.
            if (clazz == null) {
                break;
            }

            GraphModel nextView = createOrReuseView(clazz, curView);
            if (nextView == null) {
                // The previous window was closed, so result 0 forces handleSwitchResult to return
                // false and the dialog to reappear.
                result = 0;
            } else {
                curView = nextView;
            }
        } while (!handleSwitchResult(result, curView, vs));

        // If this window ended up hidden, for example after switching to another window, the
        // application shows it again.
        if (!isVisible()) {
            FrontendApplication.getInstance().showWindow(this, true);
        }
    }

    public void resetViewModel(Model model) {
        // The model argument is ignored; only the banner message is cleared.
        getViewModel().showMessage(null);
    }

   
    // ======================
    // =  Protected Methods =
    // ======================
   
    protected class WindowAction extends AbstractAction {
        /**
         * The owner is captured at construction; actionPerformed compares this action by identity
         * with the owner's close and exit actions, and any other WindowAction does nothing.
         */
        final GraphModel owner;

        public WindowAction(String name) {
            super(name);
            this.owner = GraphModel.this;
        }

        public WindowAction(String name, Icon icon) {
            super(name, icon);
            this.owner = GraphModel.this;
        }

        public void actionPerformed(ActionEvent e) {
            FrontendApplication appl = FrontendApplication.getInstance();

            if (this == getCloseWindowAction(owner)) {
                appl.showWindow(owner, false);
            } else if (this == getExitAction(owner)) {
                appl.exitApplication(owner.getFrame(), false);
            }
        }
    }

    protected void initView(boolean forceLayout) {
        createActions();
        createViewSettings();
        createMenuBar();
        createToolBar();
        initWindow(forceLayout);
        addListeners();
    }

    protected void createActions() {
        newAction = new NewSessionAction(this);
        registerAction(newAction);

        saveAction = new NewServerIntegrationAction(this);
        registerAction(saveAction);

        exportAction = new NewRemoteIntegrationAction(this);
        registerAction(exportAction);

        printAction = new NewAppletIntegrationAction(this);
        registerAction(printAction);

        sessionsAction = new ConvertToRemoteAction(this);
        registerAction(sessionsAction);

        settingsAction = new ConvertToOfflineSessionAction(this);
        registerAction(settingsAction);

        snapshotAction = new ConvertToRedistributedSessionAction(this);
        registerAction(snapshotAction);

        compareAction = new CompareSnapshotsAction();
        registerAction(compareAction);

        viewAction = new ViewSettingsAction(this);
        registerAction(viewAction);

        licenseAction = new ExportViewAction();
        registerAction(licenseAction);

        // The field of the same name is passed to the registerAction method on the next line;
        // compareAction and licenseAction are built without a window reference.
        registerAction = new GeneralSettingsAction(getFrame());
        registerAction(registerAction);

        contextHelpAction = new QuickstartAction(this);
        registerAction(contextHelpAction);

        openAction = new StartCenterAction(this);
        registerAction(openAction);

        newWindowAction = new NewWindowAction(this);
        registerAction(newWindowAction);

        updateAction = new EnterLicenseKeyAction(getFrame());
        registerAction(updateAction);

        webAction = new ZendeNoWebAction(FrontendApplication.websiteUrl);
        registerAction(webAction);

        contactSupportAction = new SupportMailAction("Contact Support");
        registerAction(contactSupportAction);

        contactSalesAction = new SalesMailAction("Contact Sales");
        registerAction(contactSalesAction);

        helpAction = new HelpContentsAction(this);
        registerAction(helpAction);

        feedbackAction = new AboutAction(getFrame());
        registerAction(feedbackAction);

        // Close and exit use the inner WindowAction instead of being registered by class.
        closeWindowAction = new WindowAction("Close Window", CLOSE_ICON);
        closeWindowAction.putValue(AbstractAction.SHORT_DESCRIPTION, "Close the current window");

        exitAction = new WindowAction("Exit ZendeNo", FrontendUtil.spacerIcon);
        exitAction.putValue(AbstractAction.SHORT_DESCRIPTION, "Close all profiling sessions and exit ZendeNo");
    }

    protected void createViewSettings() {
        FrontendApplication app = FrontendApplication.getInstance();
        // No switcher is built in embedded or headless mode, which leaves getViewSettings
        // returning null.
        if (!app.isEmbedded() && !app.isHeadless()) {
            viewSettings = new ViewSwitcher(this);
        }
    }

    private void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        boolean isEmbedded = ApplicationUtil.isEmbedded();

        JMenu menu = new ShortcutMenu(getMenuTitle());
        addFileMenuItems(menu);

        // bindAccelerator stores each key on both the menu item and the action's ACCELERATOR_KEY.
        JMenuItem menuItem = menu.add(closeWindowAction);
        bindAccelerator(menuItem, closeWindowAction, KeyStroke.getKeyStroke(KeyEvent.VK_W, ShortcutMenu.shortcutMask));

        menuItem = menu.add(exitAction);
        bindAccelerator(menuItem, exitAction, KeyStroke.getKeyStroke(KeyEvent.VK_X, ShortcutMenu.shortcutMask | InputEvent.ALT_MASK));
        menuBar.add(menu);

        viewMenu = new ShortcutMenu("View");
        viewMenu.setMnemonic('V');
        // The leading separator divides the items installed later by setMenuItems from the
        // viewAction entry.
        viewMenu.addSeparator();

        menuItem = viewMenu.add(viewAction);
        bindAccelerator(menuItem, viewAction, KeyStroke.getKeyStroke(KeyEvent.VK_T, ShortcutMenu.shortcutMask));
        // The View menu is always built, but it reaches the menu bar only when not embedded;
        // embedded windows reach it through the MenuButton that createToolBar adds.
        if (!isEmbedded) {
            menuBar.add(viewMenu);
        }

        addMenuBarItems(menuBar);
        menuBar.add(getHelper());

        menu = new ShortcutMenu("Help");
        menu.setMnemonic('H');

        menuItem = menu.add(helpAction);
        bindAccelerator(menuItem, helpAction, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        menuItem = menu.add(contextHelpAction);
        bindAccelerator(menuItem, contextHelpAction, KeyStroke.getKeyStroke(KeyEvent.VK_F1, KeyEvent.SHIFT_MASK));
        menu.addSeparator();

        menu.add(webAction);

        menu.add(contactSalesAction);
        menu.add(contactSupportAction);
        menu.addSeparator();

        menu.add(updateAction);
        menu.add(feedbackAction);
        menuBar.add(menu);

        setJMenuBar(menuBar);
    }

    protected void addMenuBarItems(JMenuBar menuBar) {
    }

    protected void addFileMenuItems(JMenu menu) {
        JMenuItem menuItem = menu.add(openAction);
        bindAccelerator(menuItem, openAction, KeyStroke.getKeyStroke(KeyEvent.VK_O, ShortcutMenu.shortcutMask));

        menuItem = menu.add(newWindowAction);
        bindAccelerator(menuItem, newWindowAction, KeyStroke.getKeyStroke(KeyEvent.VK_O, ShortcutMenu.shortcutMask | InputEvent.ALT_MASK));

        menu.add(compareAction);
        menu.addSeparator();
    }

    protected void bindAccelerator(JMenuItem menuItem, Action action, KeyStroke accelerator) {
        menuItem.setAccelerator(accelerator);
        action.putValue(AbstractAction.ACCELERATOR_KEY, accelerator);
    }

    protected void createToolBar() {
        boolean isEmbedded = ApplicationUtil.isEmbedded();
        // Computed once and passed to every button factory in this tool bar.
        boolean confirmClose = confirmClose();

        toolBar = new JToolBar();
        toolBar.setFloatable(false);

        if (isEmbedded) {
            toolBar.add(new MenuButton(viewMenu));
        }

        addToolBarItems(toolBar, isEmbedded, confirmClose);

        toolBar.add(viewAction.createButton(confirmClose));
        toolBar.addSeparator();
       
        toolBar.add(helpAction.createButton(confirmClose));
        toolBar.addSeparator();
    }

    protected void addToolBarItems(JToolBar toolBar, boolean isEmbedded, boolean confirmClose) {
    }

    protected void initWindow(boolean forceLayout) {
        setTitle(getTitle());
        Rectangle bounds = getRestoredBounds(forceLayout);
        // Viewlet mode overrides the restored bounds with a fixed 800 by 600 window at the origin.
        if (FrontendApplication.isViewletMode()) {
            bounds.setLocation(0, 0);
            bounds.setSize(800, 600);
        }
        setBounds(bounds);
        buildPanels();

        /*
         * Create root panel with a buffered image for headless mode.
         */
        JPanel rootPanel = SwingUtils.isHeadless() ? new OffscreenPanel() : new JPanel();
        // In headless mode the OffscreenPanel stands in so that getGraphics calls still return a
        // usable Graphics.
        rootPanel.setLayout(new BorderLayout());
        rootPanel.add(toolBar, BorderLayout.NORTH);
        addContent(rootPanel);
        setContentPane(rootPanel);
    }

    protected void addContent(JPanel rootPanel) {
    }

    protected void addListeners() {
        // DO_NOTHING_ON_CLOSE routes the frame's close button through showWindow(this, false), the
        // same path as the Close Window action, instead of disposing the frame.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                FrontendApplication.getInstance().showWindow(GraphModel.this, false);
            }
        });
    }

    protected void registerAction(Action a) {
        // Keyed by a.getClass(), so lookups need the exact class and not a superclass.
        actionsByClass.put(a.getClass(), a);
    }

    protected Frame getParentFrame(CascadeFrame frame) {
        // The frame argument is ignored; the embedded engine's frame is returned in embedded mode,
        // and this window's own frame otherwise.
        return ApplicationUtil.isEmbedded() ? FrontendApplication.getInstance().getEmbeddedEngine().getFrame() : getFrame();
    }
  
    public void writeState(PrintWriter pw) {
    }
   
    public void showViewEvent(Event e, DockableView source) {
        // The source view is not used; the event goes straight to the helper's dispatch.
        getHelper().dispatch(e);
    }

    public boolean allowsSwitching() {
        return true;
    }

    
    // ====================
    // =  Static Methods  =
    // ====================
   
    static WindowAction getCloseWindowAction(GraphModel gm) {
        // Static accessors let WindowAction reach the owner's private fields for its identity
        // checks.
        return gm.closeWindowAction;
    }

    static WindowAction getExitAction(GraphModel gm) {
        return gm.exitAction;
    }


    // =========================
    // =  Private Class Method =
    // =========================

    private static class OffscreenPanel extends JPanel {
        /**
         * A fixed 100 by 100 ARGB image; it only backs graphics requests, its size does not follow
         * the panel.
         */
        private BufferedImage offscreenImage;

        public OffscreenPanel() {
            offscreenImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
            addNotify();
        }

        public Graphics getGraphics() {
            // BufferedImage.getGraphics creates a new Graphics on each call, carrying the panel's
            // font so font metrics match.
            Graphics g = offscreenImage.getGraphics();
            g.setFont(getFont());
            return g;
        }
    }
   
    // ======================
    // =  Internal Methods  =
    // ======================
   
    private void openExternalSource(String externalSourceViewerCommand, String packageName, String className, String qualifiedClassName, String fileName, ArrayList<String> sourcePath, ArrayList<String> classPath) {
        String plainClassName = className;
        // An inner-class name is cut at the first '$', so Outer$Inner is looked up as Outer.
        int pos = plainClassName.indexOf('$');
        if (pos > -1) {
            plainClassName = plainClassName.substring(0, pos);
        }
       
        ClassViewer.ClassPathEntry classPathEntry = ClassViewer.findClassPathEntry(packageName, plainClassName, sourcePath);

        if (classPathEntry == null) {
            String name = packageName.length() == 0 ? className : packageName + "." + className;
            FrontendUtil.showMessage(getFrame(), "The class " + name + "\ncould not be found in the source path.", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String sourceFile;
        if (classPathEntry.isArchive()) {
            String jar = classPathEntry.getPath();
            String embeddedPath = classPathEntry.getEntryPrefix();
            // An empty entry prefix becomes one separator. On a Unix-style path, jar /jdk/src.zip
            // with prefix src, package java.util and class List gives
            // /jdk/src.zip!/src/java/util/List.java, and without a prefix
            // /jdk/src.zip!/java/util/List.java.
            if (embeddedPath.length() == 0) {
                embeddedPath = File.separator;
            } else {
                embeddedPath = File.separatorChar + embeddedPath + File.separatorChar;
            }
            sourceFile = jar + "!" + embeddedPath + packageName.replace('.', File.separatorChar) + File.separatorChar + plainClassName + ".java";
        } else {
            sourceFile = classPathEntry.getFile().getPath();
        }

        // quotemeta escapes the path so that replaceAll does not read $ or backslashes in it as
        // group references; the path is inserted in double quotes.
        String externalSourceViewerCommand2 = externalSourceViewerCommand.replaceAll("\\$FILE", "\"" + Perl5Compiler.quotemeta(sourceFile) + "\"");
        if (externalSourceViewerCommand2.indexOf("$LINE") > 1) {
            // When the index check finds $LINE, the internal viewer loads the class without being
            // shown (show false), so its source panel can supply the line number.
            showSourceViewer(packageName, className, qualifiedClassName, fileName, sourcePath, classPath, false, false);
            externalSourceViewerCommand2 = externalSourceViewerCommand2.replaceAll("\\$LINE", String.valueOf(sourceViewer.getSourcePanel().getLineNumber()));
        }

        try {
            // The process is started and not waited for; only a failure to start it is reported,
            // in an error dialog.
            Runtime.getRuntime().exec(externalSourceViewerCommand2);
        } catch (IOException e) {
            FrontendUtil.showMessage(getFrame(), "The external source viewer command:\n\n" + externalSourceViewerCommand2 + "\n\n" +
                    "failed with the following error message:\n\n" + e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private void showSourceViewer(String packageName, String className, String qualifiedClassName, String fileName, ArrayList<String> sourcePath, ArrayList<String> classPath, boolean forceNew, boolean show) {
        // A single ClassViewer per window, created on first use; show controls whether it is made
        // visible and brought to the front before the class is loaded.
        if (sourceViewer == null) {
            sourceViewer = new ClassViewer(this);
        }

        if (show) {
            sourceViewer.setWindowVisible(true);
            sourceViewer.bringToFront();
        }
       
        sourceViewer.showClass(packageName, className, qualifiedClassName, fileName, sourcePath, classPath, forceNew);
    }

    // 1 and 2 switch to a main window, 3 to a comparison window
    private Class getViewClass(int viewType) {
        Class clazz = null;
        // Any other value returns null, which ends the switcher loop; new
        // X[0].getClass().getComponentType() yields the X class object, cached after first use.
        switch (viewType) {
            case 1:
            case 2:
                clazz = mainWindowClass;
                if (clazz == null) {
                    mainWindowClass = clazz = new MainWindow[0].getClass().getComponentType();
                }
                break;
            case 3:
                clazz = comparisonWindowClass;
                if (clazz == null) {
                    comparisonWindowClass = clazz = new ComparisonWindow[0].getClass().getComponentType();
                }
                break;
        }
        return clazz;
    }

    private boolean handleSwitchResult(int result, GraphModel curView, ViewSwitcher vs) {
        // Returning false shows the switcher again. Result 0, also used when the previous window
        // was closed, always repeats. Results 1 and 2 repeat only if opening the session or
        // snapshot fails, and every other value ends the loop.
        switch (result) {
            case 0:
                return false;
            case 1:
                return ((MainWindow) curView).openSession(vs.getSelectedSession());
            case 2: 
                return ((MainWindow) curView).openSnapshot();
            case 3:
                return true;
        }
        return true;
    }

    private GraphModel createOrReuseView(Class clazz, GraphModel prevView) {
        // A closed previous window yields null. An open one is activated and reused if it already
        // has the wanted class, or else this window is used when it matches. Otherwise a new
        // instance is built through its no-arg constructor and registered with the application. A
        // hidden previous window is never reused.
        WindowState prevState = prevView.getState();
        GraphModel curView;

        if (prevState == WindowState.CLOSED) {
            return null;
        }

        if (prevState == WindowState.OPEN) {
            prevView.activate();
        }

        if (prevState == WindowState.OPEN && clazz.isInstance(prevView)) {
            return prevView;
        } else if (prevState == WindowState.OPEN && clazz.isInstance(this)) {
            curView = this;
        } else {
            try {
                curView = (GraphModel) clazz.newInstance();
                FrontendApplication.getInstance().addWindow(curView);
            } catch (Exception e) {
                // Reflection failures are rethrown unchecked and end the switcher loop.
                throw new RuntimeException(e);
            }
        }

        // After a hidden previous window the new window is just shown; otherwise switchView places
        // it over the previous one.
        if (prevState == WindowState.HIDDEN) {
            curView.setWindowVisible(true);
        } else {
            switchView(curView, prevView);
        }

        return curView;
    }

    private void switchView(GraphModel window, GraphModel prevWindow) {
        // The new window takes the previous window's bounds so that it appears in the same place.
        window.setBounds(prevWindow.getBounds());
        window.setWindowVisible(true);

        // Only this window is hidden directly; any other previous window is instead passed to the
        // application's showWindow with true.
        if (prevWindow == this) {
            prevWindow.setWindowVisible(false);
        } else {
            FrontendApplication.getInstance().showWindow(prevWindow, true);
        }
    }
}
