/*
 * Shows a script's returned string, passed to the constructor, in a preformatted text pane inside
 * a managed window with a default size of 600 by 400 and the cancel button hidden.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.PreformattedTextPane;
import com.zendeno.frontend.d.display.ManagedWindow;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;

import javax.swing.JComponent;

public class ScriptResultDialog extends ManagedWindow {
    private String text;

    public ScriptResultDialog(DescriptionContext context, String text) {
        super(context.getFrontend());
        // The field is set before initialize runs, so createContent, which builds the pane from
        // it, cannot see null if it is called from there.
        this.text = text;
        initialize();
        getCancelButton().setVisible(false);
    }

    @Override
    protected int getDefaultWidth() {
        return 600;
    }

    @Override
    protected int getDefaultHeight() {
        return 400;
    }

    @Override
    protected JComponent createContent() {
        return new PreformattedTextPane(text);
    }

    @Override
    protected String getDialogTitle() {
        return HeapWalkerMessages.getString("script.return.value.title");
    }

}
