/*
 * Read-only list dialog of thread names, owned by the thread dump view's window, sized 500 by 500
 * and titled from Messages2. After setUp, the constructor hides the cancel button and enables OK.
 * Editing is switched off by an empty editItem and by isEditable returning false.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ListDialog;
import com.zendeno.frontend.threaddump.Messages2;
import com.zendeno.frontend.views.threaddump.ThreadDumpView;

import java.util.List;

public class SimilarThreadNamesDialog extends ListDialog<String> {
    private static final int DEFAULT_WIDTH = 500;
    private static final int DEFAULT_HEIGHT = 500;

    public SimilarThreadNamesDialog(ThreadDumpView owner, List<String> threadNames) {
        super(owner.getWindow(), threadNames, Messages2.getString("show.similar.thread.title"),
                Messages2.getString("similar.thread.names.label"),
                DEFAULT_WIDTH, DEFAULT_HEIGHT);

        setUp();

        // Only the OK button is offered
        getCancelButton().setVisible(false);
        getOkButton().setEnabled(true);
    }

    @Override
    protected void editItem() {
    }

    @Override
    protected boolean isEditable() {
        return false;
    }
}
