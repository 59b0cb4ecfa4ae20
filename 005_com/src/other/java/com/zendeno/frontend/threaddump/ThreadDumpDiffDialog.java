/*
 * Window that shows two thread dump texts in a read-only diff pane and scrolls to the first
 * change. The cancel button is hidden after initialization. showDiff relies on diffPane, which is
 * assigned only in createContent.
 */
package com.zendeno.frontend.threaddump;

import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ManagedWindow;

import javax.swing.JComponent;

public class ThreadDumpDiffDialog extends ManagedWindow {
    private DiffEditorPane diffPane;

    public ThreadDumpDiffDialog(FrontendContext context) {
        super(context);
        initialize();
        getCancelButton().setVisible(false);
    }

    public void showDiff(String fromTitle, String fromText, String toTitle, String toText) {
        ManagedDialog md = getDialog();
        // Creates the native peer if the dialog has none yet, before the diff is computed and
        // scrolled.
        if (!md.isDisplayable()) {
            md.addNotify();
        }
        diffPane.setFromTitle(fromTitle);
        diffPane.setFromText(fromText);
        diffPane.setToTitle(toTitle);
        diffPane.setToText(toText);
        // diff runs only after both texts and titles are set, and firstChange needs its result, so
        // this order must hold.
        diffPane.diff();
        diffPane.firstChange();
        setVisible2(true);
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
    protected String getHelpTopic() {
        return "diff";
    }

    @Override
    protected JComponent createContent() {
        diffPane = new DiffEditorPane();
        diffPane.setReadOnly(true);
        return diffPane;
    }

    @Override
    protected String getTitle() {
        return ThreadDumpMessages.getString("view.differences.title");
    }
}
