package com.zendeno.session;

import com.zendeno.session.launch.LaunchState;
import com.zendeno.session.launch.RunContext;

import java.util.concurrent.Callable;

/**
 * Runs compilation of the collected scripts, resolving the Java home when call() runs rather than
 * when the launcher is created.
 */
class SessionLauncher implements Callable {
    final RunContext runContext;
    final LaunchState launchState;
    final Session session;

    SessionLauncher(Session session2, RunContext runContext2, LaunchState launchState2) {
        this.session = session2;
        this.runContext = runContext2;
        this.launchState = launchState2;
    }

    @Override
    public Object call() throws Exception {
        this.runContext.setJavaHome(new SessionWrapper(this.session).getJavaHome());
        // Result and side effects come from compile alone; call always returns null.
        this.runContext.compile(this.launchState.getSources(), null, false);
        return null;
    }
}
