/*
 * Deferred launch step that Session.createCallable returns once script gathering has finished.
 * call first copies the compiler output to the Java home resolved through a SessionWrapper for the
 * same session, then compiles the context's class name. It always returns null.
 */
package com.zendeno.session;

import com.zendeno.script.CompileContext;
import com.zendeno.script.ScriptCompiler;

import java.util.concurrent.Callable;

class SessionLauncher implements Callable {
    final ScriptCompiler runContext;
    final CompileContext launchState;
    final Session session;

    SessionLauncher(Session session2, ScriptCompiler runContext2, CompileContext launchState2) {
        this.session = session2;
        this.runContext = runContext2;
        this.launchState = launchState2;
    }

    @Override
    public Object call() throws Exception {
        this.runContext.copyOutputTo(new SessionWrapper(this.session).getJavaHome());
        this.runContext.compile(this.launchState.getClassName(), null, false);
        return null;
    }
}
