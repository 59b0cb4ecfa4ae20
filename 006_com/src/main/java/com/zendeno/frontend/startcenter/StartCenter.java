/*
 * Modal start dialog with four tabs for opening, creating and converting sessions and for opening
 * snapshots. Each tab is an OpenablePanel that reports an openEnabled property. The dialog listens
 * to all of them, but only the selected tab may enable the Start button, and a tab change makes
 * the newly selected panel recompute that state. Closing records a result code, read through
 * getDialogTitle, and saves the open session panel's changes. The constructor's order matters:
 * createButtons builds the tabs that layoutContent and addListeners then use.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ClippedIcon;
import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.platform.SystemUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.Session;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import net.miginfocom.swing.MigLayout;

public class StartCenter extends OkCancelDialog {

    public static final int RESULT_NONE                 = 0;

    public static final int RESULT_DISMISSED            = 1;
    public static final int RESULT_NEW_SESSION          = 2;
    public static final int RESULT_CONVERT_SESSION      = 3;
    public static final int RESULT_OPEN_SNAPSHOT        = 4;

    private static final String DIALOG_ID = "zendeno.quickstart.startcenter";

    private static final Icon startCenterIcon = FrontendUtil.loadImage("startcenter.png");

    private static final int UNSET_RESULT = -1;

    private static final int DEFAULT_HEIGHT = 500;

    private JTabbedPane tabbedPane;
    private OpenSessionPanel openSessionPanel;
    private LaunchOptionsPanel newSessionPanel;
    private ConversionWizardsPanel convertSessionPanel;
    private SnapshotOptionsPanel snapshotsPanel;
    /**
     * Holds the four tab panels in tab order. Every element is treated as an OpenablePanel.
     */
    private Collection              tabPanels;
    /**
     * Result code written by setVisible, confirm, cancel and dismiss.
     */
    private int result;

    private BaseFrame frontend;

    public StartCenter(BaseFrame frontend) {
        super(frontend.getWindowHandle());
        this.frontend = frontend;
        createButtons();
        layoutContent();
        addListeners();
        bindEscape();
    }

    protected String getHelpKey() {
        return DIALOG_ID;
    }

    protected String getDialogTitle2() {
        return "ZendeNo Start Center";
    }

    protected JComponent createContent() {
        return tabbedPane;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == openSessionPanel) {
            // action fired by the embedded open session panel
            cancel();
        } else {
            super.actionPerformed(e);
        }
    }

    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        // Only openEnabled changes from the panel of the visible tab drive the Start button.
        // Everything else, including the same property from hidden tabs, goes to the superclass.
        if (e.getPropertyName().equals("openEnabled")
            && tabbedPane.getSelectedComponent() == source) {
            getPrimaryButton().setEnabled(((Boolean)e.getNewValue()).booleanValue());
        } else {
            super.propertyChange(e);
        }
    }

    public int getDialogTitle() {
        return result;
    }

    public Session getSession() {
        return openSessionPanel.getSelectedSession();
    }

    public void setVisible(boolean visible) {
        if (visible) {
            // These are reset on every showing so that a previous result and each panel's open
            // state do not carry over. The selected tab then recomputes whether Start is enabled.
            result = RESULT_OPEN_SNAPSHOT;
            for (Iterator iter = tabPanels.iterator(); iter.hasNext(); ) {
                ((OpenablePanel)iter.next()).resetOpenState();
            }
            activateSelectedTab();
        }
        super.setVisible(visible);
    }

    public void openSession(Session session) {
        openSessionPanel.resetOpenState();
        openSessionPanel.selectSession(session);
        // If this changes the selected tab, TabChangeListener runs activateSelectedTab again.
        tabbedPane.setSelectedComponent(openSessionPanel);
    }

    public void dismiss() {
        result = RESULT_DISMISSED;
        setVisible(false);
    }

    public boolean canOpenSession(Session session) {
        return openSessionPanel.editSession(session);
    }

    protected void createButtons() {
        super.createButtons();

        getPrimaryButton().setText("Start");
        getCancelButton().setText("Close");

        tabbedPane = new JTabbedPane();

        // List order and tab order match. tabPanels must be filled here because addListeners
        // iterates over it.
        tabPanels = new LinkedList();
        tabPanels.add(openSessionPanel = new OpenSessionPanel(frontend, this));
        tabPanels.add(newSessionPanel = new LaunchOptionsPanel(frontend, this));
        tabPanels.add(convertSessionPanel = new ConversionWizardsPanel(frontend, this));
        tabPanels.add(snapshotsPanel = new SnapshotOptionsPanel(frontend, this));

        tabbedPane.addTab("Open Session", openSessionPanel);
        tabbedPane.addTab("New Session", newSessionPanel);
        tabbedPane.addTab("Convert Session", convertSessionPanel);
        tabbedPane.addTab("Open Snapshots", snapshotsPanel);

        SwingUtils.applyTransparencyToTabs(tabbedPane);
    }

    protected void layoutContent() {
        super.layoutContent();
        getContentPane().add(createHeaderPanel(), BorderLayout.NORTH);
    }

    protected boolean isModalDialog() {
        return true;
    }

    protected void addListeners() {
        super.addListeners();
        for (Iterator iter = tabPanels.iterator(); iter.hasNext(); ) {
            ((OpenablePanel)iter.next()).addPropertyChangeListener(this);
        }
        // Listening on the model catches selection changes from the user and from
        // setSelectedComponent alike.
        tabbedPane.getModel().addChangeListener(new TabChangeListener(this));
    }

    protected void onFirstActivated() {
        super.onFirstActivated();
        getContentPane().requestFocus();
        FrontendApplication.getInstance().startUpdateCheck();
    }

    protected int getContentHeight() {
        return -1;
    }

    protected int getContentWidth() {
        // Content width in pixels: 550 on macOS and 500 elsewhere.
        return SystemUtil.isMacOs() ? 550 : 500;
    }

    private JPanel createHeaderPanel() {
        JPanel headerPanel = new JPanel(new MigLayout("insets 0", "[]push[]"));
        headerPanel.setBackground(Color.WHITE);
        int height = startCenterIcon.getIconHeight();
        int width = startCenterIcon.getIconWidth();
        // The icon is split into a left half and a right half. For example, a 600-pixel-wide icon
        // is split into 0 to 300 and 300 to 600. The push column in the layout places the two
        // halves at opposite edges of the white header.
        headerPanel.add(new JLabel(new ClippedIcon(startCenterIcon, 0, 0, width / 2, height)));
        headerPanel.add(new JLabel(new ClippedIcon(startCenterIcon, width / 2, 0, width / 2, height)));
        return headerPanel;
    }

    protected void cancel() {
        // On the snapshots tab, cancel stores that panel's snapshot mode as the result. Any other
        // tab records RESULT_DISMISSED. Either way, the open session panel's edits are saved
        // before closing.
        if (tabbedPane.getSelectedComponent() == snapshotsPanel) {
            result = snapshotsPanel.getSnapshotMode();
        } else {
            result = RESULT_DISMISSED;
        }
        openSessionPanel.saveChanges();
        super.cancel();
    }

    protected void confirm() {
        // Confirming stores RESULT_OPEN_SNAPSHOT whichever tab is selected, and saves the open
        // session panel's edits before closing.
        result = RESULT_OPEN_SNAPSHOT;
        openSessionPanel.saveChanges();
        super.confirm();
    }

    /**
     * Every selected tab must be an OpenablePanel. This asks the selected panel to update its open
     * state, passing true. Any openEnabled change it fires then reaches the Start button through
     * propertyChange.
     */
    final void activateSelectedTab() {
        ((OpenablePanel)tabbedPane.getSelectedComponent()).updateOpenEnabled(true);
    }
}
