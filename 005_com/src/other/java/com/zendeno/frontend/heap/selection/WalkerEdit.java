package com.zendeno.frontend.heap.selection;

import com.welneria.framework.gui.undo.BaseUndoableEdit;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.frontend.heapwalker.view.ProfileView;

/**
 * Base class for heap walker undo steps. It holds the manager and profile view shared by the
 * subclasses, and both the undo and redo presentation names come from getEditName.
 */
public abstract class WalkerEdit extends BaseUndoableEdit {
    private HeapWalkerUndoManager manager;
    private ProfileView view;

    public WalkerEdit(HeapWalkerUndoManager manager, ProfileView view)
    {
        this.manager = manager;
        this.view = view;
    }

    public abstract String getEditName();

    public abstract HeapDumpSetData getSnapshot();

    public HeapWalkerUndoManager getUndoManager()
    {
        return manager;
    }

    public ProfileView getView()
    {
        return view;
    }

    @Override
    public String getUndoPresentationName()
    {
        return getEditName();
    }

    @Override
    public String getRedoPresentationName()
    {
        return getEditName();
    }
}
