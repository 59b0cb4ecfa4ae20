/*
 * Base wizard screen for the call graph configuration dialog; it gives no description and can
 * always be closed.
 */
package com.zendeno.frontend.callgraph;

import com.welneria.framework.wizard.WizardScreen;

public abstract class AbstractCallGraphView
extends WizardScreen {
    public AbstractCallGraphView(CallGraphConfigDialog dialog, String title) {
        super(dialog, title);
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    protected boolean isClosable() {
        return true;
    }
}
