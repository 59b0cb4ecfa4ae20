/*
 * Toolbar action that reloads the current analysis through the action stored in its context's
 * state, passing true as the reload flag. The state is looked up on every press, so the analysis
 * in effect at click time is the one reloaded.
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

public class ReloadAnalysisAction extends ToolbarAction {

    /**
     * Ctrl plus Shift plus L; CollapseRecursionsAction uses L with Alt and the shortcut modifier.
     */
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

    private static final Icon icon = IconLoader.loadIcon("reload_16.png");

    private AnalysisContext viewSource;

    public ReloadAnalysisAction(AnalysisContext viewContext) {
        viewSource = viewContext;
        putValue(NAME, "Reload analysis");
        putValue(SHORT_DESCRIPTION, "Reload the analysis with current data");
        putValue(SMALL_ICON, icon);
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AnalysisState state = viewSource.getState();
        state.getAction().reload(state.getAnalysis(), true);
    }
}
