/*
 * Toolbar action that sends the current analysis back to the return target recorded in its
 * context's state. Both are read on every press, so the target in effect at click time is used.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.calltree.analysis.AnalysisContext;
import com.zendeno.frontend.views.calltree.analysis.AnalysisState;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ReturnToCallTreeAction extends ToolbarAction {

    /**
     * Ctrl plus Shift plus R.
     */
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

    private static final Icon icon = IconLoader.loadIcon("browser_backward_16.png");

    private AnalysisContext viewSource;

    public ReturnToCallTreeAction(AnalysisContext source) {
        viewSource = source;
        putValue(NAME, "Return To Call Tree View");
        putValue(SHORT_DESCRIPTION, "Return to call tree view");
        putValue(SMALL_ICON, icon);
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AnalysisState state = viewSource.getState();
        state.getAnalysis().returnTo(state.getReturnTarget());
    }
}
