/*
 * Stands in for the chrono view with a message and an inline settings button, and offers no button
 * bar, main or secondary action, table filter or heap view. Pressing the button runs
 * promptEnableRecording. If the menu bar reports allocation times as disabled, it only tells the
 * user to enable them and profile again. Otherwise it asks a yes/no question and, on yes, turns
 * allocation times on in the session's profile settings, refreshes the main windows and
 * synchronizes the configuration.
 */
package com.zendeno.frontend.heapwalker.classes;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.ToolbarAction;
import com.app.ui.MessageDialogs;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.heapview.AbstractHeapViewPanel;
import com.zendeno.frontend.heapview.ViewContainerPanel;
import com.zendeno.frontend.heapview.views.HeapView;
import com.zendeno.frontend.services.AppServices;
import com.zendeno.frontend.ui.components.ImportContext;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NoChronoNotice extends AbstractHeapViewPanel {

    public static final String noChronoNoticeKey = "noChronoNotice";
    private static final Icon settingsIcon = FrontendUtil.loadImage("profiling_settings_16.png");

    private ToolbarAction enableRecordingAction;

    public NoChronoNotice(ViewContainerPanel container) {
        super(container, false);
        initialize();
    }

    public String getTitle() {
        return "zendeno.views.heapwalker.chrono";
    }

    public Icon getIcon() {
        return ChronoView.CHRONO_ICON;
    }

    protected boolean showButtonBar() {
        return false;
    }

    protected HeapView createAction() {
        return null;
    }

    protected void createComponents() {
        super.createComponents();
        // createContentPanel reads this action to build its button, so the action must already
        // exist when the content panel is created.
        enableRecordingAction = new ToolbarAction() {
            {
                putValue(SMALL_ICON, getSettingsIcon());
            }

            public void actionPerformed(ActionEvent e) {
                // Routed through the static helper to reach the private promptEnableRecording of
                // the enclosing panel.
                NoChronoNotice.handleEnableRecording(NoChronoNotice.this);
            }
        };
    }

    protected JPanel createContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBackground(Color.white);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = GridBagConstraints.RELATIVE;
        c.fill = GridBagConstraints.NONE;
        panel.add(new JLabel("Please enable allocation time recording in the "), c);
        // The button sits between two labels in one GridBag row, so the three read as a single
        // sentence.
        panel.add(ButtonUtils.whiteBackground(enableRecordingAction.createButton(false)), c);
        panel.add(new JLabel("  profiling settings in order to view data."), c);
        return panel;
    }

    protected Action getMainAction() {
        return null;
    }

    protected ImportContext createTableFilter() {
        return null;
    }

    protected Action getSecondaryAction() {
        return null;
    }

    private void promptEnableRecording() {
        MainWindow mainWindow = getContainer().getSnapshot().getMainWindow();
        // In this branch no setting changes; the user only gets an information message.
        if (mainWindow.getMenuBarHolder().isAllocationTimeDisabled()) {
            String message = "This feature was not enabled in the profiling settings.\n" +
                    "Please enable recording of allocation times on the \"Features\" tab\n" +
                    "of the profiling settings dialog and profile your application again.";
            FrontendUtil.showMessage(mainWindow.getDialogOwner(),
                    message, JOptionPane.INFORMATION_MESSAGE);
        } else {
            String message = "Would you like to enable allocation time recording for the next profiling run?";
            int answer = FrontendUtil.askOption2(mainWindow.getDialogOwner(),
                    message, MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE);
            // Any answer other than YES_OPTION leaves the session settings as they were.
            if (answer == JOptionPane.YES_OPTION) {
                SessionConfig2 sessionConfig = mainWindow.getSession();
                sessionConfig.getProfileSettings().setAllocationTimesEnabled(true);
                sessionConfig.setTemplateId("");
                // Main windows are refreshed only after the profile settings and template id
                // change, and then the snapshot's main window is synchronized with its
                // configuration.
                AppServices.getApplication().refreshMainWindows();
                getContainer().getSnapshot().getMainWindow().synchronizeConfig();
            }
        }
    }

    static Icon getSettingsIcon() {
        return settingsIcon;
    }

    static void handleEnableRecording(NoChronoNotice ncn2) {
        ncn2.promptEnableRecording();
    }

}
