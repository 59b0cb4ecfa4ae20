/*
 * Runs the snapshot comparison window as a GraphModel. Its setup hooks create the actions first
 * and then the status bar, the model and the center panel, which carries the snapshot selector.
 * Once loaded, the model is initialized, and the three comparison actions are marked unavailable
 * when Swing runs headless. When the window first becomes visible, it loads the application's
 * initial files into the selector, or prompts for snapshots if there are none. The File menu and
 * the toolbar use the same three actions. Adding and removing views, filtering and sorting all go
 * to the shared view session from AppServices.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendUtil;
import com.app.common.ui.DialogChoice;
import com.app.ui.MessageDialogs;
import com.app.ui.ShortcutMenu;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.LicenseBanner;
import com.zendeno.frontend.app.session.ViewSession;
import com.zendeno.frontend.comparison4.MemoryComparisonAction;
import com.zendeno.frontend.comparison4.TelemetryComparisonAction;
import com.zendeno.frontend.view.DockableView;
import com.zendeno.frontend.view.ViewContext;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class ComparisonWindow extends GraphModel {

    /**
     * The 16- and 32-pixel icons become the window icons, and ICON_16 also serves as the window's
     * own icon.
     */
    public static final ImageIcon ICON_16 = FrontendUtil.loadImage("compare_16.png");
    public static final ImageIcon ICON_24 = FrontendUtil.loadImage("compare_24.png");
    private static final ImageIcon ICON_32 = FrontendUtil.loadImage("compare_32.png");

    public static final ViewContext<ComparisonWindow> FACTORY = new ComparisonWindowFactory();
    public static final String SETTINGS_KEY = "zendeno.comparisons";

    private ComparisonStatusBar bottomPanel;
    private ComparisonPanel centerPanel;
    private MemoryComparisonAction refreshAction;
    private com.zendeno.frontend.comparison4.CpuComparisonAction saveAction;
    private TelemetryComparisonAction closeAction;

    private Model model;
    /**
     * Written only through the synchronized nextId.
     */
    private int idCounter;

    public ComparisonWindow() {
        setPersistent(false);
    }

    public Icon getIcon() {
        return ICON_16;
    }

    @Override
    public List<? extends Image> getWindowIcons() {
        return Arrays.asList(ICON_16.getImage(),
                             ICON_32.getImage());
    }

    /**
     * Pre-increments, so the first id is 1 and each later call returns one more than the last.
     */
    public synchronized int nextId() {
        return ++idCounter;
    }

    /**
     * Depends on centerPanel, which is created in initPanels, so it must not be called before the
     * panels exist.
     */
    public void addSnapshot(File file) {
        centerPanel.getSelector().addSnapshot(new SnapshotFile(file));
    }

    public Model getModel() {
        return model;
    }

    public boolean confirmClose() {
        String msg = "Really close snapshot comparison window?";
        int answer = FrontendUtil.askOption2(getFrame(),
                                                     msg,
                                                     MessageDialogs.YES_NO_OPTIONS,
                                                     JOptionPane.QUESTION_MESSAGE);
        // Any answer other than YES, including dismissing the dialog, counts as a refusal to
        // close.
        return answer == JOptionPane.YES_OPTION;
    }

    public void setVisible(boolean visible) {
        // The state is captured before super.setVisible so that only a change from hidden to shown
        // adds snapshots. Showing a window that is already visible adds nothing.
        boolean isVisible = isVisible();
        super.setVisible(visible);

        if (visible && !isVisible) {
            // on becoming visible, add the initial snapshots
            SnapshotSelector selector = centerPanel.getSelector();
            List<File> files = FrontendApplication.getInstance().getInitialFiles();
            for (File file : files) {
                selector.addSnapshot(new SnapshotFile(file));
            }
            // The prompt appears only when the application supplied no initial files.
            if (files.size() == 0) {
                selector.promptForSnapshots();
            }
        }
    }

    public MemoryComparisonAction getRefreshAction() {
        return refreshAction;
    }

    public com.zendeno.frontend.comparison4.CpuComparisonAction getSaveAction() {
        return saveAction;
    }

    public TelemetryComparisonAction getCloseAction() {
        return closeAction;
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public String getSettingsKey() {
        String key = model.getSettingsKey();
        // A null key from the model falls back to the shared "zendeno.comparisons" key.
        return key == null ? SETTINGS_KEY : key;
    }

    public void addEntry(DockableView view) {
        getSession().addView(view);
    }

    public void removeEntry(DockableView view) {
        getSession().removeView(view);
    }

    public void setFilter(String filter) {
        getSession().setFilter(filter);
    }

    public void setSort(String column)  {
        getSession().setSort(column);
    }

    private ViewSession getSession() {
        return com.zendeno.frontend.app.AppServices.getInstance().getViewSession();
    }

    // confirm using a current windows with a new model
    public DialogChoice confirmNewWindow() {
        // An empty model means nothing would be lost, so no dialog is shown and NOT_ASKED is
        // returned.
        if (model.getComparisons().isEmpty()) {
            return DialogChoice.NOT_ASKED;
        }

        String msg = "This window is currently in use. Do you want to open a new window?\n\n"
                     + "If you select \"No\", all comparisons will be closed.";
        DialogChoice choice = FrontendUtil.showChoiceDialog(getFrame(),
                                                             msg,
                                                             DialogChoice.YES,
                                                             DialogChoice.NO,
                                                             JOptionPane.QUESTION_MESSAGE);
        return choice;
    }

    protected String buildTitle() {
        StringBuffer buff = new StringBuffer();
        buff.append("Snapshot comparison - ");
        buff.append(FrontendApplication.WINDOW_TITLE);
        return buff.toString();
    }

    protected String getMenuTitle() {
        return "File";
    }

    public LicenseBanner getBottomPanel() {
        return bottomPanel;
    }

    public ComparisonPanel getCenterPanel() {
        return centerPanel;
    }

    /**
     * Adds the three comparison actions with F5, F6 and F7 and a separator before the inherited
     * items. It then adds the general settings entry on F12 combined with the platform shortcut
     * mask.
     */
    protected void addMenuItems(JMenu menu) {
        JMenuItem item;

        item = menu.add(refreshAction);
        registerAccelerator(item, refreshAction, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));

        item = menu.add(saveAction);
        registerAccelerator(item, saveAction, KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));

        item = menu.add(closeAction);
        registerAccelerator(item, closeAction, KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));

        menu.addSeparator();
        super.addMenuItems(menu);

        {
            menu.setMnemonic('F');
        }

        // settings
        {
            com.zendeno.frontend.actions2.GeneralSettingsAction action = getGeneralSettingsAction();

            item = menu.add(action);
            registerAccelerator(item, action, KeyStroke.getKeyStroke(KeyEvent.VK_F12, ShortcutMenu.shortcutMask));
        }
        menu.addSeparator();
    }

    protected void addToolBarItems(JToolBar toolBar, boolean simple, boolean mac) {

        toolBar.add(refreshAction.createToolBarButton(mac));
        toolBar.add(saveAction.createToolBarButton(mac));
        toolBar.add(closeAction.createToolBarButton(mac));
        toolBar.addSeparator();

        // The view settings button appears only in the full toolbar. The help button is always
        // added.
        if (!simple) {
            AbstractButton settingsButton =  getViewSettingsAction().createToolBarButton(mac);
            toolBar.add(settingsButton);
        }
        toolBar.addSeparator();
        toolBar.add(getHelpAction().createToolBarButton(mac));
    }

    protected void initMenuBar(JMenuBar menuBar) {
        super.initMenuBar(menuBar);
    }

    protected void initActions() {
        // The superclass actions come first, so the help and export actions can be adjusted here
        // once this window's three actions are created.
        super.initActions();

        this.refreshAction = new MemoryComparisonAction(this);
        this.saveAction = new com.zendeno.frontend.comparison4.CpuComparisonAction(this);
        this.closeAction = new TelemetryComparisonAction(this);

        getHelpAction().setActive(false);
        getExportAction().setAvailable(false);
    }

    protected void initPanels() {
        super.initPanels();
        bottomPanel = new ComparisonStatusBar(this);
        // The model is assigned before the center panel is constructed, so getModel is already
        // non-null while the panel is being built.
        model = new Model(this);
        centerPanel = new ComparisonPanel(this);
    }

    protected void onLoaded(boolean headless) {
        super.onLoaded(headless);
        // The model is initialized only after the superclass has finished loading, which means
        // after initPanels has created it.
        model.initialize();

        if (SwingUtils.isHeadless()) {
            refreshAction.markUnavailable();
            saveAction.markUnavailable();
            closeAction.markUnavailable();
        }
    }

    protected void addPanels(JPanel container) {
        container.add(centerPanel, BorderLayout.CENTER);
        container.add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Writes two HTML table rows: the selected tab's snapshots, numbered from 1, with their file
     * names and formatted times, followed by the current time in the full date-time format. The
     * snapshot list is cast item by item to SnapshotFile.
     */
    public void writeHtmlExport(PrintWriter out) {
        com.zendeno.frontend.comparison.view.ComparisonInfo info = model.getSelectedTab().getInfo();

        out.print("<tr>");
        out.print("<td valign=\"top\"><b>Snapshots:</b></td> ");
        out.print("<td>");
        List files = info.getSnapshots();
        int size = files.size();
        for (int i = 0; i < size; i++) {
            SnapshotFile file = (SnapshotFile) files.get(i);
            out.print(i + 1);
            out.print(". ");
            out.print(file.getFile().getName());
            out.print(" [");
            out.print(file.getFormattedTime());
            out.print("]");
            out.print("<br />");
        }
        out.print("</td></tr>\n");

        out.print("<tr>");
        out.print("<td><b>Time of export:</b></td> ");
        out.print("<td>");
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        out.print(format.format(new Date()));
        out.print("</td></tr>\n");
    }
}
