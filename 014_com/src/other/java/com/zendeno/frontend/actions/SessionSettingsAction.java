package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.session.SessionSettingsDialog;
import com.zendeno.export.MessageFlag;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Opens the session settings dialog. A source path or class path set beforehand is handed to the
 * next dialog opening only.
 */
public class SessionSettingsAction extends ToolbarAction {
    public static final Icon settingsSmallIcon = IconLoader.loadIcon("settings_16.png"), settingsLargeIcon = IconLoader.loadIcon("settings_24.png");
    private SessionFrame frame;
    private String sourcePath, classPath;

    public SessionSettingsAction(SessionFrame frame) {
        this.frame = frame;
        setEnabled(false);
        putValue(NAME, "Session Settings");
        putValue("toolbarText", new String[]{"Session", "Settings"});
        putValue(SMALL_ICON, settingsSmallIcon);
        putValue("largeIcon", settingsLargeIcon);
        putValue(SHORT_DESCRIPTION, "Settings for the current session");
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Falls back to the frame's window when no window can be found from the event source.
        Window window = findWindow(e);
        if (window == null) {
            window = frame.getFrame();
        }
        if (frame.getController().isSnapshot()) {
            // For snapshots this is only an informational notice. The dialog still opens
            // afterwards so the source and class paths can be edited.
            IconLoader.showMessage(window, "Unmodifiable session settings",
                    "The session settings of a snapshot are unmodifiable except for source path and" + " class path.\n\n" +
                    "To profile with different session settings, edit the original session instead.",
                    JOptionPane.INFORMATION_MESSAGE, MessageFlag.SNAPSHOT_SESSION_SETTINGS);
        }
        SessionSettingsDialog dlg = SessionSettingsDialog.getInstance(window, frame);
        dlg.applySessionConf(frame.getSessionConf());
        dlg.setSourcePath(sourcePath);
        // Each pending path is cleared after being handed over, so a later opening does not apply
        // it again.
        sourcePath = null;
        dlg.setClassPath(classPath);
        classPath = null;
        dlg.setVisible(true);
        // commitSession runs only when isConfirmed() returns false.
        if (!dlg.isConfirmed()) {
            dlg.commitSession();
        }
    }
}
