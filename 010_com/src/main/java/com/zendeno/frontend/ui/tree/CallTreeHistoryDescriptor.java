/*
 * Undo history for call tree navigation that holds ThreadTreeHistoryItem edits. Its undo and redo
 * names come from the backward and forward description messages.
 */
package com.zendeno.frontend.ui.tree;

import com.welneria.framework.gui.undo.UndoHistory;
import com.zendeno.frontend.bookmarks.CommonMessages;

public class CallTreeHistoryDescriptor extends UndoHistory<ThreadTreeHistoryItem> {

    @Override
    public String getUndoName() {
        return CommonMessages.getString("call.tree.backward.description");
    }

    @Override
    public String getRedoName() {
        return CommonMessages.getString("call.tree.forward.description");
    }

    @Override
    protected Class<ThreadTreeHistoryItem> getEditClass() {
        return ThreadTreeHistoryItem.class;
    }

}
