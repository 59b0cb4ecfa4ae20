package com.zendeno.frontend.tracer.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tracer.MethodTreeTable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Repeats the last quick search of the trace table, from the row after the current match.
 */
public class FindNextAction extends ToolbarAction {
    public static final KeyStroke KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
    private MethodTreeTable view;

    public FindNextAction(MethodTreeTable view) {
        this.view = view;
        putValue(NAME, "Find Next");
        putValue(SMALL_ICON, FrontendUtil.spacerIcon);
        putValue(SHORT_DESCRIPTION, "Find the next match of the quick search");
        putValue(ACCELERATOR_KEY, KEY);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.searchFromSelection(QuickSearchMode.QUICKSEARCH_NEXT);
    }
}
