package com.zendeno.frontend.inspection.parameter;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.session.SessionProvider;

/**
 * Supplies the script editor with the session configuration from the owner's frame.
 */
class ScriptContextProvider implements SessionProvider {
    final ScriptParameter owner;

    ScriptContextProvider(ScriptParameter owner) {
        this.owner = owner;
    }

    @Override
    public SessionConfig2 getSession2() {
        return ((FrontendFrame)owner.getSession().getOwnerFrame()).getSession2();
    }
}
