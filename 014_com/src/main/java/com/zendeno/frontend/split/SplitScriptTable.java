/*
 * A table of split methods whose detail editor is a SplitScriptPanel. New rows are empty
 * SplitMethod objects. Rows can be edited only while the owning split methods panel reports no
 * active session.
 */
package com.zendeno.frontend.split;

import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.viewfilter.method.SplitMethod;
import com.zendeno.frontend.filters.SplitMethodsPanel;

public class SplitScriptTable extends MethodConfigPanelBase {
    public SplitScriptTable(SplitMethodsPanel owner, AbstractMethodEntryPanel.ResetListener support) {
        // The owner is passed twice, as method source and as context component; the two getters
        // below cast each back to SplitMethodsPanel.
        super(owner, owner, support);
    }

    protected MethodListPanelBase<SplitMethod> createSplitPanel() {
        return new SplitScriptPanel(this);
    }

    protected SplitMethod createSplitMethod() {
        return new SplitMethod();
    }

    public SplitMethodsPanel getSplitMethodsPanel() {
        return (SplitMethodsPanel) getOwnerPanel();
    }

    public boolean isEditable() {
        // Reads the session state on every call, so editability changes as soon as a session
        // starts or ends.
        return ! isSessionActive();
    }

    private boolean isSessionActive() {
        return ((SplitMethodsPanel) getContext()).isSessionActive();
    }

    @Override
    protected MethodSignature createEntry() {
        // Every row added through the base class is a SplitMethod.
        return createSplitMethod();
    }
}
