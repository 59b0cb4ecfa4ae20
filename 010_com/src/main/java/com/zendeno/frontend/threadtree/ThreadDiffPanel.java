/*
 * Side panel that shows two texts side by side in a read-only ThreadDiffPane, with a localized
 * title, a default size of 1000 by 800 and the key "diff". The pane field is assigned only in
 * createContent, so showDiff relies on that having run. showDiff makes the host displayable if
 * needed, loads both titles and texts, computes the diff, jumps to the first change and shows the
 * dialog.
 */
package com.zendeno.frontend.threadtree;

import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.export.SidePanel;
import com.zendeno.frontend.threaddump.Messages2;

import javax.swing.JComponent;

/**
 * A panel used to display differences between thread dumps or thread nodes.
 */
public class ThreadDiffPanel extends SidePanel {
    private ThreadDiffPane diffPane;

    public ThreadDiffPanel(Frontend frontend) {
        super(frontend);
        initialize();
        getButtonPanel().setVisible(false);
    }

    public void showDiff(String title1, String text1, String title2, String text2) {
        SidePanel.Host host = getHost();
        // addNotify connects the host to a native screen resource, which makes it displayable
        // before its content is filled.
        if (!host.isDisplayable()) {
            host.addNotify();
        }

        diffPane.setFromTitle(title1);
        diffPane.setFromText(text1);
        diffPane.setToTitle(title2);
        diffPane.setToText(text2);
        // diff runs only after both texts are set, and firstChange runs after diff so there are
        // computed changes to move to.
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
    protected String getKey() {
        return "diff";
    }

    @Override
    protected JComponent createContent() {
        diffPane = new ThreadDiffPane();
        diffPane.setReadOnly(true);
        return diffPane;
    }

    @Override
    protected String getTitle() {
        return Messages2.getString("view.differences.title");
    }
}
