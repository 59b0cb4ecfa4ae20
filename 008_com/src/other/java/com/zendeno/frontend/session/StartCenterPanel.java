/*
 * Tabbed start dialog with four StartPage tabs that records, as selectedAction, what the caller
 * should do after the dialog closes. createComponents builds the pages and tabs, and addListeners
 * then registers this dialog on every page and on tab changes, so the pages must exist first. Each
 * page reports whether Start may be enabled through an openEnabled property change, and
 * propertyChange applies it only when it comes from the visible tab. accept, cancel and dismiss
 * set selectedAction, and callers read the result through getSelectedAction and
 * getSelectedSession.
 */
package com.zendeno.frontend.session;

import com.sylanex.util.Flags;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.model.FilterSettings;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class StartCenterPanel extends AbstractDialog {
    /**
     * Tab indices 0 to 3 follow the order of addTab in createComponents; ACTION_DEFAULT (4) is not
     * a tab and stands for no action chosen.
     */
    public static final int TAB_OPEN_SESSION = 0;
    public static final int TAB_NEW_SESSION = 1;
    public static final int TAB_CONVERT_SESSION = 2;
    public static final int TAB_OPEN_SNAPSHOTS = 3;
    public static final int ACTION_DEFAULT = 4;
    private static final String HELP_TOPIC_ID = "zendeno.quickstart.startcenter";
    private static final Icon ICON = GuiHelper.loadIcon("startcenter.png");
    private static final int WIDTH_NORMAL = 400;
    private static final int WIDTH_WIDE = 500;

    private JTabbedPane tabbedPane;
    private OpenSessionPanel openPanel;
    private NewSessionPanel newPanel;
    private ConversionWizardsPanel convertPanel;
    private SnapshotPanel snapshotPanel;
    private Collection<StartPage> pages;
    private int selectedAction;
    private BaseWindow frontend;

    public StartCenterPanel(BaseWindow frontend) {
        super(frontend.getFrame());

        this.frontend = frontend;
        initDialog();
    }

    @Override
    protected String getHelpKey() {
        return HELP_TOPIC_ID;
    }

    @Override
    protected String getDialogTitle() {
        return "ZendeNo Start Center";
    }

    @Override
    protected JComponent getContentComponent() {
        return tabbedPane;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // An action event from the open-session page accepts the dialog directly; every other
        // event goes to the base dialog.
        if (e.getSource() == openPanel) {
            accept();
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object source = evt.getSource();
        // Events from hidden tabs fall through to the base handling, so only the visible page
        // controls the OK button.
        if (evt.getPropertyName().equals(StartPage.OPEN_ENABLED_PROPERTY) && tabbedPane.getSelectedComponent() == source) {
            getOkButton().setEnabled((Boolean)evt.getNewValue());
        } else {
            super.propertyChange(evt);
        }
    }

    public int getSelectedAction() {
        return selectedAction;
    }

    public FilterSettings getSelectedSession() {
        return openPanel.getSelectedSession();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // Each showing starts from ACTION_DEFAULT. Every page is then reset, and the current
            // tab is forced to report its open state again so that the OK button matches it.
            selectedAction = ACTION_DEFAULT;

            for (StartPage startPage : pages) {
                startPage.reset();
            }

            updateSelectedPanel();
        }
        super.setVisible(visible);
    }

    public void openSession(FilterSettings settings) {
        openPanel.reset();
        openPanel.selectSession(settings);
        tabbedPane.setSelectedComponent(openPanel);
    }

    public void dismiss() {
        // Hides the dialog and reports TAB_NEW_SESSION, the same value that accept gives on every
        // tab except snapshots.
        selectedAction = TAB_NEW_SESSION;
        setVisible(false);
    }

    public boolean isOpenable(FilterSettings settings) {
        return openPanel.editSessionSettings(settings);
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        getOkButton().setText("Start");
        getCancelButton().setText("Close");
        tabbedPane = new JTabbedPane();

        pages = new LinkedList<StartPage>();
        pages.add(openPanel = new OpenSessionPanel(frontend, this));
        pages.add(newPanel = new NewSessionPanel(frontend, this));
        pages.add(convertPanel = new ConversionWizardsPanel(frontend, this));
        pages.add(snapshotPanel = new SnapshotPanel(frontend, this));

        tabbedPane.addTab("Open Session",     openPanel);
        tabbedPane.addTab("New Session",      newPanel);
        tabbedPane.addTab("Convert Session",  convertPanel);
        tabbedPane.addTab("Open Snapshots",   snapshotPanel);

        SwingLafUtils.makeTabsTransparent(tabbedPane);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();
        getContentPane().add(createHeaderPanel(), BorderLayout.NORTH);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        for (StartPage startPage : pages) {
            startPage.addPropertyChangeListener(this);
        }
        tabbedPane.getModel().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                updateSelectedPanel();
            }
        });
    }

    @Override
    protected void onFirstActivated() {
        super.onFirstActivated();
        // Moves focus to the content pane when the dialog is first shown, then calls the
        // application's update check.
        getContentPane().requestFocus();
        FrontendApplication.getInstance().checkForUpdates();
    }

    @Override
    protected int getPreferredWidth() {
        // Large fonts widen the dialog to 450 instead of WIDTH_NORMAL (400), and the height below
        // grows from 500 to 550.
        if (Flags.isLargeFonts()) {
            return 450;
        } else {
            return WIDTH_NORMAL;
        }
    }

    @Override
    protected int getPreferredHeight() {
        if (Flags.isLargeFonts()) {
            return 550;
        } else {
            return 500;
        }
    }

    private JPanel createHeaderPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Color.WHITE);
        JLabel iconLabel = new JLabel(ICON);
        panel.add(iconLabel, BorderLayout.EAST);
        return panel;
    }

    @Override
    protected void accept() {
        // On the snapshot tab the result is that page's mode (2 or 3); on any other tab it is
        // TAB_NEW_SESSION.
        if (tabbedPane.getSelectedComponent() == snapshotPanel) {
            selectedAction = snapshotPanel.getSnapshotMode();
        } else {
            selectedAction = TAB_NEW_SESSION;
        }
        openPanel.onDialogHidden();
        super.accept();
    }

    @Override
    protected void cancel() {
        // Cancel reports ACTION_DEFAULT. Both accept and cancel tell the open page that the dialog
        // is hiding before delegating to the base class.
        selectedAction = ACTION_DEFAULT;
        openPanel.onDialogHidden();
        super.cancel();
    }

    /**
     * The cast holds because every tab added is a StartPage. Passing true fires the property even
     * when the value has not changed.
     */
    private void updateSelectedPanel() {
        ((StartPage)tabbedPane.getSelectedComponent()).updateOpenEnabled(true);
    }
}
