/*
 * Gives the script editor access to the session on demand. Each getSession2 call walks from the
 * owning ScriptParameter to its heap walker's frame at call time.
 */
package com.zendeno.frontend.inspection.parameter;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.session.Session;
import com.zendeno.session.SessionProvider;

class ScriptContextProvider implements SessionProvider {
    final ScriptParameter owner;

    ScriptContextProvider(ScriptParameter owner) {
        this.owner = owner;
    }

    @Override
    public Session getSession2() {
        return ((FrontendFrame)owner.getSession().getSession()).getSession2();
    }
}
