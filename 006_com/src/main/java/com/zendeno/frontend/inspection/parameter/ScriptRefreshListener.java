package com.zendeno.frontend.inspection.parameter;

import com.welneria.framework.platform.ContentListener;

/**
 * Any edit to the script discards the shown result.
 */
class ScriptRefreshListener implements ContentListener {
    final ScriptParameter owner;

    ScriptRefreshListener(ScriptParameter owner) {
        this.owner = owner;
    }

    @Override
    public void contentChanged() {
        owner.getContext().startProgress();
    }
}
