package com.zendeno.frontend.ui.tree;

import com.welneria.framework.gui.undo.UndoHistory;
import com.zendeno.frontend.ui.common.Messages;

/**
 * Undo history that accepts only ThreadTreeHistoryItem edits and gives them the backward and
 * forward labels.
 */
public class CallTreeHistoryDescriptor extends UndoHistory<ThreadTreeHistoryItem> {

    @Override
    public String getUndoName() {
        return Messages.message("call.tree.backward.description");
    }

    @Override
    public String getRedoName() {
        return Messages.message("call.tree.forward.description");
    }

    @Override
    protected Class<ThreadTreeHistoryItem> getEditClass() {
        return ThreadTreeHistoryItem.class;
    }

}
