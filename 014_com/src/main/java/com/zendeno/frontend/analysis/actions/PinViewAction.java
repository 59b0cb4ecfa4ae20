/*
 * Toolbar toggle that controls whether an analysis result view is pinned; each press reads the
 * current analysis state from the context given at construction. If the toggle is found
 * unselected, the user is asked whether to close the view now: proceeding closes the window,
 * cancelling sets the toggle back to selected. If it is found selected, the view is unpinned.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.ProceedOption;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.views.calltree.analysis.AnalysisContext;
import com.zendeno.frontend.views.calltree.analysis.AnalysisState;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class PinViewAction extends ToolbarAction {

    /**
     * Ctrl plus Shift plus P.
     */
    private static final KeyStroke shortcut = KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);

    private static final Icon icon = IconLoader.loadIcon("pin_16.png");

    private AnalysisContext viewSource;

    public PinViewAction(AnalysisContext source) {
        viewSource = source;
        putValue(NAME, "Pin View");
        putValue(SHORT_DESCRIPTION, "Pin view, so it is kept when a new analysis of the same type is made");
        putValue(SMALL_ICON, icon);
        putValue(ACCELERATOR_KEY, shortcut);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        AnalysisState state = viewSource.getState();
        AnalysisAction action = state.getAction();
        if (!isSelected()) {
            if (IconLoader.showMessage(state.getWindow(), "View has been pinned",
                "This analysis result view has been pinned, so it will not be closed when another analysis of the same type is made." +
                "\n\nDo you wish to close it now?", ProceedOption.PROCEED, ProceedOption.CANCEL, JOptionPane.WARNING_MESSAGE).isProceed()) {

                action.closeView(state.getWindow());
            } else {
                // Cancelling restores the selected state, so the toggle matches a view that stays
                // open.
                setSelected(true);
            }
        } else {
            action.unpinView(state.getWindow());
        }
    }
}
