/*
 * Shows two texts side by side in a read-only diff pane inside a dialog with a default size of
 * 1000 by 800. The pane is created in createContent and kept in diffPane. showDiff depends on that
 * field being set: it loads both titles and texts, runs the comparison, moves to the first change
 * and then opens the dialog.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.diff.DiffEditorPane;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DialogHolder;

import javax.swing.JComponent;

public class ThreadDumpDiffDialog extends DialogHolder {
    private DiffEditorPane diffPane;

    public ThreadDumpDiffDialog(MainWindow mainWindow) {
        super(mainWindow);
        initDialog();
        // The cancel button is hidden only after initDialog has built the dialog, so it offers no
        // cancel choice.
        getCancelButton().setVisible(false);
    }

    public void showDiff(String fromTitle, String fromText, String toTitle, String toText) {
        diffPane.setFromTitle(fromTitle);
        diffPane.setFromText(fromText);
        diffPane.setToTitle(toTitle);
        diffPane.setToText(toText);
        // The comparison must run after all four setters so that it sees both new texts;
        // firstChange then moves to the first difference found.
        diffPane.diff();
        diffPane.firstChange();
        setDialogVisible(true);
    }



    @Override
    protected int getDefaultWidth() {
        return 1000;
    }

    @Override
    protected int getDefaultHeight() {
        return 800;
    }

    @Override
    protected String getExtraTitle() {
        return  "diff";
    }

    @Override
    protected JComponent createContent() {
        diffPane = new DiffEditorPane();
        diffPane.setReadOnly(true);
        return diffPane;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getMessage("view.differences.title");
    }
}
