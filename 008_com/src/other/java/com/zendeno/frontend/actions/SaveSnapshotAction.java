/*
 * Saves all collected data as a snapshot file. The static chooseSnapshotFile handles file
 * selection. It shows a save chooser filtered to the given format, appends the format's extension
 * when missing and asks before overwriting. It then stores the chosen directory in the analysis
 * cache and switches the frame to a wait cursor. It returns null whenever the user backs out.
 * actionPerformed calls it for the ZENDENO format and passes any chosen file to the session
 * controller.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SnapshotFormat;
import com.zendeno.model.AnalysisCache;
import com.sylanex.widgets.BaseAction;
import com.sylanex.widgets.DialogResult;
import com.sylanex.widgets.LineStyle;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class SaveSnapshotAction extends BaseAction {
    public static final Icon smallSaveIcon = GuiHelper.loadIcon("save_16.png");
    public static final Icon largeSaveIcon = GuiHelper.loadIcon("save_24.png");

    private MainWindow mainWindow;

    public static File chooseSnapshotFile(MainWindow mainWindow, SnapshotFormat snapshotFormat) {
        JFileChooser chooser = new LineStyle();
        chooser.setFileFilter(snapshotFormat.getFileFilter());
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setDialogTitle("Save snapshot");
        int returnVal = chooser.showSaveDialog(mainWindow.getFrame());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File result = chooser.getSelectedFile();
            String fileName = result.getName();
            int idx = fileName.lastIndexOf(".");
            // The extension is compared without regard to case. For a ZENDENO extension of
            // ".jps", "a.JPS" stays as it is, while "a.txt" becomes "a.txt.jps".
            if (idx == -1 || !fileName.substring(idx).equalsIgnoreCase(snapshotFormat.getDottedExtension())) {
                // Keeps the directory the user picked and only lengthens the name.
                result = new File(result.getParentFile(), fileName + snapshotFormat.getDottedExtension());
            }
            // Checked after the extension is added, so it tests the name that will actually be
            // written.
            if (result.exists()) {
                DialogResult choice = GuiHelper.selectEnum(mainWindow.getFrame(), "File already exists. Do you want to overwrite\n"+result+"?",
                        DialogResult.YES, DialogResult.NO, JOptionPane.QUESTION_MESSAGE);
                // Declining returns null before the directory setting or the cursor is changed.
                if (!choice.isPositive()) {
                    return null;
                }
            }
            // Only reached with a confirmed file, so the stored directory is the one actually
            // used.
            AnalysisCache analysisCache = AnalysisCache.getInstance();
            analysisCache.getGeneralSettings().getDirectorySettings().setSnapshotDirectory(result.getParent());

            analysisCache.save();

            // The wait cursor is still set when this method returns; restoring it is left to code
            // outside this method.
            mainWindow.setFrameCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            return result;
        } else {
            // Cancelling the chooser also yields null.
            return null;
        }
    }

    public SaveSnapshotAction(MainWindow mainWindow) {
        this.mainWindow = mainWindow;

        putValue(NAME, "Save");
        putValue("toolbarText", new String[]{"Save", "Snapshot"});
        putValue(SMALL_ICON, smallSaveIcon);
        putValue("largeIcon", largeSaveIcon);
        putValue(SHORT_DESCRIPTION, "Save all collected data to a file");

        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        File selectedFile = chooseSnapshotFile(mainWindow, SnapshotFormat.ZENDENO);
        // Null means the user cancelled or refused to overwrite, so nothing is saved.
        if (selectedFile != null) {
            mainWindow.getSessionController().saveSnapshot(selectedFile);
        }
    }
}
